/*
 * Callback contract for InstallReferrerReceiever, which passes along its context and intent
 * directly.
 */
package com.velratro.pankaku.dc.system;

import android.content.Context;
import android.content.Intent;

public interface InstallReferrerReceiverInterface {
	public void onInstallReferrerIntentRecieved(Context context, Intent intent);
}
