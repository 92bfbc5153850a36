/*
 * Passes every broadcast it receives to InAppBillingPlugin.onReceive, which starts the plugin
 * service with that intent.
 */
package com.velratro.pankaku.dc.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InAppBillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		InAppBillingPlugin.onReceive(context, intent);
	}
}
