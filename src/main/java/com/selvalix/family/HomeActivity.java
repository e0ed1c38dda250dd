/*
 * Gates the home screen on four runtime permissions, then starts ShortcutActivity with the
 * "shortcutAction" extra and adds a MapFragment into content_layout. onCreate first copies the
 * stored session cookie from loginPrefs into the WebView CookieManager. It then either starts the
 * screen at once or asks for the missing permissions with request code 102.
 * onRequestPermissionsResult handles that code: on the first denial it shows a retry-or-quit
 * dialog if the system allows a rationale. If every result is a grant, it starts the same two
 * things onCreate would.
 */
package com.selvalix.family;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    Boolean acceptCookies = false;
    private final String tag = BaseActivity.class.getSimpleName();
    String reminderCount = "0";
    String reminderInterval = "30";
    String reminderUnit = "MINUTES";
    Boolean remindersEnabled = true;
    String pendingAction = null;
    Boolean pendingFlag = false;
    int requestCount = 0;

    private final String[] requiredPermissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Stops at the first permission that is not granted and returns false.
     */
    private boolean hasAllPermissions()
    {
        for (String eachPermission : requiredPermissions)
        {
            if (ContextCompat.checkSelfPermission(this, eachPermission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Asks only for the permissions still missing, so a retry from the dialog does not ask again
     * for granted ones. It is reached only on API 23 and above, because the onCreate branch calls
     * it only there.
     */
    private void requestMissingPermissions()
    {
        List<String> pendingRequests = new ArrayList<>();
        for (String eachPermission : requiredPermissions) {
            if (checkSelfPermission(eachPermission) != PackageManager.PERMISSION_GRANTED)
            {
                pendingRequests.add(eachPermission);
            }
        }
        // Request code 102 is the value onRequestPermissionsResult checks for.
        requestPermissions(pendingRequests.toArray(new String[]{}), 102);
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
           super.onRequestPermissionsResult(requestCode, permissions, grantResults);
           if (requestCode == 102)
           {
            // If grantResults is empty, the loop does not run and control falls through to start
            // ShortcutActivity and the map.
            for (int i = 0; i < grantResults.length; i++){
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    //denied. We must check if "Never Ask Again" is checked or not.
                    boolean showRationale = shouldShowRequestPermissionRationale(permissions[i]);
                    if (showRationale) {
                        //  user denied without flagging Never Ask Again
                        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                        builder.setTitle("Permission Required");
                        builder.setMessage("Please allow the required permissions to launch " +
                                "Family360. If you select Cancel the application will end. \n\n" +
                                "Select Allow to proceed and grant permission when requested.");
                        builder.setIcon(R.drawable.ic_error_black_24dp);
                        builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestMissingPermissions();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel sends the task to the background and then ends the
                                // process outright.
                                moveTaskToBack(true);
                                android.os.Process.killProcess(android.os.Process.myPid());
                                System.exit(1);
                            }
                        });
                        builder.show();
                    }
                    // Returns on the first denial whether or not a dialog was shown. When no
                    // rationale may be shown, nothing further starts, and the activity stays
                    // without the map.
                    return;
                }
            }

               // Starts ShortcutActivity and adds the map fragment, as onCreate does when every
               // permission was granted already.
               Intent intent = new Intent(this, ShortcutActivity.class);
               intent.putExtra("shortcutAction", true);
               startActivity(intent);
               getSupportFragmentManager().beginTransaction()
                       .add(R.id.content_layout, new MapFragment())
                       .commit();
           }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getApplicationContext();
        setContentView(R.layout.activity_home);


        prefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        try {
            cookieManager.setCookie(prefs.getString("ssl", null) + prefs.getString("ip", null)
                    + ":" + prefs.getString("port", null), prefs.getString("cookie", null));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Below API 23 the permissions are granted at install, so hasAllPermissions() holds and the
        // map is started as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || hasAllPermissions())
        {
            if (!hasAllPermissions()) {
                requestMissingPermissions();
            }
            else
            {
                Intent intent = new Intent(this, ShortcutActivity.class);
                intent.putExtra("shortcutAction", true);
                startActivity(intent);
                // On recreation the fragment manager restores the MapFragment already added, so
                // adding it again would stack a second map. ShortcutActivity is still started on
                // every creation.
                if (savedInstanceState == null) {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_layout, new MapFragment())
                            .commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
