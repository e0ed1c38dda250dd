package com.selvalix.family;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives activity recognition results and keeps the most probable activity, by the names
 * DeviceInfoWindowAdapter shows, with its confidence, for TrackingService's next report.
 */
public class DetectedActivitiesIntentService extends IntentService {

    public DetectedActivitiesIntentService() {
        super("DetectedActivitiesIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a recognition result are ignored, so the label stored earlier stays in
        // place.
        if (ActivityRecognitionResult.hasResult(intent)) {
            DetectedActivity activity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
            // Both keys go in one edit and are replaced together; confidence is DetectedActivity's
            // 0 to 100 value.
            getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit()
                    .putString("Activity", activityName(activity.getType()))
                    .putInt("Confidence", activity.getConfidence())
                    .apply();
        }
    }

    /**
     * Any type not listed, such as DetectedActivity.UNKNOWN, maps to "Unknown".
     */
    static String activityName(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return "Driving";
            case DetectedActivity.ON_BICYCLE:
                return "Bike";
            case DetectedActivity.ON_FOOT:
                return "On Foot";
            case DetectedActivity.STILL:
                return "Still";
            case DetectedActivity.TILTING:
                return "Tilting";
            case DetectedActivity.WALKING:
                return "Walking";
            case DetectedActivity.RUNNING:
                return "Running";
            default:
                return "Unknown";
        }
    }
}
