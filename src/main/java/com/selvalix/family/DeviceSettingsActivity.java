/*
 * Shows the detail screen for one tracked device. It reads the device and its latest position from
 * MapFragment's static maps, using the id passed in the "bundle" intent extra. onCreate registers
 * this activity as click listener on every card and link. It reads the signed-in user from
 * "loginPrefs" and picks owner or shared-with-you controls by comparing that user id with the
 * device phone. showDeviceInfo then fills the status, elapsed-time, address, battery or odometer,
 * GPS, network and speed views. onClick sends each tap to a task class (notifications, sharing
 * list, sharing removal, deletion, geofences) or to a snackbar. The static fields carry the
 * current device's values for those tasks and dialogs.
 */
package com.selvalix.family;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvalix.family.model.Device;
import com.selvalix.family.model.Position;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView addressLineView;
    private TextView addressNameView;
    private TextView addressView;
    private TextView buildVersionView;
    private TextView timeView;
    private TextView batteryView;
    private TextView statusView;
    private TextView wifiView;
    private TextView gpsView;
    private TextView motionView;
    private ImageView profileImage;
    private String deviceName;
    private CardView notificationsCard;
    private CardView sharingCard;
    private CardView removeSharingCard;
    private CardView deleteCard;
    private TextView backView;
    private TextView placesView;
    private TextView reportsView;
    /**
     * The current device id as a decimal string, written in onCreate and passed to the sharing,
     * sharing-removal and delete tasks. Being static, it holds the value from the most recently
     * created instance.
     */
    public static String deviceId=null;
    private String userId,sharingUserId;
    private static String devicePhone;
    private String accuracyText;
    /**
     * Static so the positive-button listener of the remove-sharing dialog can reach the dialog
     * that showProgress most recently created.
     */
    private static ProgressDialog progressDialog;
    private static String deviceTitle;
    public static String deviceUniqueId;
    private static final List<String> pendingIds = new ArrayList<String>();
    private LinearLayout snackbarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_settings);
        StatusBarTint.tintStatusBar(this, R.color.colorPrimaryDark);

        addressNameView = (TextView) findViewById(R.id.device_settings_address_name);
        statusView = (TextView) findViewById(R.id.device_settings_status);
        addressView = (TextView) findViewById(R.id.device_settings_address);
        addressLineView = (TextView) findViewById(R.id.device_settings_addressline);
        buildVersionView=(TextView)findViewById(R.id.device_settings_build_version);
        timeView = (TextView) findViewById(R.id.device_settings_time);
        TextView ownerView=(TextView)findViewById(R.id.ownertextView);
        batteryView = (TextView) findViewById(R.id.device_battery_status);
        wifiView = (TextView) findViewById(R.id.device_wifi);
        gpsView = (TextView) findViewById(R.id.device_gps);
        motionView = (TextView) findViewById(R.id.device_motion);
        profileImage = (ImageView) findViewById(R.id.profile_image);
        backView = (TextView) findViewById(R.id.back);
        notificationsCard = (CardView) findViewById(R.id.device_settings_notifications_card);
        CardView placesCard = (CardView) findViewById(R.id.device_settings_places_card);
        sharingCard = (CardView) findViewById(R.id.device_settings_sharing_card);
        CardView reportsCard = (CardView) findViewById(R.id.device_settings_reports_card);
        deleteCard = (CardView) findViewById(R.id.device_settings_delete_card);
        removeSharingCard=(CardView)findViewById(R.id.device_settings_remove_sharing_card);
        placesView=(TextView)findViewById(R.id.device_settings_places);
        reportsView=(TextView)findViewById(R.id.device_settings_reports);
        reportsView.setOnClickListener(this);
        placesView.setOnClickListener(this);
        removeSharingCard.setOnClickListener(this);
        placesCard.setOnClickListener(this);
        sharingCard.setOnClickListener(this);
        reportsCard.setOnClickListener(this);
        deleteCard.setOnClickListener(this);
        notificationsCard.setOnClickListener(this);
        backView.setOnClickListener(this);
        snackbarLayout=(LinearLayout)findViewById(R.id.snackbar_layout3);

        try {
            //Session Management
            SharedPreferences settings = getSharedPreferences("loginPrefs", 0);
            // Mode 0 is Context.MODE_PRIVATE. "id" is compared with the device phone below to
            // decide ownership. "uphoneNum" is later sent to ShareRemoveTask as the user the
            // device is shared with.
            userId = settings.getString("id", null);
            sharingUserId = settings.getString("uphoneNum", null);
            settings.getString("uname", null);

        }
        catch(NullPointerException e){
            e.printStackTrace();
        }
        //Get Device Info from the map and display on screen
        Intent intent = getIntent();
        Bundle deviceBundle = intent.getBundleExtra("bundle");
        // The id goes into the static deviceId as a string and is parsed back to a long to key
        // both MapFragment maps.
        final long id = deviceBundle.getLong("deviceId");

        deviceId = Long.toString(id);
        // Both maps are keyed by the same device id. The position is only read later, in
        // showDeviceInfo.
        final Device device = MapFragment.devicesById.get(Long.parseLong(deviceId));
        final Position position = MapFragment.positionsById.get(Long.parseLong(deviceId));
        devicePhone=device.getPhone();
        deviceUniqueId=device.getUniqueId();
        deviceName=device.getName();


        //check whether device belongs to the user or is shared with the user
        if(!userId.equals(devicePhone)){
            sharingCard.setVisibility(View.GONE);
            removeSharingCard.setVisibility(View.VISIBLE);
            deleteCard.setVisibility(View.GONE);
            ownerView.setText("This device is shared with you");
            ownerView.setBackgroundColor(ContextCompat.getColor(this, R.color.accent_amber));
            ownerView.setTextColor(ContextCompat.getColor(this, R.color.red_dark));
        }
        else {
            sharingCard.setVisibility(View.VISIBLE);
            removeSharingCard.setVisibility(View.GONE);
            deleteCard.setVisibility(View.VISIBLE);
            ownerView.setText("You are the owner of this device");
            ownerView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryLight));
        }

        // Runs last, so the owner/shared controls are already set even if showDeviceInfo stops
        // early on a missing field.
        showDeviceInfo(device,position);
    }

    /**
     * Every missing attribute or null field throws a NullPointerException that is caught at the
     * end. That skips the rest of the method, so views set later keep their layout defaults.
     */
    private void showDeviceInfo(final Device device, final Position position) {

        DecimalFormat df = new DecimalFormat("####0.0");
        try {
            // String.valueOf turns a missing "motion" attribute into the text "null" rather than
            // throwing.
            String deviceMotionStatus = String.valueOf(position.getAttributes().get("motion"));
            String protocol = position.getProtocol();
            String statusString = device.getStatus();
            double Speed = position.getSpeed();
            Date dateNow = position.getDeviceTime();
            SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

            //getting contact name for the device's id, falling back to the device name
            deviceTitle = lookupContactName(device.getUniqueId(), this);
            // lookupContactName returns its input unchanged when no contact matches. Equality
            // therefore means no contact was found, and the device name is shown instead.
            if (deviceTitle.equals(device.getUniqueId())) {
                deviceTitle = device.getName();
            }

            backView.setText("Device Settings");
            addressNameView.setText(deviceTitle);

            // if the display picture of the contact exists then get it
            profileImage.setImageBitmap(loadContactPhoto(device.getUniqueId(),this));

            //time elapsed since the last device update
            long now = System.currentTimeMillis();
            // The age is split into whole days, hours of the day, minutes of the hour and seconds.
            // For example, 90,061,000 ms is 90,061 s, which gives 1 day, 1 hour, 1 minute and 1
            // second. A device time in the future makes every part negative or zero.
            long messageAgeInMillis = now - dateNow.getTime();
            long roundedLastUpdateDays = (messageAgeInMillis / 1000) / 60 / 60 / 24;
            long roundedLastUpdateHours = ((messageAgeInMillis / 1000) / 60 / 60) % 24;
            long roundedLastUpdateMinutes = ((messageAgeInMillis / 1000) / 60) % 60;
            long roundedLastUpdateSeconds = ((messageAgeInMillis / 1000)) % 60;


            // Capitalises the first letter and adds a leading space, so "online" becomes "
            // Online". This needs a non-empty status, because substring(0, 1) on "" throws
            // StringIndexOutOfBoundsException, which the NullPointerException handler does not
            // catch.
            String statusUpdated = " " + statusString.substring(0, 1).toUpperCase() + statusString.substring(1);

            statusView.setText(statusUpdated);
            // Status values other than these three keep the text but leave the icon unchanged.
            switch (statusString) {
                case "online":
                    statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_online_green_24dp, 0, 0, 0);
                    break;
                case "offline":
                    statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_offline_red_24dp, 0, 0, 0);
                    break;
                case "unknown":
                    statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_help_black_24dp, 0, 0, 0);
                    break;
            }

            //setting time diff between device time and system time
            //only show if positive values
            String lastupdateTimeString = "" + (roundedLastUpdateDays > 0 ? roundedLastUpdateDays + " days, " : "") +
                    (roundedLastUpdateHours > 0 ? roundedLastUpdateHours + " hours and " : "") +
                    (roundedLastUpdateMinutes > 0 ? roundedLastUpdateMinutes + " minutes ago" : roundedLastUpdateDays > 0 || roundedLastUpdateHours > 0 ? "0 minutes ago" : "Just now");
            // Zero parts are left out. For example, 2 hours and 5 minutes gives "2 hours and 5
            // minutes ago", and 1 day, 0 hours and 0 minutes gives "1 days, 0 minutes ago".
            // Anything under a minute, including a future device time, gives "Just now".
            timeView.setText(lastupdateTimeString);

            // The pattern gives the day of the week, day-month-year, 12-hour time with an AM/PM
            // marker, and the time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("E, dd-MMM-yyyy hh:mm a z");
            try {
                // The check is against the literal text "null", not a null reference. In both
                // branches addressView ends up showing the formatted device time. The address
                // itself is shown in addressLineView below.
                if (position.getAddress().equals("null")) {
                    addressView.setText(formatter.format(position.getDeviceTime()));
                } else {
                    // get address here
                    addressView.setText(position.getAddress());
                    addressView.setText(formatter.format(position.getDeviceTime()));
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
                addressView.setText(" ");
                addressView.setText(formatter.format(position.getDeviceTime()));
            }

                try {
                   // With a null address, addressLineView keeps its layout default. A missing
                   // BuildVersion attribute throws inside this inner try, so the steps after it
                   // still run.
                   if(position.getAddress()==null){
                       buildVersionView.setText("Ver "+position.getAttributes().get("BuildVersion").toString());
                   }
                   else {
                       addressLineView.setText(position.getAddress());
                       buildVersionView.setText("Ver "+position.getAttributes().get("BuildVersion").toString());
                   }
                }
                catch(NullPointerException e){
                    e.printStackTrace();
                }

            // Devices using the "h02" protocol show distance instead of battery. totalDistance is
            // divided by 1000 and shown in km, so 12345 becomes " 12 km". A zero distance shows
            // empty text. The GPS and network icons keep their layout defaults for these devices.
            if (protocol.equals("h02")) {
                double distance = Double.parseDouble(position.getAttributes().get("totalDistance").toString()) / 1000;
                batteryView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_directions_car_black_24dp, 0, 0, 0);

                if (distance == 0) {
                    batteryView.setText("");
                } else {
                    batteryView.setText(String.format(" %s km",
                            String.format("%.0f", distance)));

                }

            } else {
                // The icon is chosen by range: up to 0 is unknown, then (0,20] alert, (20,50]
                // half, (50,80] 80, and above 80 full. For example, 65 shows the 80 icon with the
                // text "65%". A missing attribute throws and ends showDeviceInfo through the outer
                // handler.
                double batteryLevel =
                        Double.parseDouble(position.getAttributes().get("batteryLevel").toString());
                if (batteryLevel <= 0) {
                    batteryView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_unknown_black_24dp, 0, 0, 0);
                } else if (batteryLevel <= 20) {
                    batteryView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_alert_black_24dp, 0, 0, 0);
                } else if (batteryLevel <= 50) {
                    batteryView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_50_black_24dp, 0, 0, 0);
                } else if (batteryLevel <= 80) {
                    batteryView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_80_black_24dp, 0, 0, 0);
                } else {
                    batteryView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_full_black_24dp, 0, 0, 0);
                }

                // Only exactly 0 gives empty text. A negative level such as -1 still prints "-1%".
                if (batteryLevel == 0) {
                    batteryView.setText("");
                } else {
                    batteryView.setText(
                            String.format("%s",
                                    String.format("%.0f", batteryLevel))+"%");
                }

                // Runs after the level icon is chosen, so a charging device always shows the
                // charging icon whatever its level.
                String isCharging=position.getAttributes().get("isCharging").toString();
                if(isCharging.equals("true")){
                    batteryView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_charging_full_black_24dp, 0, 0, 0);
                }

                //setting up gps signal
                Double accuracy = Double.parseDouble(position.getAccuracy().toString());
                if (accuracy >= 1000) {
                    accuracyText = String.format(" %s km",
                            String.format("%.1f", accuracy / 1000));
                } else {
                    accuracyText = String.format(" %s m",
                            String.format("%.0f", accuracy));
                }

                // Only the exact text "On" counts as GPS enabled. Any other value shows the off
                // icon.
                String GPStatus=position.getAttributes().get("GPS").toString();
                if(GPStatus.equals("On")){
                    gpsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gps_fixed_black_24dp, 0, 0, 0);
                }
                else {
                    gpsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gps_off_black_24dp, 0, 0, 0);
                }
                // "Yes" shows WiFi. Any other value shows the NetworkType attribute as the
                // cellular network label.
                String wifiStatus=position.getAttributes().get("WifiConnected").toString();
                if(wifiStatus.equals("Yes")){
                    wifiView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wifi_black_24dp, 0, 0, 0);
                    wifiView.setText(" WiFi");
                }
                else{
                    wifiView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_network_cell_black_24dp, 0, 0, 0);
                    wifiView.setText(" "+ position.getAttributes().get("NetworkType").toString());
                }
            }
            // accuracyText is assigned only in the non-h02 branch. For an h02 device it is null.
            gpsView.setText(accuracyText);

            String speed;
            // Multiplying by 1.852 converts knots to km/h, so a speed of 10 is shown as " 19
            // km/h".
            speed = String.format(" %s km/h",
                    String.format("%.0f", Speed * 1.852));
            // The thresholds compare the raw speed before conversion. Exactly 0 is idle, below 5
            // (about 9.3 km/h) shows the running icon, and anything faster shows the car icon.
            if (Speed == 0.0) {
                motionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_standing_up_man_, 0, 0, 0);
                motionView.setText("Idle");
            }

            else if (Speed < 5.0) {
                motionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_directions_run_black_24dp, 0, 0, 0);
                motionView.setText(speed);
            } else {
                motionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_local_car_wash_black_24dp, 0, 0, 0);
                motionView.setText(speed);
            }

        } catch(NullPointerException e){
            e.printStackTrace();
        }

    }

    /**
     * Each call creates a new dialog in the static field. Turning off cancelling means taps
     * outside the dialog and the back key do not close it.
     */
    private void showProgress(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.loading_wait));
        progressDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progressDialog.show();
    }

    /**
     * Each check is a separate if on view identity, and a view matches at most one of them.
     */
    @Override
    public void onClick(View view) {

        if(view==backView){
            super.onBackPressed();
        }
        if(view == notificationsCard){
            NotificationsTask notifyTask = new NotificationsTask(DeviceSettingsActivity.this);
            notifyTask.execute();

        }
        if(view == sharingCard) {
            getIntent().getBundleExtra("bundle").getInt("itemNumber");
            // Ownership is checked again here even though onCreate hides the sharing card for
            // non-owners.
            if(userId.equals(devicePhone)) {
                ShareListTask sharingTask = new ShareListTask(DeviceSettingsActivity.this);
                sharingTask.execute(deviceId);
            }
            else{
                Toast.makeText(getApplicationContext(),"You don't have permission",Toast.LENGTH_SHORT).show();
            }
        }
        if(view==removeSharingCard){

            new AlertDialog.Builder(DeviceSettingsActivity.this)
                    .setTitle("Remove Sharing")
                    .setMessage("This device is shared with you from its owner. This action will remove the sharing of " +
                            deviceTitle +" with you permanently. \n\nTo see this device in future you need to request the owner to share it with you again. " +
                            "Are you sure to proceed?")
                    .setIcon(R.drawable.ic_warning_red_24dp)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showProgress();
                            ShareRemoveTask remtask = new ShareRemoveTask(DeviceSettingsActivity.this);
                            // The parameters go in this order: the signed-in user's "uphoneNum",
                            // then the device id.
                            remtask.execute(sharingUserId,deviceId);
                            progressDialog.dismiss();
                        }})
                    .setNegativeButton(android.R.string.no, null).show();

        }
        if(view==deleteCard){
            new AlertDialog.Builder(DeviceSettingsActivity.this)
                    .setTitle("Remove Device")
                    .setMessage("Device will be deleted permanently. Do you want to delete " +
                            deviceName +"?\n\nThis action is irreversible. Are you really sure to delete?")
                    .setIcon(R.drawable.ic_warning_red_24dp)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DeleteDeviceTask deviceTask=new DeleteDeviceTask(DeviceSettingsActivity.this);
                            // The task receives the device id as a one-element array.
                            deviceTask.execute(new String[]{deviceId});

                        }
                    }).setNegativeButton(android.R.string.no, null).show();

        }
        if(view==placesView){
            GeofenceTask task=new GeofenceTask(DeviceSettingsActivity.this);
            task.execute();
        }
        if(view==reportsView){
            // Reports are not offered. The tap only shows a red, long-duration snackbar anchored
            // on snackbarLayout.
            Snackbar snackbar = Snackbar
                    .make(snackbarLayout, "Sorry, this feature is not available right now. It will be available in the next release of "+getString(R.string.app_name)+".", Snackbar.LENGTH_LONG);

            View snackbarView=snackbar.getView();
            snackbarView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.red_dark));

            // R.id.snackbar_text is the design library's message view inside the snackbar. It is
            // looked up so its colour can be changed to white.
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.white));

            snackbar.show();

        }

    }

    //function to get contact name from device's phone no.
    private String lookupContactName(final String phoneNumber,final Context context){
        // PhoneLookup's filter URI matches contacts by phone number. The caller passes the
        // device's unique id as that number.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        //if the device is not on contact list then the phone no will be returned
        String name = phoneNumber;
        String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };
        ContentResolver c = context.getContentResolver();
        Cursor cur = c.query(uri, projection, null, null, null);
        if (cur != null) {
            // Only the first matching contact's display name is used. If there is no match or the
            // cursor is null, the input number is returned.
            if (cur.moveToFirst())
                name = cur.getString(0);

            cur.close();
        }
        return name;
    }

    // function to get the display image of the contact
    private Bitmap loadContactPhoto(final String number,final Context context) {
        ContentResolver contactResolver = context.getContentResolver();
        // "0" is kept when no contact matches. The loop keeps the id of the last matching row,
        // unlike lookupContactName, which uses the first.
        String contactId="0";
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};

        Cursor cur = contactResolver.query(uri, projection, null, null, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                contactId=cur.getString(cur.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));

            }
            cur.close();
        }
        // The bundled user_profile drawable is returned unless a contact photo stream is found and
        // decoded.
        Bitmap placeHolderBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.user_profile);
        try {
            // The contact id is parsed to a long to build the contact URI. A null stream means no
            // photo, and the placeholder is kept.
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId).longValue()));
            if (input != null) {
                placeHolderBitmap=BitmapFactory.decodeStream(input);
                input.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return placeHolderBitmap;
    }
}
