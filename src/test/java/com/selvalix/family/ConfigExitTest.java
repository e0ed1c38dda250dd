/*
 * Runs a configuration fetch for the control value under ExitRunner and expects it to end in
 * System.exit(0). It then checks what the fetch left behind: a pending alarm that will start
 * ShortcutActivity with the shortcut flag set, and the stored tracking target "tar" set to "all".
 */
package com.selvalix.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(ExitRunner.class)
public class ConfigExitTest extends ServerTest {

    @Test
    public void controlConfigSchedulesTrackingStartAndExits() throws Exception {
        try {
            new ConfigFetchTask(app, app.getString(R.string.OTA_URL), "CTL", "CTL").execute();
            // The condition is never true, so only the intercepted exit, surfacing as a
            // SecurityException, can end this wait. fail() catches the case where the task
            // finished without exiting.
            waitFor(() -> false);
            fail();
        } catch (SecurityException e) {
            assertEquals("System.exit(0)", e.getMessage());
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        Intent scheduled = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ShortcutActivity.class.getName(), scheduled.getComponent().getClassName());
        assertTrue(scheduled.getBooleanExtra("shortcutAction", false));
        assertEquals("all", prefs().getString("tar", null));
    }
}
