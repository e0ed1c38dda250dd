/*
 * Checks the paths where the app ends itself, running under ExitRunner so each exit surfaces as a
 * SecurityException naming its status. expectExit runs an action, then idles the main looper so
 * work the action posted runs too. It fails unless one of the two exited with the expected status.
 */
package com.selvalix.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import okhttp3.ResponseBody;
import retrofit2.Response;

@RunWith(ExitRunner.class)
public class HomeExitTest extends ServerTest {

    private static void expectExit(int status, Runnable action) {
        try {
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
            // Reached only if neither the action nor the work it posted called exit.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("System.exit(" + status + ")", e.getMessage());
        }
    }

    @Test
    public void cancellingThePermissionRationaleEndsTheApp() throws Exception {
        signedIn("5550101");
        BaseActivity a = launch(BaseActivity.class, null);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(HomeScreensTest.PERMS[0], true);
        HomeScreensTest.answer(a, -1, -1, -1);
        expectExit(1, () -> ((android.support.v7.app.AlertDialog) HomeScreensTest.dialog("Permission Required"))
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
    }

    @Test
    public void locationStillOffAfterTheSettingsScreenEndsTheApp() throws Exception {
        signedIn("5550101");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BaseActivity a = launch(BaseActivity.class, null);
        // Code 5 is the request code HomeScreensTest sees for the location settings request;
        // result code 0 is RESULT_CANCELED.
        shadowOf(a).callOnActivityResult(5, 0, null);
        assertNull(HomeScreensTest.dialog("Location Services Required"));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(a).callOnActivityResult(5, 0, null);
        expectExit(1, () -> ((android.support.v7.app.AlertDialog) HomeScreensTest.dialog("Location Services Required"))
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
    }

    @Test
    public void errorAnswerRestartsTheAppAndFailedConnectionSaysSo() {
        ServiceCallback<Object> callback = new ServiceCallback<Object>(app) {
            @Override
            protected void onSuccess(Response<Object> response) {
                fail("not a success");
            }
        };
        callback.onFailure(null, new java.io.IOException("refused"));
        assertEquals(app.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        expectExit(0, () -> callback.onResponse(null, Response.error(401, ResponseBody.create(null, ""))));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
