package com.velratro.pankaku.dc.system;

import android.os.Bundle;
import android.os.RemoteException;

import com.velratro.pankaku.dc.Log;

class InAppBillingPlugin$RestoreTransactions extends InAppBillingPlugin$BillingRequest
{
  final InAppBillingPlugin ownerPlugin;
  long nonce;

  public InAppBillingPlugin$RestoreTransactions(InAppBillingPlugin paramInAppBillingPlugin, long paramLong)
  {
    super(paramInAppBillingPlugin, "RESTORE_TRANSACTIONS");
    ownerPlugin = paramInAppBillingPlugin;
    nonce = paramLong;
  }

  @Override
  protected final long executeRequest()
    throws RemoteException
  {
    Log.i(InAppBillingPlugin.logTag, "Send [RestoreTransactions] to market service. ");
    Bundle localBundle = createRequestBundle("RESTORE_TRANSACTIONS");
    localBundle.putLong("NONCE", nonce);
    return sendBundleRequest(localBundle).getLong("REQUEST_ID", -1L);
  }
}
