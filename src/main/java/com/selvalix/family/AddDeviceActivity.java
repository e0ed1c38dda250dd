/*
 * Shows device types as radio buttons and handles two taps, Next and the add_device text, through
 * one onClick. On Next, the first checked radio in a fixed order decides which red Snackbar with
 * white text is shown, and every choice leads to a not-supported message; nothing is added or
 * saved. Tapping add_device goes back the way the Back key does.
 */
package com.selvalix.family;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

public class AddDeviceActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "AddDeviceActivity";

    /**
     * Snackbars on this screen are anchored to this layout.
     */
    private LinearLayout snackbarLayout;
    private Button nextButton;
    private RadioButton mobileRadio, obdRadio, kidsTrackerRadio, kidsWatchRadio, elderlyWatchRadio;
    private TextView addDeviceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_device);

        addDeviceText                       = findViewById(R.id.add_device);

        StatusBarTint.tintStatusBar(this,R.color.colorPrimaryDark);

        // The activity itself listens to both views, and onClick tells them apart by comparing
        // view references.
        addDeviceText.setOnClickListener(this);
        snackbarLayout                      = findViewById(R.id.snackbar_layout3);

        nextButton                          = findViewById(R.id.nextbtn);

        mobileRadio                         = findViewById(R.id.radioMobile);
        obdRadio                            = findViewById(R.id.radioOBD);
        kidsTrackerRadio                    = findViewById(R.id.radioKidsTracker);
        kidsWatchRadio                      = findViewById(R.id.radioKidsWatch);
        elderlyWatchRadio                   = findViewById(R.id.radioElderlyWatch);

        nextButton.setOnClickListener(this);

    }
    @Override
    public void onClick(View v) {


        // The radios are tested in a fixed order and only the first checked one is acted on; if
        // none is checked, nothing is shown.
        if (v == nextButton) {

            if (mobileRadio.isChecked()){
                String subCategory = mobileRadio.getText().toString();

                // The mobile and OBD choices use a generic message, while the other three put the
                // radio's label into the text.
                Snackbar snack = Snackbar.make(snackbarLayout, "Sorry, this feature is currently not supported.", Snackbar.LENGTH_SHORT);
                View snackBarView = snack.getView();
                snackBarView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red_dark));
                // snackbar_text is the id of the Snackbar's own message view, looked up here so
                // its text can be recolored white.
                TextView snackText = snackBarView.findViewById(R.id.snackbar_text);
                snackText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                snack.show();

            } else if (obdRadio.isChecked()){
                String subCategory = obdRadio.getText().toString();

                Snackbar snack = Snackbar.make(snackbarLayout, "Sorry, this feature is currently not supported.", Snackbar.LENGTH_SHORT);
                View snackBarView = snack.getView();
                snackBarView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red_dark));
                TextView snackText = snackBarView.findViewById(R.id.snackbar_text);
                snackText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                snack.show();

            } else if (kidsTrackerRadio.isChecked()){

                String subCategory = kidsTrackerRadio.getText().toString();

                // The kids tracker message is shown for LENGTH_SHORT, while the two watch messages
                // use LENGTH_LONG.
                Snackbar snack = Snackbar.make(snackbarLayout, "Sorry, " + subCategory + " is not currently supported. We will add its support in our next release of HomeCircle" , Snackbar.LENGTH_SHORT);
                View snackBarView = snack.getView();
                snackBarView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red_dark));
                TextView snackText = snackBarView.findViewById(R.id.snackbar_text);
                snackText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                snack.show();


            } else if (kidsWatchRadio.isChecked()){

                String subCategory = kidsWatchRadio.getText().toString();

                Snackbar snack = Snackbar.make(snackbarLayout, "Sorry, " + subCategory + " is not currently supported. We will add its support in our next release of HomeCircle" , Snackbar.LENGTH_LONG);
                View snackBarView = snack.getView();
                snackBarView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red_dark));
                TextView snackText = snackBarView.findViewById(R.id.snackbar_text);
                snackText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                snack.show();


            } else if (elderlyWatchRadio.isChecked()){

                String subCategory = elderlyWatchRadio.getText().toString();

                Snackbar snack = Snackbar.make(snackbarLayout, "Sorry, " + subCategory + " is not currently supported. We will add its support in our next release of HomeCircle" , Snackbar.LENGTH_LONG);
                View snackBarView = snack.getView();
                snackBarView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red_dark));
                TextView snackText = snackBarView.findViewById(R.id.snackbar_text);
                snackText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                snack.show();

            }

        }


        // A separate if rather than else if: a tap lands on only one view, so at most one of the
        // two checks matches.
        if (v == addDeviceText)
            super.onBackPressed();
    }
}
