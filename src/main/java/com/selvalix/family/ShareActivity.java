/*
 * Lists the people this device's location is shared with, adds a new share chosen from the phone's
 * contacts, and removes an existing one, talking to a server over HTTP. The list comes from
 * ShareListTask.contacts and is drawn by ContactsAdapter, which also loads each contact's photo.
 * Picking a contact builds a full international number, asks for confirmation, and runs
 * AddShareTask. The delete icon on a row runs RemoveShareTask. Both tasks show a shared static
 * progress dialog, read the login preferences before their background work, and end with a dialog
 * whose OK button closes the screen.
 */
package com.selvalix.family;

import android.app.Activity;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener{

    private TextView headerText;
    private Button newShareButton;
    /**
     * Public but never assigned in this class; the tasks take their device id from
     * DeviceSettingsActivity.deviceId instead.
     */
    public String deviceId = "";
    /**
     * The signed-in user's own phone, filled by AddShareTask.onPreExecute from the "uphoneNum"
     * preference and used in the Authorization header.
     */
    private String phoneNumber = "";
    /**
     * Server base URL from the "url" preference; it is null until AddShareTask.onPreExecute runs,
     * and RemoveShareTask keeps its own copy.
     */
    private String serverUrl = "";
    /**
     * Static so the adapter can reach a Context through getActivityContext(); it always points at
     * the most recently created ShareActivity.
     */
    private static Context activityContext;
    /**
     * Static and shared by both tasks, so whichever task showed the last dialog is the one its own
     * showResult dismisses.
     */
    private static ProgressDialog progressDialog;
    /**
     * Name of the contact being shared with or removed, set before a task starts so that task's
     * result dialog can name the person.
     */
    private String contactName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the adapter below is built, because the adapter and its photo loading
        // read this static context.
        activityContext = this;
        setContentView(R.layout.activity_share);
        StatusBarTint.tintStatusBar(this, R.color.colorPrimaryDark);

        headerText = (TextView) findViewById(R.id.seedetailheader);
        newShareButton = (Button) findViewById(R.id.newShare);
        headerText.setOnClickListener(this);
        newShareButton .setOnClickListener(this);

        RecyclerView itemList = (RecyclerView) findViewById(R.id.lst_items);
        itemList.setLayoutManager(new LinearLayoutManager(ShareActivity.getActivityContext()));
        itemList.addItemDecoration(new SpacingItemDecoration(20, 1));
        // The adapter keeps a reference to the static ShareListTask.contacts list rather than a
        // copy, so rows reflect whatever that list holds at bind time.
        ContactsAdapter adapter = new ContactsAdapter(ShareActivity.getActivityContext(), ShareListTask.contacts);
        itemList.setAdapter(adapter);
    }

    private static Context getActivityContext() {
        return ShareActivity.activityContext;
    }

    /**
     * Replaces the static progressDialog, so AddShareTask.showResult dismisses whichever dialog
     * was shown last.
     */
    private void showProgressDialog(String msg) {
        progressDialog = new ProgressDialog(ShareActivity.this);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Both checks run independently; the header text works as a back button and the other
        // button starts a new share.
        if (v == headerText){
            super.onBackPressed();
        }
        if (v == newShareButton){
            launchContactPicker();
        }
    }

    //Launches the contact picker to get user details
    private void launchContactPicker(){
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        // The request code passed here is the one onActivityResult switches on; the picker lists
        // phone-number rows, so the returned URI is a single phone entry.
        startActivityForResult(contactPickerIntent, 65500);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as backing out of the picker, is only logged and
        // nothing else happens.
        if (resultCode == Activity.RESULT_OK) {
            switch (reqCode) {
                case 65500:
                    handleContactPicked(data);
                    break;
            }
        } else {
            Log.e("ContactPickerActivity", "Failed to pick contact");
        }
    }

    //Extracts the contact details from the picker and displays a dialog
    private void handleContactPicked(Intent data){
        // Used only when the picked number has no plus sign, to find the country code from the
        // current mobile network.
        final TelephonyManager tm = (TelephonyManager) ShareActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = "";

        String nameData;
        final String selectedPhone;
        String phoneData;
        try {
            Uri contactData = data.getData();
            // The picker URI names one phone row, so moveToFirst lands on it; if the cursor is
            // null or empty, the catch below swallows the error and no dialog appears.
            Cursor c =  getContentResolver().query(contactData, null, null, null, null);
            c.moveToFirst();
            final int phoneIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            final int nameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

            phoneData = c.getString(phoneIndex);
            // Removes every whitespace character, so "98765 43210" becomes "9876543210" before the
            // country code is added.
            phoneData = phoneData.replaceAll("\\s", "");
            nameData = c.getString(nameIndex);
            c.close();

            // A number with a plus sign is taken to already carry its country code; otherwise a
            // code is derived from the network country.
            if (phoneData.contains("+")) { /* If the contact number has country code */
                // Drops the first character, so "+919876543210" becomes "919876543210"; the server
                // gets digits only, and the UI adds the "+" back when showing the number.
                selectedPhone = phoneData.substring(1);
            } else {
                // The network ISO code comes back in lower case, such as "in" or "us".
                countryCode = tm.getNetworkCountryIso();
                switch (countryCode) {
                    case "in":
                        countryCode = "91";
                        break;
                    default:
                        // libphonenumber expects an upper-case region, so "us" becomes "US" and
                        // gives the calling code 1.
                        countryCode = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode.toUpperCase()));
                }
                // Example: network "in" maps to "91", and "9876543210" becomes "919876543210".
                selectedPhone = countryCode + phoneData;    /* Format the phone number with country code appended at the beginning*/
            }
            // Stored on the activity so AddShareTask.showResult can name the contact after the
            // request finishes.
            contactName = nameData;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirm sharing");
            builder.setMessage("Are you sure to share your selected device location with " + nameData + " (+"+ selectedPhone + ")?");
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Arguments are device id first and phone second, which is the order addShare
                    // reads them in; the device id comes from DeviceSettingsActivity's static
                    // field.
                    new AddShareTask().execute(new String[]{DeviceSettingsActivity.deviceId, selectedPhone});

                }});
            builder.setNegativeButton("Cancel", null);
            AlertDialog confDialog = builder.create();
            confDialog.show();

        } catch (Exception e) {
            // Any failure while reading the contact or building the number lands here; it is only
            // printed and no share is attempted.
            e.printStackTrace();
        }
    }

    //Returns the contact bitmap
    private Bitmap loadContactPhoto(String pn, Context ac) {
        // Stays "0" if the lookup finds no contact; the photo lookup then finds no stream and the
        // default drawable is kept.
        String contactID = "0";
        ContentResolver cr = ac.getContentResolver();
        // PhoneLookup matches the number against all contacts, so a stored phone such as
        // "919876543210" can find the contact saved under another format.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,  Uri.encode(pn));

        String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID  };

        try {

            Cursor cursor = cr.query(uri, mPhoneNumberProjection, null, null, null);
            if (cursor != null) {
                // If several contacts match, the loop keeps the id of the last one.
                while (cursor.moveToNext()) {
                    contactID = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                }
                cursor.close();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Decoded first so a default profile picture is returned whenever no contact photo stream
        // is found.
        Bitmap photo = BitmapFactory.decodeResource(ac.getResources(), R.drawable.user_profile);

        try {
            // openContactPhotoInputStream returns null when the contact has no photo, which the
            // null check below handles.
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(ac.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactID)));

            if (inputStream != null) {
                photo = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return photo;
    }

    /**
     * Binds each ShareContact to a card showing name, "+"-prefixed phone, and photo, and wires the
     * card's delete icon to RemoveShareTask.
     */
    public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> implements View.OnClickListener {
        final Context context;
        final ArrayList<ShareContact> contacts;

        ContactsAdapter(Context context, ArrayList<ShareContact> contacts) {
            this.contacts = contacts;
            this.context = context;
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            // Reads the list's current size at call time; the adapter is never told about changes,
            // so rows only refresh when the view is rebound.
            return contacts.size();
        }

        public ContactViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View v;
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sharelistcardview, null, false);
            return new ContactViewHolder(v);
        }

        public void bindHolder(final ContactViewHolder holder, final int position) {
            final TextView nameView = holder.nameView;
            final TextView phoneView = holder.phoneView;

            // Phones are stored without the plus sign, so "+" is added only for display.
            nameView.setText(contacts.get(position).getName());
            phoneView.setText("+" + contacts.get(position).getPhone());

            // Runs the contact lookup and photo decode on the UI thread for every row bound.
            holder.photoView.setImageBitmap( loadContactPhoto(contacts.get(position).getPhone(), ShareActivity.getActivityContext()) );
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(ShareActivity.this)
                            .setTitle("Stop sharing location")
                            .setMessage("This action will stop the sharing with " + contacts.get(position).getName()+". \n\nAre you sure to remove sharing your device?")
                            .setIcon(R.drawable.ic_warning_red_24dp)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Stored before the task starts so the removal result dialog
                                    // can name the contact.
                                    ShareActivity.this.contactName = contacts.get(position).getName();
                                    // The argument order here is phone then device id, the reverse
                                    // of AddShareTask; deleteShare reads them in that order.
                                    new RemoveShareTask(ShareActivity.this).execute(new String[]{contacts.get(position).getPhone(), DeviceSettingsActivity.deviceId});

                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
            });
        }

        @Override
        public void onClick(View v) {
        }

        public class ContactViewHolder extends RecyclerView.ViewHolder {
            final TextView nameView;
            final TextView phoneView;
            final ImageView photoView;
            final ImageView deleteButton;

            ContactViewHolder(View v) {
                super(v);
                nameView = (TextView) v.findViewById(R.id.device_name);
                phoneView = (TextView) v.findViewById(R.id.device_phone);
                photoView = (ImageView) v.findViewById(R.id.profile_image);
                deleteButton = (ImageView) v.findViewById(R.id.delete_sharing);
            }
        }

    }

    /**
     * Posts a new share for (deviceId, contact phone) and shows a result dialog chosen by the HTTP
     * status.
     */
    class AddShareTask extends AsyncTask{
        /**
         * Stays null if any exception happens before the status is read, which sends showResult to
         * its unknown-error branch.
         */
        String responseCode = null;
        /**
         * These fields hide the activity's deviceId and phoneNumber, so inside addShare the
         * unqualified phoneNumber is the contact's and ShareActivity.this.phoneNumber is the
         * user's.
         */
        String deviceId, phoneNumber;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the preferences read
            // here are ready when addShare builds the request.
            showProgressDialog("Processing, please wait...");
            try {
                SharedPreferences prefs = ShareActivity.this.getApplicationContext().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
                // Written to the activity field, not this task's field of the same name.
                ShareActivity.this.phoneNumber = prefs.getString("uphoneNum", null);
                // This is the activity's serverUrl, because AddShareTask declares no serverUrl of
                // its own.
                serverUrl = prefs.getString("url", null);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The String[] passed to execute arrives as the varargs array, so it can be cast
            // straight to String[].
            String [] pValue = (String[]) params;
            return addShare(pValue);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            String r = (String) result;
            showResult(r);
        }

        protected String addShare(String... arg0) {
            deviceId = arg0[0];
            phoneNumber = arg0[1];
            try {
                // The header is "Basic " plus Base64 of the user's phone followed by ":" and the
                // same phone again; NO_WRAP keeps the value on one line, as an HTTP header needs.
                String basicAuth = "Basic " + Base64.encodeToString((ShareActivity.this.phoneNumber + ":" + ShareActivity.this.phoneNumber).getBytes(), Base64.NO_WRAP);
                // If serverUrl is null, the URL becomes "null/api/share/", which throws
                // MalformedURLException; that is caught below and the task returns null.
                URL url = new URL(serverUrl + "/api/share/");
                HttpURLConnection hpcon = (HttpURLConnection) url.openConnection();
                hpcon.setRequestMethod("POST");
                hpcon.setDoOutput(true);
                hpcon.setRequestProperty("Content-Type", "application/json");
                hpcon.setRequestProperty("Connection", "Keep-Alive");
                hpcon.addRequestProperty("Authorization", basicAuth);
                // The JSON body is written after connect(); the output stream is still open for
                // writing at this point.
                hpcon.connect();

                JSONObject jsonData = new JSONObject();
                jsonData.put("deviceId", deviceId);
                // Builds a body such as {"deviceId":"…","phone":"919876543210"}, where phone is
                // the contact's number.
                jsonData.put("phone", phoneNumber);

                Log.d(">>>>>>>>>>>>Test_url : ", url.toString());
                DataOutputStream wr = new DataOutputStream(hpcon.getOutputStream());
                wr.writeBytes(jsonData.toString());
                wr.flush();
                wr.close();

                // getResponseCode waits for the server's reply, and the status is kept as a string
                // such as "204".
                responseCode = Integer.toString(hpcon.getResponseCode());
                Log.d("Add Share: ", "" + responseCode);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return responseCode;
        }

        protected void showResult(String responseCode) {
            // Dismisses the static dialog, which is the one this task's onPreExecute showed.
            ShareActivity.progressDialog.dismiss();

            // 204 No Content means the share was created.
            if(String.valueOf(HttpURLConnection.HTTP_NO_CONTENT).equals(responseCode)) {
                AlertDialog.Builder shareSuccess = new AlertDialog.Builder(ShareActivity.this);
                shareSuccess.setTitle("Sharing Successful");
                shareSuccess.setMessage("Your request to allow location sharing with "+ ShareActivity.this.contactName+" is successful. You can remove this sharing anytime.");
                shareSuccess.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Every outcome closes the screen through the activity's
                                // super.onBackPressed once OK is pressed, and the dialog cannot be
                                // cancelled any other way.
                                ShareActivity.super.onBackPressed();
                            }
                        });
                shareSuccess.setCancelable(false);
                shareSuccess.setIcon(R.drawable.ic_done_black_24dp);
                AlertDialog shared = shareSuccess.create();
                shared.show();
            }
            else if(String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST).equals(responseCode)) {
                // 400 is treated as the contact not being a registered user of the app.
                AlertDialog.Builder shareSuccess = new AlertDialog.Builder(ShareActivity.this);
                shareSuccess.setTitle("Sharing Failed");
                shareSuccess.setMessage(ShareActivity.this.contactName+" is not a registered Family360 user.\n\nPlease invite this contact to install Family360 app first.");
                shareSuccess.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ShareActivity.super.onBackPressed();
                            }
                        });
                shareSuccess.setCancelable(false);
                shareSuccess.setIcon(R.drawable.ic_error_black_24dp);
                AlertDialog shared = shareSuccess.create();
                shared.show();
            }

            else {
                // Any other status, or a null result after an exception, falls into this generic
                // failure message.
                AlertDialog.Builder shareSuccess = new AlertDialog.Builder(ShareActivity.this);
                shareSuccess.setTitle("Sharing Failed");
                shareSuccess.setMessage("Unknown error occurred. Please check the number and try again.");
                shareSuccess.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ShareActivity.super.onBackPressed();
                            }
                        });
                shareSuccess.setCancelable(false);
                shareSuccess.setIcon(R.drawable.flag_united_states_of_america);
                AlertDialog shared = shareSuccess.create();
                shared.show();
            }

        }
    }

    /**
     * Sends an HTTP DELETE that removes the share for (contact phone, deviceId), then shows
     * whether it worked.
     */
    class RemoveShareTask extends AsyncTask{

        final Context context;
        private SharedPreferences prefs;
        String deviceId;
        /**
         * This task reads its own copies of the user phone and server URL, so it does not depend
         * on AddShareTask having run.
         */
        String userPhone = "";
        String serverUrl = "";

        RemoveShareTask(Context ctx){
            context=ctx;
        }

        @Override
        protected void onPreExecute() {
            // Calls this task's own showProgressDialog, not the activity's.
            showProgressDialog();
            try {
                // Uses the Context passed to the constructor, which is the activity.
                prefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
                userPhone = prefs.getString("uphoneNum", null);
                serverUrl = prefs.getString("url", null);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String [] pValue = (String[]) params;
            return deleteShare(pValue);
        }

        void showProgressDialog() {
            // Stored in the shared static field so showResult can dismiss it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Removing, please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object result)
        {
            String r = (String) result;
            showResult(r);
        }

        protected String deleteShare(String... arg0) {
                // Starts empty, so if an exception skips the status check, showResult takes the
                // failure branch.
                String responseCode = "";
                String sharePhone = arg0[0];
                deviceId = arg0[1];
                try {
                        // Same Basic header scheme as AddShareTask: the user's phone is used on
                        // both sides of the colon.
                        String basicAuth = "Basic " + Base64.encodeToString((userPhone + ":" + userPhone).getBytes(), Base64.NO_WRAP);
                        // The path here has no trailing slash, unlike the add request.
                        URL url = new URL(serverUrl + "/api/share");
                        HttpURLConnection hpcon = (HttpURLConnection) url.openConnection();
                        hpcon.setRequestMethod("DELETE");
                        hpcon.setDoOutput(true);
                        hpcon.addRequestProperty("Content-Type", "application/json");
                        hpcon.addRequestProperty("Authorization", basicAuth);
                        hpcon.connect();

                        Log.d(">>>>>>>>>>>>Test_url : ", url.toString());
                        JSONObject jsonData = new JSONObject();
                        jsonData.put("phone", sharePhone);
                        jsonData.put("deviceId", deviceId);
                        DataOutputStream wr = new DataOutputStream(hpcon.getOutputStream());
                        wr.writeBytes(jsonData.toString());
                        wr.flush();
                         // flush and close
                        wr.close();
                        // Reading the status sends the body and waits for the reply.
                        int responseCode1 = hpcon.getResponseCode();
                        Log.d("shareDelete", responseCode1+"");

                    // Only 204 counts as a successful removal, and every other status becomes
                    // "NG".
                    if(responseCode1 == HttpURLConnection.HTTP_NO_CONTENT){
                        responseCode = "OK";
                        Log.d("shareDelete", "DELETED");
                    }
                    else
                        responseCode = "NG";

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            return responseCode;
        }

        protected void showResult(String responseCode) {
            // Dismisses the shared static dialog that this task's showProgressDialog showed.
            progressDialog.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The value is never null because deleteShare starts from an empty string.
            if(responseCode.equals("OK")) {

                builder.setTitle("Sharing Removed");
                builder.setMessage("You have successfully removed the sharing of your device with "+ ShareActivity.this.contactName+".\n\n"+ShareActivity.this.contactName+" can not see the location of your device anymore. You can share it again anytime.");
                builder.setIcon(R.drawable.ic_info_green_24dp);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both outcomes close the screen once OK is pressed, and the
                                // dialog cannot be cancelled.
                                ShareActivity.super.onBackPressed();
                            }
                        });
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else{
                builder.setTitle("Sharing Removal Failed");
                builder.setMessage("Sharing removal failed. This could be due to bad internet connection. Please retry.");
                builder.setIcon(R.drawable.ic_warning_red_24dp);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ShareActivity.super.onBackPressed();
                            }
                        });
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }

        }
    }
}
