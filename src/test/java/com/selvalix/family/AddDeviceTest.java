/*
 * Drives the add-device screens under Robolectric against the test server from ServerTest. Each
 * test types and submits the form, checks the snackbar, toast and dialog text, then reads the
 * account's device list over HTTP to prove what was or wasn't added. fill and snackbar both idle
 * the main looper so posted UI work has run before any assertion. confirm answers the app's
 * confirmation dialog and waits past any progress dialog for the reply.
 */
package com.selvalix.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(ExitRunner.class)
public class AddDeviceTest extends ServerTest {

    /**
     * Returns null when no snackbar view exists, which the tests use to assert that nothing was
     * shown.
     */
    private static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static void fill(Activity activity, String name, String code) {
        ((EditText) activity.findViewById(R.id.device_name)).setText(name);
        ((EditText) activity.findViewById(R.id.uniqeId)).setText(code);
        activity.findViewById(R.id.addbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends the phone as both Basic auth user name and password, and returns the raw JSON body of
     * the device list.
     */
    private String devices(String phone) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url + "/api/devices").openConnection();
        conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((phone + ":" + phone).getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Confirms the add dialog and returns the dialog the app answers with. */
    private static AlertDialog confirm(String question) throws Exception {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The request runs after the click, so this waits until a new dialog replaces the question
        // and skips any ProgressDialog shown meanwhile; otherwise the progress dialog would be
        // returned as the answer.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void obdRefusesEmptyNameAndInvalidCode() throws Exception {
        signedIn("5550001");
        Activity obd = launch(AddDeviceOBDActivity.class, null);
        fill(obd, "", "M4B76M4B6AM");
        assertEquals("Vehicle name can not be empty! Please provide any nickname for this vehicle.", snackbar(obd));
        // All three codes get the same invalid-code message; a fresh activity per code keeps one
        // attempt's snackbar from being read for the next.
        for (String code : new String[]{"", "NOT-A-CODE", "M4B76M4B6AM"}) {
            obd = launch(AddDeviceOBDActivity.class, null);
            fill(obd, "Van", code);
            assertEquals("Invalid Family360 device code. Please double check the code mentioned on the device label.",
                    snackbar(obd));
        }
        // No confirmation dialog ever opened, so no add request was made.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // split counts occurrences: a body mentioning uniqueId once splits into two pieces, giving
        // 1, so the account ends with a single device.
        assertEquals(1, devices("5550001").split("uniqueId").length - 1);
    }

    @Test
    public void mobileValidatesItsFields() throws Exception {
        Activity mobile = launch(AddDeviceMobileActivity.class, null);
        // A name made of just a space counts as empty, and so does a blank code below.
        fill(mobile, " ", "PHONE2");
        assertEquals("Device name can't be empty", ShadowToast.getTextOfLatestToast());
        fill(mobile, "Phone", " ");
        assertEquals("Error: Invalid device identifier", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        mobile.findViewById(R.id.add_device).performClick();
        assertTrue(mobile.isFinishing());
    }

    @Test
    public void mobileAddsTheDeviceToTheAccount() throws Exception {
        signedIn("5550001");
        AddDeviceMobileActivity mobile = launch(AddDeviceMobileActivity.class, null);
        fill(mobile, "Car", "CAR1");
        // Both the question and the reply quote the name with the code in brackets.
        AlertDialog answer = confirm("Do you want to add Car (CAR1)?");
        assertEquals("Device Car (CAR1) added successfully in your account.", shadowOf(answer).getMessage().toString());
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the success reply shows the device list fragment in content_layout2, and the
        // wait covers that asynchronous switch.
        waitFor(() -> mobile.getSupportFragmentManager().findFragmentById(R.id.content_layout2) instanceof DevicesFragment);
        String devices = devices("5550001");
        assertTrue(devices, devices.contains("\"uniqueId\":\"CAR1\"") && devices.contains("\"name\":\"Car\""));
    }

    @Test
    public void mobileConflictRestartsTheApp() throws Exception {
        signedIn("5550001");
        // Adding a code already onboarded as another user is a conflict. The app exits instead of
        // answering, and the exit reaches the test as a SecurityException naming System.exit(0).
        onboard("5550002", "Other");
        fill(launch(AddDeviceMobileActivity.class, null), "Phone", "5550002");
        try {
            confirm("Do you want to add Phone (5550002)?");
            // Reached only if confirm returned a reply dialog instead of the app exiting.
            fail();
        } catch (SecurityException e) {
            assertEquals("System.exit(0)", e.getMessage());
        }
        // the 400 is a server error to ServiceCallback: it schedules the launcher and exits
        AlarmManager alarms = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        // The restart is an alarm whose PendingIntent opens SplashScreenActivity.
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm()
                .operation).getSavedIntent().getComponent().getClassName());
        assertEquals(1, devices("5550001").split("uniqueId").length - 1);
    }

    @Test
    public void addDeviceChoicesEachSaySupportIsMissing() throws Exception {
        // Parallel arrays: choosing radios[i] must show a snackbar starting with says[i]. The
        // first two choices share a full message, and the last three are matched by prefix.
        int[] radios = {R.id.radioMobile, R.id.radioOBD, R.id.radioKidsTracker, R.id.radioKidsWatch, R.id.radioElderlyWatch};
        String[] says = {"Sorry, this feature is currently not supported.", "Sorry, this feature is currently not supported.",
                "Sorry, Kids tracker is not", "Sorry, Kids watch is not", "Sorry, Elderly watch is not"};
        for (int i = 0; i < radios.length; i++) {
            Activity choose = launch(AddDeviceActivity.class, null);
            choose.findViewById(R.id.nextbtn).performClick();
            assertNull(snackbar(choose));
            ((android.widget.RadioButton) choose.findViewById(radios[i])).setChecked(true);
            choose.findViewById(R.id.nextbtn).performClick();
            assertTrue(snackbar(choose), snackbar(choose).startsWith(says[i]));
            // No choice leads to another screen.
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        Activity choose = launch(AddDeviceActivity.class, null);
        // The same add_device button closes the chooser screen too.
        choose.findViewById(R.id.add_device).performClick();
        assertTrue(choose.isFinishing());
    }
}
