// Stand-in for the Tapjoy ad SDK (an ad service, not rebuilt): its banner is a plain solid-coloured
// 480x75 view on the current Unity activity, ready at once, at a fixed position.
package com.tapjoy;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

public class TapjoyConnect {
    private static final TapjoyConnect instance = new TapjoyConnect();

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    /** The banner is ready at once: the handler gets one message. */
    public static void setHandler(Handler handler) {
        handler.sendEmptyMessage(0);
    }

    public View getBannerAdView() {
        View banner = new View(UnityPlayer.currentActivity);
        banner.setBackgroundColor(Color.rgb(0x20, 0x60, 0xC0));
        banner.setLayoutParams(new ViewGroup.LayoutParams(480, 75));
        return banner;
    }

    public int getBannerX() {
        return 0;
    }

    public int getBannerY() {
        return 0;
    }
}
