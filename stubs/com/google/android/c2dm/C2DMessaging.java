// Stand-in for the C2DM client library (Google's push service, not rebuilt): sends the
// registration requests to the push service as service Intents that name its package.
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class C2DMessaging {
    static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";

    public static void register(Context context, String senderId) {
        Intent request = request(context, "com.google.android.c2dm.intent.REGISTER");
        request.putExtra("sender", senderId);
        context.startService(request);
    }

    public static void unregister(Context context) {
        context.startService(request(context, "com.google.android.c2dm.intent.UNREGISTER"));
    }

    /** The "app" extra tells the push service which application asks. */
    private static Intent request(Context context, String action) {
        Intent request = new Intent(action);
        request.setPackage(PUSH_SERVICE_PACKAGE);
        request.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        return request;
    }
}
