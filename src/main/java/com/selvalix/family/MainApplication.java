/*
 * Holds the app-wide network session and starts it once, on demand. Callers pass a SessionCallback
 * to runWhenReady. If no WebService exists yet, the callback is queued, and the first queued
 * callback triggers initSession. initSession builds an OkHttp client with an in-memory cookie
 * store and a Retrofit WebService, then calls addSession with the stored phone number and
 * password. On success it keeps the service and the returned User and runs every queued onReady.
 * On a bad URL or a failed call, each queued handleError runs instead. The queue is then emptied,
 * so the next runWhenReady tries again. onCreate also sets up Crashlytics, an HTTP keep-alive
 * duration and, on API 26+, a notification channel.
 */
package com.selvalix.family;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.selvalix.family.model.User;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.fabric.sdk.android.Fabric;
import com.crashlytics.android.Crashlytics;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

//MultiDex main application

public class MainApplication extends MultiDexApplication {

    /**
     * onReady gets the shared client, Retrofit and service. handleError returns whether the
     * callback dealt with the failure itself.
     */
    public interface SessionCallback
    {
        void onReady(OkHttpClient client, Retrofit retrofit, WebService service);
        boolean handleError();
    }

    private static MainApplication instance;
    private User currentUser;
    private Retrofit retrofit;
    private OkHttpClient httpClient;
    private WebService webService;
    /**
     * Callers waiting for the session. Its size tells runWhenReady whether a start is already
     * under way.
     */
    private final List<SessionCallback> pendingCallbacks = new LinkedList<>();
    private SharedPreferences prefs;

    private String baseUrl;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        instance = this;

        try {
            prefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            // initSession later replaces this with the "url" preference before Retrofit uses it.
            baseUrl = prefs.getString("ssl", null) + prefs.getString("ip", null) + ":"
                    + prefs.getString("port", null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Fabric.with(this, new Crashlytics());

        // 30 * 60 * 1000 = 1,800,000 ms, so kept-alive connections are allowed 30 minutes.
        System.setProperty("http.keepAliveDuration", String.valueOf(30 * 60 * 1000));
        timber.log.Timber.d("MyTag using timber");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // The id of the channel.
        String id = "default";
        // The user-visible name of the channel.
        CharSequence name = getString(R.string.channel_default);
        // The importance of the channel.
        int importance = NotificationManager.IMPORTANCE_MIN;
        // Uses minimum importance and hides notifications on the lock screen. Re-creating a
        // channel with the same id leaves the existing one in place.
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        // Configure the notification channel.
        mChannel.setLightColor(Color.GREEN);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(mChannel);

    }

    public void runWhenReady(SessionCallback callback)
    {
        if (webService != null)
        {
            // Once the session exists, the callback runs right away on the caller's thread.
            callback.onReady(httpClient, retrofit, webService);
        }
        else
        {
            pendingCallbacks.add(callback);
            // For example, A is queued (size 1, so the start begins) and then B is queued (size 2,
            // so it only waits). Both get onReady when addSession succeeds.
            if (pendingCallbacks.size() == 1)
            {
                initSession();
            }
        }
    }

    public User getCurrentUser() {
        return currentUser;
    }

    private void initSession()
    {
        String password = null;
        String phoneNum = null;

        try {
            prefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            baseUrl = prefs.getString("url", getString(R.string.settings_url_default_value));
            phoneNum = prefs.getString("uphoneNum", null);
            // With no stored password, the phone number is sent as the password.
            password = prefs.getString("upassword", phoneNum);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Each new session gets a fresh cookie store accepting every cookie. Through
        // JavaNetCookieJar, cookies set by addSession go out on later requests made with
        // httpClient.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        // timeout of zero means no timeout
        httpClient = new OkHttpClient.Builder()
                .readTimeout(0L, TimeUnit.MILLISECONDS)
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .build();
        try {
            retrofit = new Retrofit.Builder()
                    .client(httpClient)
                    .baseUrl(baseUrl)
                    .addConverterFactory(retrofit2.converter.jackson.JacksonConverterFactory.create())
                    .build();
        } catch (IllegalArgumentException e) {
            Toast.makeText(MainApplication.this,
                    e.getMessage(),
                            	Toast.LENGTH_LONG).show();
            for (SessionCallback callback : pendingCallbacks) {
                callback.handleError();
            }
            pendingCallbacks.clear();
            return;
        }
        final WebService service = retrofit.create(WebService.class);

         service.addSession(phoneNum, password).enqueue(new ServiceCallback<User>(this) {
         @Override
         public void onSuccess(Response<User> response)
         {
             // webService is set only here, so later runWhenReady calls skip the queue.
             webService = service;
             currentUser = response.body();
             for (SessionCallback callback : pendingCallbacks)
             {
                 callback.onReady(httpClient, retrofit, service);
             }
             pendingCallbacks.clear();
         }

        @Override
        public void onFailure(Call<User> call, Throwable t) {
            boolean handled = false;
            for (SessionCallback callback : pendingCallbacks)
            {
                // Each result overwrites the last, so only the final callback's answer counts. If
                // A returns true and B returns false, handled is false. An empty queue also leaves
                // it false, and in both cases the default ServiceCallback failure handling runs.
                handled = callback.handleError();
            }
            pendingCallbacks.clear();
            if (!handled)
            {
                super.onFailure(call, t);
            }
        }

    });
  }
}
