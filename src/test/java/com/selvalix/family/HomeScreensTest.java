/*
 * Exercises the home screens and the application's login queue against the test server. home
 * prepares the shared starting state: signed in, permissions granted, GPS on and BaseActivity
 * launched. find and dialog locate views and showing dialogs by contained text, answer feeds a
 * permission result back as the platform would, and menu idles first so the toolbar menu is built.
 * The Waiter tests call MainApplication.runWhenReady directly to check that queued callers share
 * one login and that failures reach every caller.
 */
package com.selvalix.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public class HomeScreensTest extends ServerTest {
    /**
     * The permissions BaseActivity requests, in request order; answer sends these names with its
     * results, and HomeExitTest uses both.
     */
    static final String[] PERMS = {"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.READ_CONTACTS"};

    private void gps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Signed in, every permission granted, GPS on: BaseActivity shows the map; the started shortcut is dropped. */
    private BaseActivity home() throws Exception {
        signedIn("5550101");
        shadowOf(app).grantPermissions(PERMS);
        gps(true);
        BaseActivity a = launch(BaseActivity.class, null);
        // With everything in place, launching also starts ShortcutActivity. Taking that intent
        // here leaves the started-activity queue empty for the test's own checks.
        assertEquals(ShortcutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        return a;
    }

    static TextView find(View v, String text) {
        // Depth-first: a view is checked before its children, so the first match in tree order is
        // returned. contains means part of the text is enough.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static Dialog dialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count, so a dismissed dialog with the same text is
            // skipped.
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return d;
        }
        return null;
    }

    /** The options menu as the toolbar shows it (MapFragment's items). */
    private static android.view.Menu menu(BaseActivity a) {
        // Idling lets pending work such as menu inflation finish before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((android.support.v7.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** Answers the activity's pending permission request (code 102) as the platform does. */
    static void answer(Activity a, int... results) {
        // Delivered through the activity's internal result dispatch, using the target string the
        // platform uses for permission requests. In the results, 0 means granted and -1 denied.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", 102, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    private boolean muted() {
        // The flag is read from the shared preferences under muteFlag, and is false when unset.
        return prefs().getBoolean("muteFlag", false);
    }

    @Test
    public void baseActivityAsksForMissingPermissionsAndShowsTheMapOnceGranted() throws Exception {
        signedIn("5550101");
        gps(true);
        BaseActivity a = launch(BaseActivity.class, null);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        assertEquals(Arrays.asList(PERMS), Arrays.asList(request.requestedPermissions));
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.content_layout));

        shadowOf(app).grantPermissions(PERMS);
        answer(a, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof MapFragment);
        Intent shortcut = shadowOf(app).getNextStartedActivity();
        assertEquals(ShortcutActivity.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(shortcut.getBooleanExtra("shortcutAction", false));
    }

    @Test
    public void deniedPermissionExplainsAndAsksAgainOnlyWhenTheRationaleIsDue() throws Exception {
        signedIn("5550101");
        BaseActivity a = launch(BaseActivity.class, null);
        answer(a, 0, -1, 0);
        assertNull(dialog("Permission Required"));

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[1], true);
        // The other two are granted so the renewed request is expected to name only the
        // still-denied permission.
        shadowOf(app).grantPermissions(PERMS[0], PERMS[2]);
        answer(a, 0, -1, 0);
        ((android.support.v7.app.AlertDialog) dialog("Permission Required")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest again = shadowOf(a).getLastRequestedPermission();
        assertEquals(102, again.requestCode);
        assertEquals(Arrays.asList(PERMS[1]), Arrays.asList(again.requestedPermissions));
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.content_layout));
    }

    @Test
    public void homeActivityAsksForItsPermissionsOrShowsTheMap() throws Exception {
        signedIn("5550101");
        gps(true);
        HomeActivity asking = launch(HomeActivity.class, null);
        assertEquals(102, shadowOf(asking).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(asking).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.WRITE_EXTERNAL_STORAGE"));
        assertNull(asking.getSupportFragmentManager().findFragmentById(R.id.content_layout));

        shadowOf(app).grantPermissions(PERMS);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        answer(asking, 0, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(asking.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof MapFragment);
        assertEquals(ShortcutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        HomeActivity a = launch(HomeActivity.class, null);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof MapFragment);
        assertEquals(ShortcutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerLinksOpenFaqShopInviteAndAbout() throws Exception {
        prefs().edit().putString("faq", "https://faq.example/").putString("shop", "https://shop.example/").apply();
        BaseActivity a = home();
        NavigationView nav = a.findViewById(R.id.nav_view);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        nav.getMenu().performIdentifierAction(R.id.nav_faq, 0);
        Intent faq = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://faq.example/", faq.getDataString());
        nav.getMenu().performIdentifierAction(R.id.nav_shop, 0);
        assertEquals("https://shop.example/", shadowOf(app).getNextStartedActivity().getDataString());

        nav.getMenu().performIdentifierAction(R.id.nav_invite, 0);
        Intent invite = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.selvalix.family"));

        nav.getMenu().performIdentifierAction(R.id.nav_about, 0);
        assertEquals("restart", shadowOf(app).getNextStartedActivity().getStringExtra("action"));
        assertEquals(AboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Advances the main looper's clock a second so the drawer's delayed close work can run;
        // the next two lines finish the animation and run what it posted.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        drawer.computeScroll(); // one frame: the close animation has run its course
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void aboutPageItemsOpenTheirIntents() throws Exception {
        prefs().edit().putString("email", "help@family.example").putString("website", "https://family.example")
                .putString("facebook", "familypage").putString("pspack", "com.family.app")
                .putString("privacy_policy_url", "https://family.example/privacy").apply();
        AboutActivity a = launch(AboutActivity.class, null);
        View page = a.getWindow().getDecorView();
        String[][] rows = {
                {"Contact us", Intent.ACTION_SENDTO, "mailto:help@family.example"},
                {"Visit our website", Intent.ACTION_VIEW, "https://family.example"},
                {"Follow us on facebook", Intent.ACTION_VIEW, "https://www.facebook.com/familypage"},
                {"Play Store", Intent.ACTION_VIEW, "market://details?id=com.family.app"},
                {app.getString(R.string.privacy_policy), Intent.ACTION_VIEW, "https://family.example/privacy"},
                {app.getString(R.string.advertise_with_us), Intent.ACTION_VIEW, "https://www.homecircle.example"}};
        for (String[] row : rows) {
            ((View) find(page, row[0]).getParent()).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            // The row text is the assertion message, so a failure names the row.
            assertEquals(row[0], row[1], opened.getAction());
            assertEquals(row[0], row[2], opened.getDataString());
        }
        ((View) find(page, "Open source licences").getParent()).performClick();
        // The licences row opens the Play services licence list activity, checked by class name
        // only.
        assertEquals(com.google.android.gms.oss.licenses.OssLicensesMenuActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ((View) find(page, app.getString(R.string.terms_of_use)).getParent()).performClick();
        assertNotNull(dialog("End user license agreement"));
    }

    @Test
    public void muteAndUnmuteFromTheMenu() throws Exception {
        BaseActivity a = home();
        menu(a).performIdentifierAction(R.id.top_notifications_mute_shortcut, 0);
        ((android.app.AlertDialog) dialog("Mute Alerts")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(muted());
        menu(a).performIdentifierAction(R.id.top_notifications_mute_shortcut, 0);
        assertFalse(muted());
        assertNotNull(dialog("All Family360 alerts are unmuted now."));
    }

    @Test
    public void notificationActionsMuteAndUnmute() {
        app.sendBroadcast(new Intent("MUTE").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(muted());
        app.sendBroadcast(new Intent("DISMISS").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(muted());
        app.sendBroadcast(new Intent("UNMUTE").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(muted());
    }

    @Test
    public void batteryWhitelistItemAsksAndHidesOnceWhitelisted() throws Exception {
        BaseActivity a = home();
        assertTrue(menu(a).findItem(R.id.whitelist).isVisible());
        menu(a).performIdentifierAction(R.id.whitelist, 0);
        // peek leaves the intent queued and returns the exact intent that receiveResult below is
        // given.
        Intent ask = shadowOf(app).peekNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        assertEquals("package:com.selvalix.family", ask.getDataString());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
        assertFalse(menu(a).findItem(R.id.whitelist).isVisible());
    }

    @Test
    public void locationSettingsAreOpenedOnlyWhenGpsIsOff() throws Exception {
        BaseActivity on = home();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(on).getLastIntentSenderRequest());

        gps(false);
        BaseActivity off = launch(BaseActivity.class, null);
        waitFor(() -> shadowOf(off).getLastIntentSenderRequest() != null);
        assertEquals(5, shadowOf(off).getLastIntentSenderRequest().requestCode);
        List<String> started = new ArrayList<>();
        // Drains every started intent, so the settings one is found whatever was started before
        // it.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(i.getAction());
        assertTrue(started.contains(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /** Waits until the AsyncTasks queued before this call have posted their results, and runs them. */
    private static void drainAsyncTasks() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // The serial executor runs tasks one after another, so this marker runs only after the
        // background work of every task queued earlier.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        // The tasks have posted their results to the main looper; idling runs them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateIsPromptedOnlyForAnotherVersion() throws Exception {
        prefs().edit().putString("LatestVersion", "1.0").apply();
        home();
        drainAsyncTasks();
        assertNull(dialog("Family360 Update Available"));

        prefs().edit().putString("LatestVersion", "1.1").apply();
        launch(BaseActivity.class, null);
        waitFor(() -> dialog("Family360 Update Available") != null);
        assertNotNull(dialog("Update 1.1 is available"));
    }

    /** Counts each callback's answers; handleError answers `handled`. */
    static class Waiter implements MainApplication.SessionCallback {
        /**
         * Counts calls to onReady and handleError; service keeps the WebService from the last
         * onReady.
         */
        int ready, errors;
        WebService service;
        final boolean handled;

        Waiter(boolean handled) {
            this.handled = handled;
        }

        @Override
        public void onReady(OkHttpClient client, Retrofit retrofit, WebService service) {
            ready++;
            this.service = service;
        }

        @Override
        public boolean handleError() {
            errors++;
            return handled;
        }
    }

    @Test
    public void callersQueueForOneLoginAndAllAreCalled() throws Exception {
        // the login takes the password that sign-up stored, here not the phone
        call("POST", "/api/onboard", null, "{\"email\":\"5550101\",\"password\":\"secret\",\"name\":\"Ann\",\"phone\":\"5550101\"}");
        prefs().edit().putString("uphoneNum", "5550101").putString("upassword", "secret").putString("url", url).apply();
        MainApplication application = (MainApplication) app;
        Waiter first = new Waiter(true), second = new Waiter(true), later = new Waiter(true);
        application.runWhenReady(first);
        application.runWhenReady(second);
        waitFor(() -> first.ready == 1 && second.ready == 1);
        assertNotNull(application.getCurrentUser());
        application.runWhenReady(later);
        // Checked right after the call with no wait: once logged in, runWhenReady answers at once.
        assertEquals(1, later.ready);
        assertTrue(first.service == second.service && second.service == later.service);
        assertEquals(0, first.errors + second.errors + later.errors);
    }

    @Test
    public void failedLoginTellsEveryCallerAndClearsTheQueue() throws Exception {
        prefs().edit().putString("uphoneNum", "5550999").putString("url", url).apply();
        MainApplication application = (MainApplication) app;
        Waiter first = new Waiter(true), second = new Waiter(true);
        application.runWhenReady(first);
        application.runWhenReady(second);
        waitFor(() -> first.errors == 1 && second.errors == 1);
        application.runWhenReady(first);
        waitFor(() -> first.errors == 2);
        assertEquals(1, second.errors);
        assertEquals(0, first.ready + second.ready);
    }

    @Test
    public void badBaseUrlOrNoConnectionIsReportedToCallerAndUser() throws Exception {
        MainApplication application = (MainApplication) app;
        for (String bad : new String[]{url + "/api", "no url"}) {
            prefs().edit().putString("uphoneNum", "5550101").putString("url", bad).apply();
            Waiter waiter = new Waiter(true);
            application.runWhenReady(waiter);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(bad, 1, waiter.errors);
            assertTrue(ShadowToast.getTextOfLatestToast().contains(bad));
        }
        // The toast is reset so the last wait can only pass on a toast shown by the unhandled
        // failure.
        ShadowToast.reset();
        server.stop();
        prefs().edit().putString("url", url).apply();
        Waiter unhandled = new Waiter(false);
        application.runWhenReady(unhandled);
        waitFor(() -> unhandled.errors == 1);
        waitFor(() -> app.getString(R.string.error_connection).equals(ShadowToast.getTextOfLatestToast()));
    }
}
