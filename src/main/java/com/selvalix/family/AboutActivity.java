/*
 * Builds the About screen from values stored in the "loginPrefs" shared preferences, falling back
 * to built-in defaults when a key is missing. onCreate reads those values, forces light mode, and
 * passes them, together with a version line, license text and custom items, to the AboutPage
 * builder, whose view becomes the content. Each create*Item helper returns an Element whose tap
 * opens a web link, the license dialog or the open-source licenses screen. prefs is kept in a
 * field because two tap handlers read it again when tapped.
 */
package com.selvalix.family;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.util.Calendar;

import mehdi.sakout.aboutpage.Element;

public class AboutActivity extends android.support.v7.app.AppCompatActivity {

    private final String TAG = AboutActivity.class.getSimpleName();
    /**
     * Set in onCreate; the tap handlers read it later, so they depend on onCreate having run
     * first.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences(
                "loginPrefs", Context.MODE_PRIVATE);

        // Each value falls back to its default only when the key is absent from the preferences.
        String website = prefs.getString("website","https://www.homecircle.example");
        String email = prefs.getString("email","support@homecircle.example");
        String pspack = prefs.getString("pspack", "com.selvalix.family");
        String facebook = prefs.getString("facebook", "homecircleapp");
        String advertise_with_us = prefs.getString("advertise_with_us", "https://www.homecircle.example");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // 0 selects the forced-light branch of setNightMode.
        setNightMode(0);

        Element versionElement = new Element();
        try {
            // The title joins the installed versionName with a fixed build suffix; if the package
            // lookup fails, the element keeps no title but is still added below.
            versionElement.setTitle("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " (release-9b23f64-6)");
        } catch (PackageManager.NameNotFoundException nne) {
            timber.log.Timber.i(TAG + "> NameNotFoundException versionElement.setTitle : " + nne);
        }

        String eula = "";

        // NA is what getEulaAcceptedOn returns when no acceptance was stored, and in that case the
        // description gets no license text. Otherwise the stored value is inserted as it is,
        // followed directly by the about_license string.
        if (!getEulaAcceptedOn(this).equals("NA")) {
            eula = "\n\nYou accepted the end user license agreement on " + getEulaAcceptedOn(this) + getString(R.string.about_license) + "\n";
        }

        View aboutPage = new mehdi.sakout.aboutpage.AboutPage(this)
                .isRTL(false)
                .setDescription(getString(R.string.about_description) + eula )
                .setImage(R.drawable.f360_logo_transparent_small)
                .addItem(versionElement)
                .addEmail(email)
                .addWebsite(website)
                .addFacebook(facebook,"Follow us on facebook")
                .addPlayStore(pspack)
                .addItem(createAdvertiseItem())
                .addItem(createTermsOfUseItem())
                .addItem(createPrivacyPolicyItem())
                .addItem(createCopyrightItem())
                .create();

        setContentView(aboutPage);
    }

    // nightMode: 0 forces light, 1 forces dark, 3 follows the system
    private void setNightMode(int nightMode) {

        // Masks out only the night bits of uiMode, so the comparisons below ignore the other mode
        // flags.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Example: nightMode 0 on a device in dark mode sets MODE_NIGHT_NO, while on a device
        // already in light mode nothing is called. Values other than 0, 1 and 3 change nothing,
        // and 3 is applied without checking the current mode.
        if (nightMode == 0 && currentNightMode != Configuration.UI_MODE_NIGHT_NO)
        {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        }
        else if (nightMode == 1 && currentNightMode != Configuration.UI_MODE_NIGHT_YES)
        {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        }
        else if (nightMode == 3){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is handled here, and it behaves like Back; any other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Reads the same loginPrefs file as prefs, returning NA when the acceptance key is missing.
     */
    private String getEulaAcceptedOn(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("loginPrefs", MODE_PRIVATE);
        return sharedPrefs.getString("EULAAcceptedOn", "NA");
    }




    private Element createTermsOfUseItem() {
        Element termsOfUseElement = new Element();

        termsOfUseElement.setTitle(getString(R.string.terms_of_use));
        termsOfUseElement.setIconDrawable(R.drawable.ic_assignment_black_24dp);
        termsOfUseElement.setIconTint(R.color.colorPrimaryAccent);
        termsOfUseElement.setIconNightTint(R.color.colorPrimaryAccent);
        termsOfUseElement.setGravity(Gravity.START);
        // Each tap builds a new EulaDialog and calls showEula(true) on it.
        termsOfUseElement.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                EulaDialog eula = new EulaDialog(AboutActivity.this);
                eula.showEula(true);

            }
        });

        return termsOfUseElement;
    }
    private Element createPrivacyPolicyItem() {
        Element privacyPolicy = new Element();

        privacyPolicy.setTitle(getString(R.string.privacy_policy));
        privacyPolicy.setIconDrawable(R.drawable.ic_visibility_black_24dp);
        privacyPolicy.setIconTint(R.color.colorPrimaryAccent);
        privacyPolicy.setIconNightTint(R.color.colorPrimaryAccent);
        privacyPolicy.setGravity(Gravity.START);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The URL is read at tap time, not when the page is built, so a preference changed
                // in the meantime is used; the default applies when the key is missing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getString("privacy_policy_url", "https://www.homecircle.example"))));

            }
        });

        return privacyPolicy;
    }

    private Element createAdvertiseItem() {
        Element advertiseElement = new Element();

        advertiseElement.setTitle(getString(R.string.advertise_with_us));
        advertiseElement.setIconDrawable(R.drawable.ic_volume_up_black_24dp);
        advertiseElement.setIconTint(R.color.colorPrimaryAccent);
        advertiseElement.setIconNightTint(R.color.colorPrimaryAccent);
        advertiseElement.setGravity(Gravity.START);
        advertiseElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads advertise_with_us again at tap time rather than using the value read in
                // onCreate.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getString("advertise_with_us", "https://www.homecircle.example"))));
            }
        });

        return advertiseElement;
    }

    private Element createCopyrightItem() {

        Element copyRightsElement = new Element();

        // The year comes from the device clock at the moment the page is built and fills the
        // format placeholder in copy_right.
        copyRightsElement.setTitle(String.format(getString(R.string.copy_right),
                Calendar.getInstance()
                        .get(Calendar.YEAR)));

        copyRightsElement.setIconDrawable(R.drawable.ic_copyright_black_24dp);
        copyRightsElement.setIconTint(R.color.colorPrimaryAccent);
        copyRightsElement.setIconNightTint(R.color.colorPrimaryAccent);
        copyRightsElement.setGravity(Gravity.START);
        // The tap sets the licenses screen's title first and only then starts it, so the new
        // screen can pick up that title.
        copyRightsElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set the toolbar title
                OssLicensesMenuActivity.setActivityTitle("OSS Licenses");

                // Start the menu activity
                Intent intent = new Intent(AboutActivity.this, OssLicensesMenuActivity.class);
                startActivity(intent);
            }
        });

        return copyRightsElement;

    }


}
