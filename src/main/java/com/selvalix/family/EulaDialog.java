/*
 * Shows the end-user licence text from the EULA.txt asset in a non-cancelable dialog, once per app
 * version code, recording acceptance in "loginPrefs". With force false, the dialog appears only
 * until the user accepts and offers accept and cancel buttons; declining finishes the activity.
 * With force true, it always appears as a read-only view with a single OK button that stores
 * nothing. The screen is locked to portrait while the dialog is up and set back to sensor
 * orientation by whichever button closes it.
 */
package com.selvalix.family;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class EulaDialog {
    private final Activity activity;
    public EulaDialog(Activity activity){
        this.activity = activity;
    }

    /**
     * Returns null when the package manager cannot find this app's own package name.
     */
    private PackageInfo getPackageInfo(){
        PackageInfo pi = null;

        try{
            // GET_ACTIVITIES is requested, but only versionCode and versionName are read from the
            // result.
            pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);

        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return pi;
    }

    public void showEula(boolean force){

        final PackageInfo packageInfo = getPackageInfo();
        final boolean[] accepted = new boolean[1];
        // The key is per version code; for example, version code 7 gives "appeula7", so each new
        // release asks again.
        String versionCode = "appeula" + packageInfo.versionCode;

        SharedPreferences pre = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        final SharedPreferences prefs = pre;

        // When not forced, the dialog is skipped once this version's key is true.
        if(prefs.getBoolean(versionCode, false) == false || force) {
            String title = activity.getString(R.string.app_name) + " (Ver " + packageInfo.versionName + ")";
            StringBuilder buf = new StringBuilder();
            final String eulaKey = "appeula" + packageInfo.versionCode;

            InputStream is = null;
            String line = null;
            try {

                is = activity.getAssets().open("EULA.txt");
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                // readLine drops line terminators and none are added back, so the lines are joined
                // end to end in the message.
                line = in.readLine();
                while (line != null) {
                    buf.append(line);
                    line = in.readLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Orientation stays locked until a button handler resets it; because the dialog is not
            // cancelable, back or outside taps cannot close it without running a handler.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutparams.setMargins(0, 50, 0, 0);

            TextView view = new TextView(activity);
            view.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryAccent));
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            view.setTypeface(Typeface.DEFAULT_BOLD);
            view.setPadding(50, 50, 0, 0);
            view.setLayoutParams(layoutparams);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setText(title);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setCustomTitle(view)
                    .setMessage(buf.toString())
                    .setCancelable(false);

            if(!force) {
                builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Mark this version as read.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(eulaKey, true).apply();
                        Date dat= Calendar.getInstance().getTime();
                        System.out.println("Current time => " + dat);
                        // The hh and a pattern letters give a 12-hour time followed by an AM/PM
                        // marker, formatted in the device's default locale.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
                        String formattedDate = df.format(dat);

                        editor.putString("EULAAcceptedOn", formattedDate).commit();
                        dialog.dismiss();
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        accepted[0] = true;
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Close the activity as they have declined the EULA
                        activity.finish();
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                });
                builder.create().show();
            }else{

                // Forced mode puts OK in the negative slot and writes nothing, so viewing the text
                // never counts as acceptance.
                builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                });
                builder.create().show();
            }
        }
    }
}
