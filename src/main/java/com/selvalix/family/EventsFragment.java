/*
 * Lists alarm, overspeed and geofence enter and exit events from the last twelve hours for the
 * device ids in the allDevices argument, and returns the device id of a picked event to the
 * hosting activity. Loading waits for the application session, fetches the events through the web
 * service, and labels each with a formatted time, a contact or device name and the event type,
 * shown in reverse of the server's order. It then opens a web socket on the same server. A socket
 * close or failure posts a delayed reload, while pause cancels the socket and resume loads again.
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
import com.selvalix.family.model.NewEvent;
import com.selvalix.family.model.Position;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class EventsFragment extends ListFragment
{

    private okhttp3.ws.WebSocketCall socket;
    private Map<Long, Device> devicesById = new HashMap<>();
    private Map<Long, Position> positionsById = new HashMap<>();
    /**
     * Device ids taken from the fragment arguments and sent as the device filter of the event
     * request.
     */
    private ArrayList<String> deviceIds = new ArrayList<>();
    private final ArrayList<String> eventTypes = new ArrayList<>();
    private final Handler handler = new Handler();
    /**
     * Static, so the shown lines and the event map are shared by every instance of this fragment
     * and outlive it; each load with a body clears and refills both.
     */
    private final static ArrayList<String> eventLines = new ArrayList<>();
    /**
     * Keyed by the event's place in the server's list, starting at 0, not by its row on screen.
     */
    private final static Map<Integer, NewEvent> eventsByIndex = new HashMap<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The creator of this fragment must set arguments, since getArguments is read here
        // directly.
        deviceIds = getArguments().getStringArrayList("allDevices");
        eventTypes.add("alarm");
        eventTypes.add("deviceOverspeed");
        eventTypes.add("geofenceEnter");
        eventTypes.add("geofenceExit");


        loadEvents();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {


        Activity activity = getActivity();
        if (activity != null)
        {
            // the shown lines are in reverse order of the stored events
            NewEvent event = eventsByIndex.get(eventsByIndex.size() - 1 - position);
            // With five events, the top row at position 0 maps to index 4, the last event the
            // server sent, and the bottom row to index 0.
            activity.setResult(Activity.RESULT_FIRST_USER, new Intent().putExtra("deviceId", event.getDeviceId()));
            activity.finish();

        }
    }

    /**
     * Event requests wait for the application's runWhenReady, so the client, Retrofit instance and
     * service exist before use.
     */
    private void loadEvents()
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
                SharedPreferences prefs = null;
                try {
                    prefs = EventsFragment.this.getContext().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);

                    prefs.getString("uphoneNum", "NA");
                } catch (NullPointerException  e) {
                    e.printStackTrace();
                }

                // The window runs from twelve hours ago to now in UTC, both ends written as
                // ISO-8601 text with a literal Z appended.
                String fromDate = new DateTime(DateTimeZone.UTC).minusHours(12).toString("yyyy-MM-dd'T'HH:mm:ss")+""+'Z';
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String currentDate = format.format(new Date());
                String toDate = DateTime.now(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss")+""+'Z';

                service.getEvents(deviceIds, eventTypes, fromDate , toDate, 1L, 0L, 100L).enqueue(new ServiceCallback<List<NewEvent>>(EventsFragment.this.getActivity().getBaseContext())
                {


                    @Override
                    public void onSuccess(final retrofit2.Response<List<NewEvent>> response)
                    {
                        // A null body keeps the previous lines, which are still put on the adapter
                        // below.
                        if(response.body() != null) {
                            eventsByIndex.clear();
                            eventLines.clear();
                        int index = 0;
                        for (NewEvent event : response.body())
                        {
                            // Server times are parsed with a numeric zone offset and shown as
                            // 12-hour time, weekday and day-month-year.
                            SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                            String inputDate = event.getServerTime();
                            Date date = null;
                            try {
                                // A parse failure is logged and leaves date null.
                                date = originalFormat.parse(inputDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            SimpleDateFormat ft = new SimpleDateFormat ("hh:mm a, EEE dd-MM-yyyy");
                            String formattedDate = ft.format(date);

                            Long id = (long)event.getDeviceId();
                            // Device details come from the static map on MapFragment, so that map
                            // must already hold each event's device.
                            Device eventDevice = MapFragment.devicesById.get(id);
                            // Unlike the device list, the contact lookup here uses the unique id
                            // without a leading plus sign.
                            String number = eventDevice.getUniqueId();
                            String contactName = resolveContactName(number, EventsFragment.this.getContext(), eventDevice.getName());

                            // Each line reads time, contact name or device name when no contact
                            // matches, and the raw event type.
                            eventLines.add(formattedDate + "   " + contactName + "  " + event.getType());

                            eventsByIndex.put(index, event);
                            index++;
                        }
                        // Only the lines are reversed; the map keeps server order, which
                        // onListItemClick accounts for.
                        Collections.reverse(eventLines);
                        }


                            // The adapter gets the static list itself, so the next load's clear
                            // and refill change what it holds.
                            EventsFragment.this.setListAdapter(new ArrayAdapter<>(EventsFragment.this.getContext(), R.layout.list_item_notifications, android.R.id.text1, eventLines));


                        // The socket URL is the Retrofit base URL with api/socket appended.
                        okhttp3.Request request = new okhttp3.Request.Builder().url(retrofit.baseUrl().url().toString() + "api/socket").build();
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
                                // Moves update handling from the socket's thread to the handler's
                                // thread.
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
            // Drops any waiting reload and posted updates before loading again.
            handler.removeCallbacksAndMessages(null);
            loadEvents();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (socket != null) {
            // If cancelling leads to onClose or onFailure, the reload they post is skipped while
            // paused.
            socket.cancel();
        }
    }

    private void scheduleReload() {
        // Reloads after five seconds, so repeated socket failures reconnect at most once per
        // delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The posted reload can run after a pause or detachment, and is then skipped.
                if (getActivity() != null && isResumed()) {
                    loadEvents();
                }
            }
        }, 5000);
    }

    private void onSocketUpdate() {
    }

    //returns the name of the contact based on matching unique id (phone number) else it returns the name provided to the function
    private String resolveContactName(String number, Context context, String name) {
        // Looks up the number as given, URI-encoded, and returns the first contact's display name
        // or the passed name.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME};
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return name;
    }

}
