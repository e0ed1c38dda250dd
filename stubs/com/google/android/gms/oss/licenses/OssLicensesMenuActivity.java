// Stand-in for Google Play services OssLicensesMenuActivity: a plain screen under the title set with setActivityTitle.
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class OssLicensesMenuActivity extends AppCompatActivity {

    private static String activityTitle = "Open source licenses";

    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(activityTitle);
        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        // Only fixed text here, where Play services lists each library and opens its licence when
        // tapped.
        text.setText("The open-source libraries this app uses are listed with their licences by their makers.");
        setContentView(text);
    }
}
