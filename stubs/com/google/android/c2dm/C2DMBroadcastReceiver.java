// Stand-in for the C2DM client library (Google's push service, not rebuilt): the receiver that the
// push service's REGISTRATION and RECEIVE broadcasts reach; it starts the app's C2DMBaseReceiver
// service, the one that the manifest declares, with the intent it got.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

public class C2DMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            // Starts every manifest service extending C2DMBaseReceiver, with no wake lock; the
            // library starts only the package's .C2DMReceiver and holds one.
            for (ServiceInfo service : services) {
                if (C2DMBaseReceiver.class.isAssignableFrom(Class.forName(service.name))) {
                    context.startService(new Intent(intent).setClassName(context, service.name));
                }
            }
        } catch (Exception e) {
            Log.e("C2DM", "No C2DMBaseReceiver service to hand the push on to", e);
        }
    }
}
