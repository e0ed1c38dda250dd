/*
 * Produces an identifier for the device. When readable, it is the phone's hardware identifier cut
 * to ten characters; otherwise it is a random nine-character value starting with R. getShortId
 * builds a Hashids encoding of that number as a shorter form, and relies on the deviceId field
 * that getDeviceId sets.
 */
package com.selvalix.family;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Random;

public class DeviceIdActivity extends Activity {
    private String deviceId;

    /**
     * This function gets the device id and if the app is unable to find the device ID that means
     * the app does not have sufficient permissions to access the IMEI no. In that scenario,
     * a temporary random string of 9 characters is generated to handle such unexpected scenarios.
     * @param context
     * @return device id
     */
    @SuppressLint("HardwareIds")
    public String getDeviceId(Context context) {

        String imei = "";
        try {
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // API 26 added getImei; older releases only offer getDeviceId.
            if (Build.VERSION.SDK_INT >= 26) {
                imei = tManager.getImei();
            } else {
                imei = tManager.getDeviceId();
            }

        } catch (SecurityException e) {
            e.printStackTrace();
            imei = "ERROR";
        } catch (NullPointerException e) {
            e.printStackTrace();
            imei = "ERROR";
        }

        // n is 10,000,000 plus 0 to 899,999,999, so it has 8 or 9 digits. "R"+n is 9 or 10 chars
        // and substring keeps the first 9; for example, 123456789 gives R12345678.
        if (imei == null || imei.equals("ERROR")) {
            Random r = new Random();
            int n = 10000000;
            n += r.nextInt(900000000);
            deviceId = "R"+ String.valueOf(n);
            deviceId = deviceId.substring(0,9); // we only want 9 chars in total
        }
            else{
            // Takes the characters at indexes 4 to 13, ten in all, so the identifier must be at
            // least 14 characters long.
            deviceId = imei.substring(4, 14);
        }
        timber.log.Timber.i("Test", deviceId);
        return deviceId;
    }

    /**
     * Compress full device id into short form
     * @param context activity from caller
     * @return compressed device id
     */
    public String getShortId(Context context){
        String tempId = "";
        try {
            org.hashids.Hashids alphabet = new org.hashids.Hashids("HASHIDS_SALT", 0, "123456789ABMFGHZ");
            // The random fallback starts with R, so parseLong throws and the catch returns the
            // unencoded deviceId instead.
            tempId = alphabet.encode(new long[]{Long.parseLong(getDeviceId(context))});
            timber.log.Timber.i("Test", tempId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            tempId = deviceId;
        }
        return tempId;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

}
