package com.flurry.android;

import android.content.Context;

final class e
    implements Runnable
{

    private FlurryAgent c;
    private Context a;
    private boolean b;

    e(FlurryAgent flurryagent, Context context, boolean flag)
    {
        c = flurryagent;
        a = context;
        b = flag;
    }

    @Override
    public final void run()
    {
        // The first call runs only while q_2 is false; the second always runs, afterward.
        if(!c.q_2)
            FlurryAgent.access$1400(c, a);
        FlurryAgent.access$1600(c, a, b);
    }
}
