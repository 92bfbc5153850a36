package com.velratro.pankaku.dc.system;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.velratro.pankaku.dc.Log;

abstract class InAppBillingPlugin$BillingRequest
  {
    protected long requestId;
    protected String requestType;
    final InAppBillingPlugin plugin;

    public InAppBillingPlugin$BillingRequest(InAppBillingPlugin paramInAppBillingPlugin, String paramString)
    {
      plugin = paramInAppBillingPlugin;
      requestType = paramString;
    }

    /**
     * @return リクエストID（無い場合は-1）
     */
    protected abstract long executeRequest()
      throws RemoteException;

    protected final Bundle sendBundleRequest(Bundle paramBundle)
      throws RemoteException
    {
      Bundle localBundle = InAppBillingPlugin.marketService.sendBillingRequest(paramBundle);
      int i = localBundle.getInt("RESPONSE_CODE");
      String str = requestType;
      InAppBillingPlugin$ResponseCode localResponseCode = InAppBillingPlugin$ResponseCode.valueOf(i);
      Log.e(InAppBillingPlugin.logTag, "Sync response of [" + str + "] : " + localResponseCode.toString());
      InAppBillingPlugin.notifyReceivedSyncResponceCode(requestType, i);
      return localBundle;
    }

    final boolean bindToMarketService()
    {
      try
      {
        Log.i(InAppBillingPlugin.logTag, "binding to Market billing service");
        Intent localIntent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
        InAppBillingPlugin localInAppBillingPlugin1 = plugin;
        InAppBillingPlugin localInAppBillingPlugin2 = plugin;
        if (localInAppBillingPlugin1.bindService(localIntent, localInAppBillingPlugin2, 1))
          return true;
        Log.e(InAppBillingPlugin.logTag, "Could not bind to service.");
      }
      catch (SecurityException localSecurityException)
      {
        Log.e(InAppBillingPlugin.logTag, "Security exception: " + localSecurityException);
      }
      reportError("Failed to bind market billing service.");
      return false;
    }

    protected final Bundle createRequestBundle(String paramString)
    {
      Bundle localBundle = new Bundle();
      localBundle.putString("BILLING_REQUEST", paramString);
      localBundle.putInt("API_VERSION", 1);
      localBundle.putString("PACKAGE_NAME", plugin.getPackageName());
      return localBundle;
    }

    protected final void reportError(String paramString)
    {
      String str = requestType;
      InAppBillingPlugin.notifyErrorOccured(str, paramString);
    }

    public void responseCodeReceived(int paramInt)
    {
      InAppBillingPlugin$ResponseCode localResponseCode = InAppBillingPlugin$ResponseCode.valueOf(paramInt);
      String str = requestType;
      Log.e(InAppBillingPlugin.logTag, "Async response of [" + str + "] : " + localResponseCode.toString());
      InAppBillingPlugin.notifyAsyncResponceCode(requestType, paramInt);
    }

    public boolean runIfConnected()
    {
      Log.d(InAppBillingPlugin.logTag, getClass().getSimpleName());
      if (null != InAppBillingPlugin.marketService)
      {
        try
        {
          requestId = executeRequest();
          Log.d(InAppBillingPlugin.logTag, "request id: " + requestId);
          if (requestId >= 0L)
          {
            InAppBillingPlugin.requestsById.put(Long.valueOf(requestId), this);
          }
          try
          {
            plugin.unbindService(plugin);
          }
          catch (IllegalArgumentException localIllegalArgumentException)
          {
            Log.i(InAppBillingPlugin.logTag, "Merket service was already disconnected");
          }
          return true;
        }
        catch (RemoteException localRemoteException)
        {
          InAppBillingPlugin.marketService = null;
          Log.w(InAppBillingPlugin.logTag, "Billing service crashed");
          reportError("Billing service crashed.");
        }
      }
      return false;
    }

    /**
     * @return true:成功した場合 false:リクエストを送信できない場合
     */
    public boolean runRequest()
    {
      if (!runIfConnected())
      {
        if (bindToMarketService())
          InAppBillingPlugin.pendingRequests.add(this);
        else
          return false;
      }
      return true;
    }
  }
