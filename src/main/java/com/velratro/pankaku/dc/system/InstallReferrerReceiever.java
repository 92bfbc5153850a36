/*
 * Forwards each install-referrer broadcast to the single receiver set through registerReceiver,
 * held in a static field for the whole process. A broadcast arriving while none is set is logged
 * and dropped.
 */
package com.velratro.pankaku.dc.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velratro.pankaku.dc.Log;

/**
 * register されたレシーバーにブロードキャストを丸投げする仕組み。
 *
 */
public class InstallReferrerReceiever extends BroadcastReceiver {
	/**
	 * Uses InAppBillingPlugin's class name, so these log lines share the billing plugin's tag.
	 */
	private static final String logTag = InAppBillingPlugin.class.getSimpleName();
	private static InstallReferrerReceiverInterface registeredReceiver;

	static public InstallReferrerReceiverInterface getReceiver() { return registeredReceiver; }
	static public void registerReceiver(InstallReferrerReceiverInterface receiver) {
		// Replaces any earlier receiver; passing null makes later broadcasts be dropped.
		registeredReceiver = receiver;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(logTag, "Received INSTALL_REFERRER intent. action=" + intent.getAction());
		InstallReferrerReceiverInterface receiver = getReceiver();
		if (receiver == null) {
			Log.d(logTag, "Why the receiver is null??");
			return;
		}
		receiver.onInstallReferrerIntentRecieved(context, intent);
	}
}
