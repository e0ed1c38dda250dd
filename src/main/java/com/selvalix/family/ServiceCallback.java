package com.selvalix.family;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import b.b_2;
import b.d;
import b.l;

abstract class ServiceCallback<T> implements d<T> {

    private final Context context;

    public ServiceCallback(Context context) {
        this.context = context;
    }

    @Override
    public void a(b_2<T> call, l<T> response) {
        if (response.b()) {
            onSuccess(response);
        } else {
            a(call, new ServiceException(response.a()));
        }
    }
    protected abstract void onSuccess(l<T> response);

    @Override
    public void a(b_2<T> call, Throwable t) {
        String message;
        if (t instanceof ServiceException) {
            message = context.getString(R.string.error_general);
            Intent mStartActivity = new Intent(context, SplashScreenActivity.class);
            int mPendingIntentId = 123456;
            PendingIntent mPendingIntent = PendingIntent.getActivity(context,mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis()+100, mPendingIntent);
            System.exit(0);
        } else {
            message = context.getString(R.string.error_connection);
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

}
