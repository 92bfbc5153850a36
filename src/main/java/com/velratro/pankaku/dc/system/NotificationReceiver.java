/*
 * Receives the alarm broadcasts scheduled by NotificationPlugin and passes each one straight to
 * NotificationPlugin.onReceive.
 */
package com.velratro.pankaku.dc.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        
        NotificationPlugin.onReceive(context, intent);
    }

}
