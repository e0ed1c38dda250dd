/*
 * Compares the app's current version with a latest version stored in the login preferences and,
 * when they differ, offers a dialog that opens the app's store listing. AsyncTask runs
 * onPreExecute, then doInBackground, then onPostExecute. The dialog builder is made on the UI
 * thread beforehand, the preference is read in the background, and the dialog is shown on the UI
 * thread afterwards.
 */
package com.selvalix.family;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.WindowManager;

import org.json.JSONObject;

class UpdateCheckTask extends AsyncTask<String, Void, JSONObject> {

    private final String currentVersion;
    private final Context context;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Set on the background thread and read afterwards on the UI thread in onPostExecute.
     */
    private String latestVersion;

    public UpdateCheckTask(String currentVersion, Context context) {
        this.currentVersion = currentVersion;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialogBuilder = new AlertDialog.Builder(context);
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        // A missing key gives null, and no prompt is shown.
        latestVersion = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("LatestVersion", null);
        // The returned object is empty and only passes through to onPostExecute.
        return new JSONObject();
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        if(latestVersion != null) {
            showUpdateIfNeeded(jsonObject);
        }
    }

    protected void showUpdateIfNeeded(JSONObject jsonObject) {
        // Any difference, ignoring case, counts as an update; a SplashScreenActivity context never
        // shows the dialog.
        if (!currentVersion.equalsIgnoreCase(latestVersion)) {
            if (!(context instanceof SplashScreenActivity))
                showUpdateDialog();
        }

        super.onPostExecute(jsonObject);
    }

    private void showUpdateDialog() {

        dialogBuilder.setTitle("Family360 Update Available");
        dialogBuilder.setMessage("Update " + latestVersion
                + " is available to download. Downloading the latest update will get you latest features, improvements and bug fixes");
        // Not cancelable, so the dialog closes only through one of its two buttons.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Update",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The market scheme opens the store app's page for this package name.
                        context.startActivity(new Intent("android.intent.action.VIEW",
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                });
        dialogBuilder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        try {
            // BadTokenException is thrown when the context's window is gone, for example after the
            // activity has finished; the prompt is then dropped.
            dialogBuilder.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }


}
