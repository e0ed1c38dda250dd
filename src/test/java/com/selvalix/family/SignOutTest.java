/*
 * Checks sign-out in two cases. With the server reachable, it clears the stored account, ends the
 * server session and exits. With the server stopped, it shows a toast and keeps the account.
 */
package com.selvalix.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(ExitRunner.class)
public class SignOutTest extends ServerTest {

    @Test
    public void signOutClearsTheAccountAndExits() throws Exception {
        signedIn("5550001");
        // Asking for the output stream turns the default GET into POST. A reply without Set-Cookie
        // fails the test here with a NullPointerException.
        HttpURLConnection login = (HttpURLConnection) new URL(url + "/api/session").openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write("email=5550001&password=5550001".getBytes(StandardCharsets.UTF_8));
        // Only the name=value part before the first semicolon is sent back as a cookie.
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        // The session works before sign-out, so the 401 at the end shows the server dropped it.
        assertEquals(200, devices(cookie));
        try {
            new LogoutTask(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get()).execute();
            // This wait never returns normally. It ends with the exception caught below, raised by
            // the exit, or with a timed-out AssertionError that the catch lets through.
            waitFor(() -> false);
            fail();
        } catch (SecurityException e) {
            assertEquals("System.exit(0)", e.getMessage());
        }
        assertNull(prefs().getString("uphoneNum", null));
        assertEquals(401, devices(cookie));
    }

    @Test
    public void signOutWithoutTheServerKeepsTheAccount() throws Exception {
        signedIn("5550001");
        // With the server stopped, the sign-out request cannot connect.
        server.stop();
        new LogoutTask(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get()).execute();
        // Any toast ends the wait; its text is not checked.
        waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        assertEquals("5550001", prefs().getString("uphoneNum", null));
    }

    /**
     * Sends the cookie only, with no Basic credentials, so the status reflects that one session.
     */
    private int devices(String cookie) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url + "/api/devices").openConnection();
        conn.setRequestProperty("Cookie", cookie);
        return conn.getResponseCode();
    }
}
