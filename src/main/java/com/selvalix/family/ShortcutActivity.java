/*
 * Serves both as a picker that creates launcher shortcuts and as the screen those shortcuts open.
 * When launched with an action, handleAction starts or stops TrackingService, or opens the SOS
 * screen, and then finishes without any UI. When launched without one, it shows a three-item list.
 * Picking an item sets a shortcut-result intent whose shortcut later relaunches this activity with
 * that action.
 */
package com.selvalix.family;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ShortcutActivity extends AppCompatActivity {

    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must be set before handleAction runs, because the start and stop actions write the
        // "status" flag into these preferences.
        prefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);

        // The list UI is shown only when the intent carries no action; otherwise handleAction has
        // already finished the activity.
        if (!handleAction(getIntent())) {
            setContentView(R.layout.list);

            // The list order matters: positions 0, 1 and 2 are mapped below to the actions start,
            // stop and SOS.
            final String[] items = new String[]
                    {getString(R.string.shortcut_start),
                            getString(R.string.shortcut_stop),
                            getString(R.string.shortcut_sos)};
            ListView lv = (ListView) findViewById(android.R.id.list);
            lv.setAdapter(new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1,
                    items));

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    switch (position) {
                        case 0:
                            // The action string also serves as the shortcut id, so each kind of
                            // shortcut has a fixed id.
                            createShortcut(items[position],
                                    R.mipmap.ic_start,
                                    "start");
                            break;
                        case 1:
                            createShortcut(items[position],
                                    R.mipmap.ic_stop,
                                    "stop");
                            break;
                        case 2:
                            createShortcut(items[position],
                                    R.mipmap.ic_sos,
                                    "SOS");
                            break;

                        default:
                            break;
                    }

                    // Finishing returns the result set by createShortcut to the caller that asked
                    // for a shortcut.
                    finish();
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles an action delivered to an already-running instance; prefs is already set because
        // onCreate ran first.
        handleAction(intent);
    }

    private void createShortcut(String label, int drawable, String action) {

        // An explicit intent back to this activity, so launching the shortcut reruns handleAction
        // with the stored action.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                null,
                this,
                ShortcutActivity.class);
        // The key "action" is the one handleAction reads when no "shortcutAction" extra is
        // present.
        intent.putExtra("action", action);

        ShortcutInfoCompat sic = new ShortcutInfoCompat.Builder(this, action)
                .setShortLabel(label)
                .setIcon(IconCompat.createWithResource(this,
                        drawable))
                .setIntent(intent)
                .build();

        // The shortcut is not pinned here; it is handed back as the activity result for the
        // requester to install.
        setResult(RESULT_OK,
                ShortcutManagerCompat.createShortcutResultIntent(this, sic));
    }

    private boolean handleAction(Intent intent) {
        String action = null;
        // A boolean "shortcutAction" extra takes priority: true maps to "start" and false or
        // missing to "stop".
        if (intent.hasExtra("shortcutAction")) {
            action = intent.getBooleanExtra("shortcutAction", false) ?
                    "start" : "stop";
        } else {
            action = intent.getStringExtra("action");
        }

        if (action != null) {
            try{
                switch (action){
                    case "start":
                        // The "status" preference records whether tracking should be on, and it is
                        // written before the service starts or stops.
                        prefs.edit().putBoolean("status", true).apply();
                        // startForegroundService is used because the service is started while the
                        // app may be in the background.
                        ContextCompat.startForegroundService(this, new Intent(this, TrackingService.class));
                        break;
                    case "stop":
                        prefs.edit().putBoolean("status", false).apply();
                        stopService(new Intent(this, TrackingService.class));
                        break;
                    case "SOS":
                        startActivity(new Intent(getApplicationContext(), SosActivity.class));
                        break;
                    case "restart":
                        // Stops the service and then starts it again, and leaves the "status" flag
                        // unchanged.
                        stopService(new Intent(this, TrackingService.class));
                        ContextCompat.startForegroundService(this, new Intent(this, TrackingService.class));
                        break;
                }
            }catch(AndroidRuntimeException e){ e.printStackTrace(); }

            // Any non-null action finishes the activity, including unknown ones that match no
            // case.
            finish();

        }

        // Returning true tells onCreate to skip building the list.
        return (action != null);
    } }
