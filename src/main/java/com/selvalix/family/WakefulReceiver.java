/*
 * Starts a foreground service while holding a wake lock, and lets the service release that lock
 * when its work is done. Each start gets an id, carried in an intent extra and mapped to its
 * WakeLock in a shared static SparseArray. completeWakefulIntent reads the id back, then releases
 * the lock and removes it from the array. Both methods synchronize on the array.
 */
package com.selvalix.family;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

public abstract class WakefulReceiver extends BroadcastReceiver {
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
    private static int nextWakeLockId = 1;

    static void startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            int id = nextWakeLockId;
            nextWakeLockId++;
            // Wraps to 1 after integer overflow, so an id is never 0, the value
            // completeWakefulIntent treats as carrying no lock.
            if (nextWakeLockId <= 0) {
                nextWakeLockId = 1;
            }

            intent.putExtra("android.support.content.wakelockid", id);
            ContextCompat.startForegroundService(context, intent);
            PowerManager pm = (PowerManager) context.getSystemService("power");
            PowerManager.WakeLock wl = pm.newWakeLock(1, WakefulReceiver.class.getSimpleName());
            // Without reference counting, a single release frees the lock, and acquire(60000L)
            // also frees it on its own after one minute.
            wl.setReferenceCounted(false);
            wl.acquire(60000L);
            wakeLocks.put(id, wl);
        }
    }

    public static void completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra("android.support.content.wakelockid", 0);
        if (id != 0) {
            synchronized (wakeLocks) {
                PowerManager.WakeLock wl = wakeLocks.get(id);
                if (wl != null) {
                    wl.release();
                    wakeLocks.remove(id);
                }

            }
        }
    }
}
