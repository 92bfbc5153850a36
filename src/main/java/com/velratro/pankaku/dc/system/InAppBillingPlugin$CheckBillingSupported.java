package com.velratro.pankaku.dc.system;

import android.os.RemoteException;

import com.velratro.pankaku.dc.Log;

class InAppBillingPlugin$CheckBillingSupported extends InAppBillingPlugin$BillingRequest
{
  final InAppBillingPlugin ownerPlugin;

  public InAppBillingPlugin$CheckBillingSupported(InAppBillingPlugin paramInAppBillingPlugin)
  {
    super(paramInAppBillingPlugin, "CHECK_BILLING_SUPPORTED");
    ownerPlugin = paramInAppBillingPlugin;
  }

  @Override
  protected final long executeRequest()
    throws RemoteException
  {
    Log.i(InAppBillingPlugin.logTag, "Process [CheckBillingSupported]");
    sendBundleRequest(createRequestBundle(requestType));
    return -1L;
  }
}
