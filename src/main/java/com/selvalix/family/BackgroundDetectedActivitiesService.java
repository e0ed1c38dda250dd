/*
 * Keeps activity recognition running in the background. onCreate builds a PendingIntent aimed at
 * DetectedActivitiesIntentService and registers it for updates every 15 seconds, and onDestroy
 * unregisters that same PendingIntent. Binding returns an empty LocalBinder. START_STICKY asks the
 * system to recreate the service after it is killed, which reruns onCreate and registers again.
 */
package com.selvalix.family;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * Service that requests activity recognition updates when it is created and removes them when
 * it is destroyed.
 */
public class BackgroundDetectedActivitiesService extends Service {

    private static final String TAG = "BackgroundDetectedActivitiesService";

    // The desired time between activity detections.
    private static final long DETECTION_INTERVAL_IN_MILLISECONDS = 15 * 1000;

    /**
     * Request code of the PendingIntent; with FLAG_UPDATE_CURRENT, creating it again with the same
     * code and target updates it rather than adding another.
     */
    private static final int DETECTION_REQUEST_CODE = 1;

    /**
     * Created in onCreate and kept so removeActivityUpdates can pass the same object used for
     * registration.
     */
    private PendingIntent mPendingIntent;

    // Client used to request and remove activity recognition updates.
    private ActivityRecognitionClient mDetectedActivitiesClient;

    /**
     * LocalBinder has no members, so binding clients get a handle but no service methods to call.
     */
    private final IBinder binder = new LocalBinder();


    public BackgroundDetectedActivitiesService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDetectedActivitiesClient = new ActivityRecognitionClient(this);
        Intent intent = new Intent(this, DetectedActivitiesIntentService.class);
        mPendingIntent = PendingIntent.getService(this, DETECTION_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        requestActivityUpdates();
    }

    class LocalBinder extends Binder {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to restart the service if it is killed. The intent may then
        // be null, which this method never reads.
        return START_STICKY;
    }

    /**
     * Registers for activity recognition updates and registers success and failure callbacks.
     */
    private void requestActivityUpdates() {
        // The interval is 15 * 1000 = 15000 ms. Results go to DetectedActivitiesIntentService
        // through mPendingIntent.
        Task<Void> task = mDetectedActivitiesClient.requestActivityUpdates(
                DETECTION_INTERVAL_IN_MILLISECONDS,
                mPendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Nothing to do on success.
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failures are ignored.
            }
        });
    }

    /**
     * Removes activity recognition updates and shows a toast on success or failure.
     */
    private void removeActivityUpdates() {
        // Passes the same mPendingIntent as the request, which is how the client identifies the
        // registration to remove.
        Task<Void> task = mDetectedActivitiesClient.removeActivityUpdates(
                mPendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Toast.makeText(getApplicationContext(),
                        "Removed activity updates successfully!",
                        Toast.LENGTH_SHORT).show();
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(getApplicationContext(), "Failed to remove activity updates!",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs when the Service is being destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Updates are removed after super.onDestroy; the toasts use the application context
        // because the service is shutting down.
        removeActivityUpdates();
    }

}
