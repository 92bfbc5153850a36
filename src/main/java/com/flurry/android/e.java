/*
 * Runnable that stores an agent, context and flag, then on run calls FlurryAgent.access$1400 only
 * while agent.q_2 is false, and always calls access$1600 afterwards.
 */
package com.flurry.android;

import android.content.Context;

final class e
    implements Runnable
{

    private FlurryAgent agent;
    private Context context;
    private boolean flag;

    e(FlurryAgent agent, Context context, boolean flag)
    {
        this.agent = agent;
        this.context = context;
        this.flag = flag;
    }

    @Override
    public final void run()
    {
        // q_2 is read when run executes, not at construction.
        if(!agent.q_2)
            FlurryAgent.access$1400(agent, context);
        FlurryAgent.access$1600(agent, context, flag);
    }
}
