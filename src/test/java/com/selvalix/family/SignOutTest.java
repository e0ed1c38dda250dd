package com.selvalix.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ExitRunner.class)
public class SignOutTest extends ServerTest {

    @Test
    public void signOutClearsTheAccountAndExits() throws Exception {
        signedIn("5550001");
        try {
            new LogoutTask(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get()).execute();
            waitFor(() -> false);
            fail();
        } catch (SecurityException e) {
            assertEquals("System.exit(0)", e.getMessage());
        }
        assertNull(prefs().getString("uphoneNum", null));
    }
}
