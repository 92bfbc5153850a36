package com.velratro.pankaku.dc.system;

import android.os.Bundle;
import android.os.RemoteException;

import com.velratro.pankaku.dc.Log;

class InAppBillingPlugin$ConfirmNotifications extends InAppBillingPlugin$BillingRequest
{
  final InAppBillingPlugin ownerPlugin;
  final String[] notificationIds;

  public InAppBillingPlugin$ConfirmNotifications(InAppBillingPlugin paramInAppBillingPlugin, String[] paramArrayOfString)
  {
    super(paramInAppBillingPlugin, "CONFIRM_NOTIFICATIONS");
    ownerPlugin = paramInAppBillingPlugin;
    notificationIds = paramArrayOfString;
  }

  @Override
  protected final long executeRequest()
    throws RemoteException
  {
    Log.i(InAppBillingPlugin.logTag, "Send [ConfirmNotifications] to market service. " + notificationIds.toString());
    Bundle localBundle = createRequestBundle("CONFIRM_NOTIFICATIONS");
    localBundle.putStringArray("NOTIFY_IDS", notificationIds);
    return sendBundleRequest(localBundle).getLong("REQUEST_ID", -1L);
  }
}
