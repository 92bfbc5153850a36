// Stand-in for the Flurry analytics SDK (not rebuilt): only the members that com.flurry.android.e
// calls, which nothing in the project creates; there is no analytics.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    boolean q_2;

    static void access$1400(FlurryAgent agent, Context context) {
    }

    static void access$1600(FlurryAgent agent, Context context, boolean flag) {
    }
}
