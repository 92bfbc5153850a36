package com.velratro.pankaku.dc.system;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import com.velratro.pankaku.dc.Log;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

class InAppBillingPlugin$RequestPurchase extends InAppBillingPlugin$BillingRequest
{
  final InAppBillingPlugin ownerPlugin;
  private String productId;
  private String developerPayload;

  public InAppBillingPlugin$RequestPurchase(InAppBillingPlugin paramInAppBillingPlugin, String paramString1, String paramString2)
  {
    super(paramInAppBillingPlugin, "REQUEST_PURCHASE");
    ownerPlugin = paramInAppBillingPlugin;
    productId = paramString1;
    developerPayload = paramString2;
  }

  @Override
  protected final long executeRequest()
    throws RemoteException
  {
    String str1 = InAppBillingPlugin.logTag;
    Object[] arrayOfObject = new Object[2];
    arrayOfObject[0] = productId;
    String str2 = developerPayload;
    arrayOfObject[1] = str2;
    Log.i(str1, String.format("Process [RequestPuchase] for launch purchase activity. ProductId:[%s] DeveloperPayload:[%s]", arrayOfObject));
    Activity localActivity = UnityPlayer.currentActivity;
    long l;
    if (localActivity == null)
    {
      Log.e(InAppBillingPlugin.logTag, "Activity context is null.");
      reportError("Activity context is null.");
      l = -1L;
    }
    else
    {
      Bundle localBundle = createRequestBundle("REQUEST_PURCHASE");
      String str3 = productId;
      localBundle.putString("ITEM_ID", str3);
      if ((null != developerPayload) && (!"null".equals(developerPayload)))
      {
        String str4 = developerPayload;
        localBundle.putString("DEVELOPER_PAYLOAD", str4);
      }
      Bundle localBundle2 = sendBundleRequest(localBundle);
      PendingIntent localPendingIntent = (PendingIntent)localBundle2.getParcelable("PURCHASE_INTENT");
      if (localPendingIntent == null)
      {
        Log.e(InAppBillingPlugin.logTag, "Error with requestPurchase");
        reportError("Error with requestPurchase. Failed to request to market service.");
        l = -1L;
      }
      else
      {
        try
        {
          Intent localIntent = new Intent();
          Class[] arrayOfClass = new Class[5];
          arrayOfClass[0] = IntentSender.class;
          arrayOfClass[1] = Intent.class;
          Class localClass1 = Integer.TYPE;
          arrayOfClass[2] = localClass1;
          arrayOfClass[3] = Integer.TYPE;
          Class localClass2 = Integer.TYPE;
          arrayOfClass[4] = localClass2;
          Method localMethod = localActivity.getClass().getMethod("startIntentSender", arrayOfClass);
          Object[] arrayOfObject2 = new Object[5];
          arrayOfObject2[0] = localPendingIntent.getIntentSender();
          arrayOfObject2[1] = localIntent;
          arrayOfObject2[2] = Integer.valueOf(0);
          arrayOfObject2[3] = Integer.valueOf(0);
          arrayOfObject2[4] = Integer.valueOf(0);
          localMethod.invoke(localActivity, arrayOfObject2);
        }
        catch (Exception localException)
        {
          Log.e(InAppBillingPlugin.logTag, "error starting activity", localException);
          reportError("Failed to starting market activity.");
        }
        l = localBundle2.getLong("REQUEST_ID", -1L);
      }
    }
    return l;
  }
}
