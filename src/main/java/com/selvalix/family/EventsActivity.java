package com.selvalix.family;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts EventsFragment, passing this intent's extras (e.g. "allDevices") as its arguments.
 */
public class EventsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);
        // Only on a fresh start; after recreation the restored fragment keeps its arguments. If
        // the intent has no extras, the fragment's arguments are null.
        if (savedInstanceState == null) {
            EventsFragment fragment = new EventsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.events_content, fragment)
                    .commit();
        }
    }
}
