package com.velratro.pankaku.dc.system;

import android.os.Bundle;
import android.os.RemoteException;

import com.velratro.pankaku.dc.Log;

class InAppBillingPlugin$GetPurchaseInformation extends InAppBillingPlugin$BillingRequest
{
  final InAppBillingPlugin ownerPlugin;
  private String notificationId;
  private long nonce;

  public InAppBillingPlugin$GetPurchaseInformation(InAppBillingPlugin paramInAppBillingPlugin, String paramString, long paramLong)
  {
    super(paramInAppBillingPlugin, "GET_PURCHASE_INFORMATION");
    ownerPlugin = paramInAppBillingPlugin;
    notificationId = paramString;
    nonce = paramLong;
  }

  @Override
  protected final long executeRequest()
    throws RemoteException
  {
    Object[] arrayOfObject = new Object[2];
    arrayOfObject[0] = notificationId;
    Long localLong = Long.valueOf(nonce);
    arrayOfObject[1] = localLong;
    Log.i(InAppBillingPlugin.logTag, String.format("Send [GetPurchaseInformation] to market service. NotificationId:[%s] Nonce:[%d]", arrayOfObject));
    Bundle localBundle = createRequestBundle("GET_PURCHASE_INFORMATION");
    localBundle.putLong("NONCE", nonce);
    localBundle.putStringArray("NOTIFY_IDS", new String[] { notificationId });
    return sendBundleRequest(localBundle).getLong("REQUEST_ID", -1L);
  }
}
