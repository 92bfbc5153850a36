// Stand-in for the ChartBoost ad SDK (an ad service, not rebuilt): there is no ad; it prints what
// it would show.
package com.chartboost.sdk;

import android.content.Context;

public class ChartBoost {
    private static ChartBoost shared;
    private String appId;

    public static ChartBoost getSharedChartBoost(Context context) {
        if (shared == null) {
            shared = new ChartBoost();
        }
        return shared;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * The signature is ignored in this stub, where the SDK signs its requests with it.
     */
    public void setAppSignature(String appSignature) {
    }

    public void install() {
        System.out.println("ChartBoost: install for app " + appId);
    }

    public void showInterstitial() {
        System.out.println("ChartBoost: interstitial for app " + appId + " (no ad in this stand-in)");
    }
}
