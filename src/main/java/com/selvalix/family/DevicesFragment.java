/*
 * Shows the account's devices as a list and returns the picked device's id to the hosting
 * activity. Loading waits for the application session, fetches devices through the web service,
 * and builds each label from a contact name, the status with the time since the last update, and a
 * known address. It then opens a web socket on the same server. The id and label maps are filled
 * during a load and read on click. A socket close or failure posts a delayed reload, while pause
 * cancels the socket and resume loads again.
 */
package com.selvalix.family;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selvalix.family.model.Device;
import com.selvalix.family.model.Position;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicesFragment extends ListFragment
{

    private okhttp3.ws.WebSocketCall socket;
    /**
     * Each successful load writes every device here by id; entries are overwritten, never cleared,
     * so devices from earlier loads stay.
     */
    private final Map<Long, Device> devicesById = new HashMap<>();
    private Map<Long, Position> positionsById = new HashMap<>();
    private final Handler handler = new Handler();
    /**
     * Keyed by the full label text shown in the list, so a click can be mapped back to its device;
     * two devices with the same label leave only the later one.
     */
    private final Map<String, Device> devicesByLabel = new HashMap<>();
    /**
     * Phone number from the login preferences, compared with each device's unique id without the
     * plus sign.
     */
    private String userPhone="";

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (getActivity().getApplication() != null)
        {
            loadDevices();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        Activity myActivity = getActivity();
        if (myActivity != null)
        {
            // The adapter item is the label string itself, which is exactly the key used in
            // devicesByLabel.
            String key = getListAdapter().getItem(position).toString();
            Device device = devicesByLabel.get(key);
            // RESULT_FIRST_USER with the deviceId extra tells the caller which device was chosen,
            // and finish then closes the screen.
            myActivity.setResult(Activity.RESULT_FIRST_USER, new Intent().putExtra("deviceId", device.getId()));
            myActivity.finish();
        }
    }

    /**
     * Hands the work to the application's runWhenReady, so the fetch starts only once a client, a
     * Retrofit instance and the service exist.
     */
    private void loadDevices()
    {
        ((MainApplication) getActivity().getApplication()).runWhenReady(new MainApplication.SessionCallback()
        {
            @Override
            public boolean handleError() {
                return false;
            }

            @Override
            public void onReady(final okhttp3.OkHttpClient client, final retrofit2.Retrofit retrofit, final WebService service)
            {
                service.getDevices().enqueue(new ServiceCallback<List<Device>>(DevicesFragment.this.getActivity().getBaseContext())
                {
                    @Override
                    public void onSuccess(final retrofit2.Response<List<Device>> response)
                    {
                        List<String> items = new ArrayList<>();
                        // Labels are rebuilt from scratch on each load, so a label from an older
                        // load cannot map a click to a device.
                        devicesByLabel.clear();
                        SharedPreferences prefs = null;
                        try {
                            prefs = DevicesFragment.this.getActivity().getApplicationContext().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
                            // A missing key gives a single space. The try covers a detached
                            // fragment, where getActivity returns null and userPhone keeps its
                            // previous value.
                            userPhone = prefs.getString("uphoneNum", " ");
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        for (Device device : response.body())
                        {
                            if (device != null) {
                                devicesById.put(device.getId(), device);
                                // The plus sign is put in front of the unique id both for the
                                // contact lookup and in the label text.
                                String phoneNumber = "+" + device.getUniqueId();
                                String contactName = resolveContactName(phoneNumber, DevicesFragment.this.getContext(), device.getName());

                                //if phone number matches user phone then contact's name is 'this phone'
                                String label;
                                // For unique id 123 and a contact named Home the label starts
                                // "Home (+123)"; if 123 is also the stored user phone it starts "
                                // This Phone (+123)", whose leading space sorts it ahead of labels
                                // that begin with a letter.
                                if (device.getUniqueId().equals(userPhone)) {
                                    label = " This Phone (" + ("+" + device.getUniqueId()) + ")";
                                } else {
                                    label = contactName + " (" + ("+" + device.getUniqueId()) + ")";
                                }

                                try
                                {
                                    // Addresses come from the static map on MapFragment; a device
                                    // with no entry there makes this call throw, and the catch
                                    // below adds only the status line.
                                    String devicesAddress = MapFragment.positionsById.get(device.getId()).getAddress();
                                    //use a blank when no address is known
                                    if (devicesAddress == null)
                                    {
                                        devicesAddress = " ";
                                    }
                                    // The finished label has three lines: name and number, status
                                    // with last-update age, then the address or a blank.
                                    label = label + '\n' + describeDevice(device) + '\n' + devicesAddress;
                                } catch (NullPointerException e)
                                {
                                    e.printStackTrace();
                                    label = label + '\n' + describeDevice(device);
                                }

                                items.add(label);
                                // Only the label list is sorted; devicesByLabel stays correct
                                // because it is keyed by text, not by position.
                                Collections.sort(items);
                                devicesByLabel.put(label, device);
                            }
                        }
                        try
                        {
                            // A null pointer here is logged and the method still goes on to the
                            // socket step.
                            DevicesFragment.this.setListAdapter(new ArrayAdapter<>(DevicesFragment.this.getContext(), R.layout.list_item, android.R.id.text1, items));
                        } catch (NullPointerException e)
                        {
                            e.printStackTrace();
                        }
                        // No socket is opened once the screen is gone
                        if (getActivity() == null) {
                            return;
                        }
                        // Retrofit requires its base URL to end in a slash, so appending
                        // api/socket gives a path under that base.
                        okhttp3.Request request = new okhttp3.Request.Builder().url(retrofit.baseUrl().url().toString() + "api/socket").build();
                        // Opened only after a successful load. A close or a failure reloads the
                        // whole list a little later, and that reload opens a new socket.
                        socket = okhttp3.ws.WebSocketCall.create(client, request);
                        socket.enqueue(new okhttp3.ws.WebSocketListener() {
                            @Override
                            public void onClose(int code, String reason) {
                                scheduleReload();
                            }

                            @Override
                            public void onPong(okio.Buffer bytes) {
                            }

                            @Override
                            public void onOpen(okhttp3.ws.WebSocket webSocket, okhttp3.Response response) {
                            }

                            @Override
                            public void onFailure(IOException t, okhttp3.Response response) {
                                scheduleReload();
                            }

                            @Override
                            public void onMessage(okhttp3.ResponseBody message) throws IOException {
                                //read the message body before handling the update
                                message.string();
                                // Listener callbacks run on the socket's thread; posting moves
                                // onSocketUpdate to the handler's thread, the one that created the
                                // fragment.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onSocketUpdate();
                                    }
                                });
                            }

                        });
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The socket closed at pause is opened again, in place of a reload still waiting
        if (socket != null) {
            // Clearing the handler drops both a waiting delayed reload and any posted socket
            // updates, so only this new load runs.
            handler.removeCallbacksAndMessages(null);
            loadDevices();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (socket != null) {
            // If cancelling leads to onClose or onFailure, the reload they post is skipped while
            // paused and removed again in onResume.
            socket.cancel();
        }
    }

    /**
     * Waits five seconds before reloading, so repeated socket failures reconnect at most once per
     * delay instead of in a tight loop.
     */
    private void scheduleReload() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The posted reload can run after a pause or detachment, and is then skipped.
                if (getActivity() != null && isResumed()) {
                    loadDevices();
                }
            }
        }, 5000);
    }

    private void onSocketUpdate() {
    }

    //returns the name of the contact based on matching unique id (phone number) else it returns the name provided to the function
    private String resolveContactName(String number, Context context, String name) {
        // The number is URI-encoded so a leading plus sign stays part of the path segment; only
        // the display name column is requested.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME};
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                // Only the first matching contact is used; with no match the passed name is
                // returned unchanged.
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (NullPointerException e) {
            // A null context ends here, for example, and the passed name is returned.
            e.printStackTrace();
        }

        return name;
    }

    //builds the string of last active
    private String describeDevice(Device device) {
        // Stays a single space when the last update time or the status is missing.
        String description = " ";

        long days = 0;
        long hours = 0;
        long minutes = 0;
        long seconds = 0;
        long months = 0;
        long diff = 0l;

        try {
            if (device.getLastUpdate() != null && device.getStatus() != null) {
                // Online and unknown each get their own symbol; offline and every other status
                // share one.
                switch (device.getStatus()) {
                    case "online":
                        description = emojiForCodePoint(0x1F49A);
                        break;
                    case "unknown":
                        description = emojiForCodePoint(0x1F49B);
                        break;
                    case "offline":
                        description = emojiForCodePoint(0x1F5A4);
                        break;
                    default:
                        description = emojiForCodePoint(0x1F5A4);
                        break;

                }
                // The status follows with its first letter upper-cased, so online becomes Online.
                description = description + " " + device.getStatus().substring(0, 1).toUpperCase() + device.getStatus().substring(1);


                Date currentDate = new Date();
                // Age in milliseconds, broken down by integer division; a month counts as 30 days.
                diff = currentDate.getTime() - device.getLastUpdate().getTime();
                seconds = diff / 1000;
                minutes = seconds / 60;
                hours = minutes / 60;
                days = hours / 24;
                months = days / 30;


                long remHours = hours % 24;
                long remMins = minutes % 60;
                long remSeconds = seconds % 60;

                // Traced: 45 days gives " since a month", 75 days " since 2 months", and 5 days "
                // since 5 days".
                if (months > 0) {
                    String month = "a month";
                    if (months > 1) {
                        month = months + " months";
                    }
                    description = description + " " + "since" + " " + month;

                } else if (days >= 2) {
                    description = description + " " + "since" + " " + days + " days";

                } else {
                    // Under two days the age is spelled out: 1 day, 1 hour, 1 minute and 1 second
                    // gives ", 1 day 1 hour and 1 minute ago", exactly 2 hours gives ", 2 hours
                    // and 0 minutes ago", and 40 seconds gives ", Just now". Leftover seconds are
                    // never shown.
                    description = description + ", " + ((days > 0) ? days + " day " : "")
                            + ((remHours > 0) ? remHours + ((remHours > 1) ? " hours and " : " hour and ") : "")
                            + ((remMins > 0) ? remMins + ((remMins > 1) ? " minutes ago" : " minute ago") : (days > 0 || remHours > 0) ? "0 minutes ago" : "Just now");
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return description;
    }

    private String emojiForCodePoint(int emojiUnicode) {
        // Character.toChars turns a code point above the basic plane into a surrogate pair, so
        // each symbol is a two-char string.
        return new String(Character.toChars(emojiUnicode));
    }

}
