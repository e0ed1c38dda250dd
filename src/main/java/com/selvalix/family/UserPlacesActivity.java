/*
 * Shows the user's saved place names in a list and lets the user add a place or go back. The list
 * is backed by GeofenceTask.geofenceNameArray. The add button opens AddLocationActivity centred on
 * MapFragment.cameraPosition, and the header acts as a back button.
 */
package com.selvalix.family;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Hashtable;

public class UserPlacesActivity extends android.support.v7.app.AppCompatActivity implements
        View.OnClickListener {

    private String phoneNum = "";
    private View addPlaceButton;
    private TextView headerView;
    private String baseUrl = "";
    public static Hashtable<String, String> placeMap = new Hashtable<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_places);
        addPlaceButton = findViewById(R.id.btnAddNewPlace);
        ListView lv;
        lv = (ListView) findViewById(R.id.listView);
        StatusBarTint.tintStatusBar(this, R.color.colorPrimaryDark);
        headerView = (TextView) findViewById(R.id.seedetailheader);
        headerView.setOnClickListener(this);
        addPlaceButton.setOnClickListener(this);
        try {
            SharedPreferences settings = getSharedPreferences("loginPrefs", MODE_PRIVATE);
            phoneNum = settings.getString("uphoneNum", null);
            baseUrl = settings.getString("url", null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The adapter shows each element's toString in the text1 view of the stock one-line
        // layout.
        lv.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1,android.R.id.text1,GeofenceTask.geofenceNameArray));
    }

    @Override
    public void onClick(View view) {
        if(view == addPlaceButton){
            Intent addLocation = new Intent(this, AddLocationActivity.class);
            // MapFragment.cameraPosition is static and must already be set, or reading target
            // throws NullPointerException.
            addLocation.putExtra("currentLatLng", MapFragment.cameraPosition.target);
            addLocation.putExtra("currentZoom", MapFragment.cameraPosition.zoom);
            startActivity(addLocation);
        }
        if(view == headerView){
            // Tapping the header behaves like pressing the back key.
            super.onBackPressed();
        }
    }
}
