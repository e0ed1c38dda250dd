// Stand-in for Google Play services ActivityRecognitionClient: keeps the PendingIntent the updates go to and answers through real Tasks.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ActivityRecognitionClient {

    private final Context context;
    private PendingIntent pendingIntent;
    private long intervalMillis;

    public ActivityRecognitionClient(Context context) {
        this.context = context;
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        intervalMillis = detectionIntervalMillis;
        // Only stored; nothing fires it, unlike the library, which sends results through it.
        pendingIntent = callbackIntent;
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        if (callbackIntent != null && callbackIntent.equals(pendingIntent)) {
            pendingIntent = null;
        }
        return Tasks.forResult(null);
    }
}
