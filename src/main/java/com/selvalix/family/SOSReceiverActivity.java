/*
 * Shows an incoming SOS alert over the lock screen with the sender's name, phone, time and reason
 * taken from the intent extras. Tapping the location button opens a map at the sent latitude and
 * longitude, labelled with the sender's name. When the maps app package cannot be resolved, it
 * opens BaseActivity with the sender's phone instead. On either path this screen finishes.
 */
package com.selvalix.family;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class SOSReceiverActivity extends AppCompatActivity {

    /**
     * These fields stay null when the intent carries no extras.
     */
    private String senderName = null;
    private String senderPhone = null;
    private String senderTime = null;
    private String latitude = null;
    private String longitude = null;
    private String sosReason = null;
    @Override
    protected void onCreate (Bundle savedInstanceState){
           super.onCreate(savedInstanceState);
                //show over the lock screen and turn the screen on.
           getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
           setContentView(R.layout.activity_sosreceiver);
           Button start_map = (Button)findViewById(R.id.btn_see_location);
           getIntent();
           Bundle extras = getIntent().getExtras();
            if(extras != null) {
                senderName = extras.getString("SenderName");
                senderPhone = extras.getString("SenderPhone");
                senderTime = extras.getString("SenderTime");
                latitude = extras.getString("Latitude");
                longitude = extras.getString("Longitude");
                try {
                    sosReason =  extras.getString("SOSReason");
                }catch (NullPointerException e){
                    e.printStackTrace();
                    sosReason = "";
                }
            }
           TextView sos_sender = (TextView)findViewById(R.id.sos_sender_details);
           // The name and phone go on separate lines with a "+" before the phone: name X and phone
           // 123 show as X, then +123. Missing extras print as "null".
           sos_sender.setText(String.format("%s\n+%s", senderName, senderPhone));
           TextView sos_time = (TextView)findViewById(R.id.sos_time);
           sos_time.setText(senderTime);
            TextView sos_reason = (TextView)findViewById(R.id.sos_reason);
            sos_reason.setText(sosReason);
           start_map.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   // A geo URI centred on 0,0 whose query holds the coordinates and a label:
                   // latitude 1.5 and longitude 2.5 give geo:0,0?q=1.5,2.5(label), with the
                   // sender's name URI-encoded as the label.
                   Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + latitude + "," + longitude + "(" + Uri.encode(senderName) + ")");
                   Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                   // Tying the intent to one package makes resolveActivity return null when that
                   // app is not installed, which selects the fallback below.
                   mapIntent.setPackage("com.google.android.apps.maps");
                   if (mapIntent.resolveActivity(getPackageManager()) != null) {
                       startActivity(mapIntent);
                   }else {
                       Intent noGoogMap = new Intent(SOSReceiverActivity.this,BaseActivity.class);
                       noGoogMap.putExtra("PushDevicePhone",senderPhone);
                       startActivity(noGoogMap);
                   }
                   // finish runs on both paths, so the alert closes once a location screen has
                   // been opened.
                   finish();


               }
           });


        }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }






}
