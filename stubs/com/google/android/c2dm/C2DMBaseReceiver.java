// Stand-in for the C2DM client library (Google's push service, not rebuilt): the IntentService
// that the push service's answers and messages are delivered to; it hands each to its callback.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {
    public C2DMBaseReceiver(String senderId) {
        super(senderId);
    }

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    public void onRegistered(Context context, String registrationId) {
    }

    public void onUnregistered(Context context) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(context);
            } else if (error != null) {
                onError(context, error);
            } else if (registrationId != null) {
                // The id is not stored here, where the library keeps it for
                // C2DMessaging.getRegistrationId.
                onRegistered(context, registrationId);
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            onMessage(context, intent);
        }
    }
}
