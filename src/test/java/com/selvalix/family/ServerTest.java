/*
 * Before each test, starts a FamilyServer on a free port and installs a JVM-wide ProxySelector.
 * After each test, stops the server. Tests seed the app's login preferences with signedIn, talk to
 * the server directly through onboard and call, and open screens with launch. They then use
 * waitFor and nextActivity to pump the main looper while background work finishes. Every helper
 * that reads url or the listening port needs startServer to have run first, which JUnit's @Before
 * ensures.
 */
package com.selvalix.family;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import server.FamilyServer;

/**
 * Runs each test against a fresh server stand-in on a free port. The app's OTA address (a
 * resource) is sent to it as through a proxy; every other address comes from the OTA config.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected FamilyServer server;
    protected String url;
    protected Application app;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = new FamilyServer(0);
        server.start();
        url = "http://127.0.0.1:" + server.getListeningPort();
        // Requests match the OTA address by host and port only. URI.getPort gives -1 when no port
        // is written, so a request with an explicit :80 does not match an OTA URL written without
        // one, or the other way round.
        final URI ota = URI.create(app.getString(R.string.OTA_URL));
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getListeningPort()));
        // HttpURLConnection consults this JVM-wide selector for each connection. Each @Before
        // replaces it, and @After leaves it installed.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                boolean isOta = ota.getHost().equals(uri.getHost()) && ota.getPort() == uri.getPort();
                // Everything else, including the tests' own calls to url, goes direct.
                return Collections.singletonList(isOta ? proxy : Proxy.NO_PROXY);
            }

            // Left empty: each list holds one route, so there is nothing to fall back to and the
            // connection's IOException reaches the caller.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The same preferences file the app writes its cookie and config into, opened in private mode
     * (0).
     */
    protected SharedPreferences prefs() {
        return app.getSharedPreferences("loginPrefs", 0);
    }

    /** Creates the account on the server and stores what the app keeps after sign-up. */
    protected void signedIn(String phone) throws IOException {
        // Password and id are the phone too, matching the phone:phone credentials that call()
        // sends. apply() makes the values readable at once even though the disk write happens
        // later.
        onboard(phone, "User " + phone);
        prefs().edit().putString("uphoneNum", phone).putString("upassword", phone).putString("uname", "User " + phone)
                .putString("id", phone).putString("url", url).putString("ssl", "http://").putString("ip", "127.0.0.1")
                .putString("port", String.valueOf(server.getListeningPort())).apply();
    }

    /**
     * Sends the phone as both email and password and returns the HTTP status. The values go into
     * the JSON unescaped, so they must hold no quotes or backslashes.
     */
    protected int onboard(String phone, String name) throws IOException {
        return call("POST", "/api/onboard", null, "{\"email\":\"" + phone + "\",\"password\":\"" + phone
                + "\",\"name\":\"" + name + "\",\"phone\":\"" + phone + "\"}");
    }

    /** One call to the server as the given user (HTTP Basic phone:phone), or with no user. */
    protected int call(String method, String path, String phone, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url + path).openConnection();
        conn.setRequestMethod(method);
        if (phone != null) {
            // For phone 5550001 the header carries the Base64 of 5550001:5550001.
            conn.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                    .encodeToString((phone + ":" + phone).getBytes(StandardCharsets.UTF_8)));
        }
        if (json != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode returns 4xx and 5xx codes instead of throwing, which lets tests assert
        // on 401.
        return conn.getResponseCode();
    }

    /** Runs the main looper and lets background work go on until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds. The condition is checked before any idling, so one that
        // already holds returns without running the looper; an exception from the condition
        // propagates.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Runs tasks posted to the main thread, such as results handed back from background
            // work, which Robolectric's paused main looper would otherwise hold.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the next started activity and returns its intent. */
    protected Intent nextActivity() throws Exception {
        // A one-slot array, because the lambda can only write through an effectively final
        // reference.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call yields a later
        // activity and no intent is seen twice.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
