/*
 * Base Retrofit callback that sends successful responses to the subclass's onSuccess and turns
 * every other outcome into onFailure. A non-2xx response is wrapped in a ServiceException, which
 * onFailure treats as fatal by relaunching the app at SplashScreenActivity. Any other Throwable,
 * such as a network error, only shows a connection-error toast.
 */
package com.selvalix.family;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

abstract class ServiceCallback<T> implements Callback<T> {

    private final Context context;

    public ServiceCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // isSuccessful holds for status codes 200 to 299.
        if (response.isSuccessful()) {
            onSuccess(response);
        } else {
            onFailure(call, new ServiceException(response.message()));
        }
    }
    protected abstract void onSuccess(Response<T> response);

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        String message;
        if (t instanceof ServiceException) {
            message = context.getString(R.string.error_general);
            Intent mStartActivity = new Intent(context, SplashScreenActivity.class);
            int mPendingIntentId = 123456;
            PendingIntent mPendingIntent = PendingIntent.getActivity(context,mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The splash screen is scheduled 100 ms ahead, and then the process exits, so the
            // toast below is reached only for the non-ServiceException branch.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis()+100, mPendingIntent);
            System.exit(0);
        } else {
            message = context.getString(R.string.error_connection);
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

}
