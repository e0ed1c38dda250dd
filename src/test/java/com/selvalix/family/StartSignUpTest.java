/*
 * Walks the sign-up path screen by screen against the test server: the launcher's config fetch and
 * auto-login, onboarding pages, phone entry with its EULA dialog, country code and field checks,
 * the one-time code, and account creation. Each test opens one screen directly and acts on its
 * views. It then reads the outcome from the next started activity, the login preferences, toasts,
 * field errors or server replies. Helpers at the end fill and submit the phone form and search
 * view trees.
 */
package com.selvalix.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class StartSignUpTest extends ServerTest {

    @Test
    public void launcherWithoutCredentialsStoresConfigAndOpensOnboarding() throws Exception {
        launch(SplashScreenActivity.class, null);
        assertEquals(OnBoardingActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("all", prefs().getString("tar", null));
        assertEquals("https://app-vendor.example/shop/", prefs().getString("shop", null));
        // The stored url is the test server's own address, so the app's later calls go straight to
        // it.
        assertEquals(url, prefs().getString("url", null));
    }

    @Test
    public void launcherWithCredentialsLogsIn() throws Exception {
        signedIn("5550101");
        // Dropping id shows that the login itself writes it back, not signedIn.
        prefs().edit().remove("id").apply();
        launch(SplashScreenActivity.class, null);
        assertEquals(BaseActivity.class.getName(), nextActivity().getComponent().getClassName());
        // A successful login leaves the session cookie in prefs as name=value.
        assertTrue(prefs().getString("cookie", "").startsWith("JSESSIONID="));
        assertEquals("5550101", prefs().getString("id", null));
    }

    @Test
    public void refusedLoginSaysWhyAndOpensOnboarding() throws Exception {
        // Credentials are stored, but no account was onboarded, so the server refuses them.
        prefs().edit().putString("uphoneNum", "5550102").putString("upassword", "5550102").apply();
        launch(SplashScreenActivity.class, null);
        assertEquals(OnBoardingActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login failed: 401"));
        // A refused login stores no cookie at all.
        assertNull(prefs().getString("cookie", null));
    }

    @Test
    public void otherConfigReplyTakesTheDefaults() throws Exception {
        // Fetches config from a path that does not give the config reply; the launch still goes on
        // to onboarding.
        new ConfigFetchTask(app, url + "/nothing", "LOGIN", "LOGIN").execute();
        assertEquals(OnBoardingActivity.class.getName(), nextActivity().getComponent().getClassName());
        // These are the app's fallback values, not anything from the reply, and tar stays unset.
        assertEquals("http://127.0.0.1:8082", prefs().getString("url", null));
        assertEquals("30", prefs().getString("interval", null));
        assertNull(prefs().getString("tar", null));
    }

    @Test
    public void onboardingPagesLeadToPhoneEntry() throws Exception {
        OnBoardingActivity activity = launch(OnBoardingActivity.class, null);
        ViewPager pager = activity.findViewById(R.id.pager_introduction);
        ViewGroup dots = activity.findViewById(R.id.viewPagerCountDots);
        // Three pages, with one dot per page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        assertEquals(activity.getString(R.string.ob_header1),
                ((TextView) pager.getChildAt(0).findViewById(R.id.onboard_header)).getText().toString());
        // dot() reads the drawable resource each dot image was made from. Moving to page 2 moves
        // the selected drawable from the first dot to the third.
        assertEquals(R.drawable.selected_item_dot, dot(dots, 0));
        pager.setCurrentItem(2);
        assertEquals(R.drawable.non_selected_item_dot, dot(dots, 0));
        assertEquals(R.drawable.selected_item_dot, dot(dots, 2));

        activity.findViewById(R.id.btn_get_started).performClick();
        assertEquals(EnterPhone.class.getName(), nextActivity().getComponent().getClassName());
        // Get started also finishes the onboarding activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void acceptedEulaAndValidEntryOpenOtp() throws Exception {
        EnterPhone activity = launch(EnterPhone.class, null);
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        // dialog buttons stand on the dialog's white, so their text is not the app buttons' white
        assertNotEquals(android.graphics.Color.WHITE, eula.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the dialog has closed and the acceptance is written
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(eula.isShowing());
        assertNotNull(prefs().getString("EULAAcceptedOn", null));

        // A ten-digit number with a name passes validation. With no country picked, +91 is put in
        // front.
        Intent next = enterPhone(activity, "Ann", "9876543210");
        assertEquals(EnterOtp.class.getName(), next.getComponent().getClassName());
        assertEquals("+919876543210", next.getStringExtra("phoneNum"));
        assertEquals("Ann", next.getStringExtra("userName"));
        assertTrue(activity.isFinishing());

        // A second launch after acceptance shows no new dialog: the latest dialog is still the
        // first one.
        launch(EnterPhone.class, null);
        assertEquals(eula, ShadowDialog.getLatestDialog());
    }

    @Test
    public void pickedCountryCodeIsSent() {
        EnterPhone activity = launch(EnterPhone.class, null);
        activity.findViewById(R.id.ccp).performClick();
        // Picking item 1 of the country list changes the prefix from the default +91 to +1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("+19876543210", enterPhone(activity, "Ann", "9876543210").getStringExtra("phoneNum"));
    }

    @Test
    public void declinedEulaClosesPhoneEntry() {
        EnterPhone activity = launch(EnterPhone.class, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Work posted by the decline must run before the activity reports finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(prefs().getAll().keySet().stream().anyMatch(k -> k.startsWith("appeula")));
    }

    @Test
    public void phoneAndNameRules() throws Exception {
        String badPhone = app.getString(R.string.invalid_phone);
        String badName = app.getString(R.string.invalid_name);
        // Columns are name, phone, expected phone error and expected name error; null means that
        // field must show no error. Rows cover a 9-digit number, an empty phone, a hyphen, 15
        // digits, a letter prefix, a name of only spaces, and both fields empty, which sets both
        // errors at once.
        String[][] refused = {
                {"Ann", "987654321", badPhone, null},
                {"Ann", "", badPhone, null},
                {"Ann", "98765-43210", badPhone, null},
                {"Ann", "123456789012345", badPhone, null},
                {"Ann", "tel 9876543210", badPhone, null},
                {"   ", "9876543210", null, badName},
                {"", "", badPhone, badName},
        };
        for (String[] input : refused) {
            // A fresh activity per row, so errors from the previous row cannot carry over.
            EnterPhone activity = launch(EnterPhone.class, null);
            // A null result means the refused entry started no activity. Each assertion is
            // labelled with the input that failed.
            assertNull(input[1], enterPhone(activity, input[0], input[1]));
            assertEquals(input[1], input[2], error(activity, R.id.phonetextbox));
            assertEquals(input[0], input[3], error(activity, R.id.nameTextbox));
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void rightOtpGoesOnAndWrongOtpIsRefused() throws Exception {
        // Cleared so that get(0) below reads the code sent in this test.
        ShadowLog.clear();
        Intent intent = new Intent(app, EnterOtp.class).putExtra("phoneNum", "+919876543210").putExtra("userName", "Ann");
        EnterOtp activity = launch(EnterOtp.class, intent);
        EditText pin = activity.findViewById(R.id.pinView);
        // The test treats an enabled pin field as the sign that the code went out; waitFor keeps
        // the looper running meanwhile.
        waitFor(pin::isEnabled);
        String sms = ShadowLog.getLogsForTag("PhoneAuthProvider").get(0).msg;
        assertTrue(sms.contains("+919876543210"));
        // The log message ends with the six-digit code.
        String code = sms.substring(sms.length() - 6);

        // Always a wrong code: if the real one is 000000 the test types 111111, otherwise 000000.
        pin.setText(code.equals("000000") ? "111111" : "000000");
        waitFor(() -> shows(activity.getWindow().getDecorView(), "You have entered wrong OTP, please try again."));
        // A wrong code starts nothing and keeps the screen open.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Typing the right six digits is enough; no button is pressed.
        pin.setText(code);
        Intent next = nextActivity();
        assertEquals(OTPSuccess.class.getName(), next.getComponent().getClassName());
        assertEquals("+919876543210", next.getStringExtra("phoneNum"));
        assertEquals("Ann", next.getStringExtra("userName"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newAccountIsCreatedAndLoggedIn() throws Exception {
        // The leading + is dropped: phone, password and id are all stored as 15550103.
        Intent intent = new Intent(app, OTPSuccess.class).putExtra("phoneNum", "+15550103").putExtra("userName", "Ann");
        launch(OTPSuccess.class, intent);
        assertEquals(BaseActivity.class.getName(), nextActivity().getComponent().getClassName());
        // Basic 15550103:15550103 succeeding shows the account was created with the phone as its
        // password.
        assertEquals(200, call("GET", "/api/devices", "15550103", null));
        assertEquals("15550103", prefs().getString("uphoneNum", null));
        assertEquals("15550103", prefs().getString("upassword", null));
        assertEquals("Ann", prefs().getString("uname", null));
        assertEquals("15550103", prefs().getString("id", null));
        assertTrue(prefs().getString("cookie", "").startsWith("JSESSIONID="));
        assertEquals(url, prefs().getString("url", null));
    }

    @Test
    public void existingAccountStillLogsIn() throws Exception {
        // With the account already created, the screen must still reach BaseActivity and get a
        // session.
        onboard("15550104", "Ann");
        Intent intent = new Intent(app, OTPSuccess.class).putExtra("phoneNum", "+15550104").putExtra("userName", "Ann");
        launch(OTPSuccess.class, intent);
        assertEquals(BaseActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("15550104", prefs().getString("id", null));
        assertTrue(prefs().getString("cookie", "").startsWith("JSESSIONID="));
    }

    /**
     * Returns the intent the send button started, or null when validation refused the entry.
     */
    private Intent enterPhone(Activity activity, String name, String phone) {
        ((EditText) activity.findViewById(R.id.nameTextbox)).setText(name);
        ((EditText) activity.findViewById(R.id.phonetextbox)).setText(phone);
        activity.findViewById(R.id.btn_send_otp).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Returns null when the field shows no error.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static int dot(ViewGroup dots, int i) {
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Exact text match on any TextView, shown or not, searched depth-first.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
