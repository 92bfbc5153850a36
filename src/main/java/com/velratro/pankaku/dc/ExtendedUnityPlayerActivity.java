/*
 * Extends Unity's player activity with overlays and hooks that Unity can drive: an ad banner shown
 * when Tapjoy signals, an embedded WebView with a progress strip, a ChartBoost interstitial at
 * creation, and storage of the install referrer. The page talks back in two ways. Mailto links go
 * at once to a Unity object chosen by setMailtoSchemeCallback, while unity: links are queued for
 * Unity to poll with pollWebViewMessage. updateWebView compares its arguments against fields
 * recording the last requested load state, margins and visibility, and posts only the changes to
 * the UI thread.
 */
package com.velratro.pankaku.dc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.concurrent.ConcurrentLinkedQueue;

import com.velratro.pankaku.dc.system.InstallReferrerReceiever;
import com.velratro.pankaku.dc.system.InstallReferrerReceiverInterface;
import com.chartboost.sdk.ChartBoost;
import com.tapjoy.TapjoyConnect;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class ExtendedUnityPlayerActivity extends UnityPlayerActivity implements InstallReferrerReceiverInterface {
	/**
	 * Banner currently shown; replaced on each Tapjoy signal.
	 */
	View bannerView;
    WebView webView;
    ProgressBar progressBar;

    /**
     * Margins last applied to the WebView, all zero at start.
     */
    int marginLeft;
    int marginTop;
    int marginRight;
    int marginBottom;

    /**
     * Set once any URL has been loaded, so later calls without reload keep the current page.
     */
    private boolean webViewLoaded;
    private boolean webViewVisible;

    final Handler uiHandler = new Handler();
    /**
     * Runs on the main thread through the handler given to Tapjoy, because it changes views.
     */
    final Runnable bannerRunnable = new Runnable() {
        @Override
		public void run() {
            WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int screenSizeWidth = windowService.getDefaultDisplay().getWidth();
            int screenSizeHeight = windowService.getDefaultDisplay().getHeight();

            // The previous banner is only hidden; its wrapping layout stays in the window.
            if(bannerView != null) {
                bannerView.setVisibility(View.GONE);
            }

            bannerView = TapjoyConnect.getTapjoyConnectInstance().getBannerAdView();

            int width = bannerView.getLayoutParams().width;
            int height = bannerView.getLayoutParams().height;

            // Scale the banner down to the screen width, keeping its aspect ratio
            if(screenSizeWidth < width) {
                // Example: on a 480-wide screen, a 640x100 banner becomes 480x75 (100*480/640).
                // Multiplying before dividing keeps integer truncation to the final step.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenSizeWidth, height * screenSizeWidth / width);
                bannerView.setLayoutParams(params);
            }

            // A full-screen layout whose top-left padding places the banner at the position Tapjoy
            // reports.
            LinearLayout bannerLayout = new LinearLayout(ExtendedUnityPlayerActivity.this);
            ViewGroup.LayoutParams bannerLayoutParams = new ViewGroup.LayoutParams(screenSizeWidth, screenSizeHeight);
            bannerLayout.setLayoutParams(bannerLayoutParams);
            bannerLayout.setPadding(TapjoyConnect.getTapjoyConnectInstance().getBannerX(),TapjoyConnect.getTapjoyConnectInstance().getBannerY(), 0, 0);
            bannerLayout.addView(bannerView);

            // Each run adds another layout over the window content.
            getWindow().addContentView(bannerLayout, new ViewGroup.LayoutParams(screenSizeWidth, screenSizeHeight));
        }
    };

    /**
     * GameObject that receives mailto links; until setMailtoSchemeCallback runs, messages are
     * addressed to this literal name.
     */
    String mailtoCallback = "Has not been set.";

    /** Messages the page sent as unity: links, oldest first, until pollWebViewMessage reads them. */
    final ConcurrentLinkedQueue<String> webViewMessages = new ConcurrentLinkedQueue<String>();
    
    public String getReferrerString() {
    	// Mode 0 is MODE_PRIVATE. Returns "" when no referrer has been stored.
    	SharedPreferences preferences = getSharedPreferences("deluxe_cafe", 0);
    	Log.d("getReferrerString", "get " + preferences.getString("referrer_string", ""));
    	return preferences.getString("referrer_string", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    	
    	// Tapjoy
        TapjoyConnect.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                post(bannerRunnable);
            }
        });

    	// WebView
        webView = new WebView(this);

        // The frame is laid over Unity's own view, so the WebView and progress bar draw above the
        // game.
        FrameLayout layout = new FrameLayout(this);
        addContentView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Gravity 0, so the view's position comes only from the margins set in updateWebView.
        layout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, 0));

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(true);
        settings.setPluginsEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // mailto links are handed to Unity and unity links are queued for
                // pollWebViewMessage, instead of being loaded. Returning true stops the WebView
                // from navigating.
                if("mailto".equals(scheme)) {
                    try {
                        // If the native Unity bridge is not linked, the call throws
                        // UnsatisfiedLinkError; it is printed and the link is still consumed.
                        UnityPlayer.UnitySendMessage(mailtoCallback, "OnMailtoSchemeUrlLoaded", url);
                    } catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if("unity".equals(scheme)) {
                    // Example: "unity:close?x=1" queues "close?x=1". The text is cut from the raw
                    // url string, so any percent-encoding stays as written.
                    webViewMessages.add(url.substring("unity:".length()));
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A 5-pixel strip at the top of the same frame, over the WebView.
        layout.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 5));
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The strip stays visible while loading and hides once progress reaches 100.
                if(newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // Stays hidden until updateWebView asks for it to be visible.
        webView.setVisibility(View.GONE);
        
        // ChartBoost
        ChartBoost cb = ChartBoost.getSharedChartBoost(this); 
        cb.setAppId("YOUR_CHARTBOOST_APP_ID");
        cb.setAppSignature("YOUR_CHARTBOOST_APP_SIGNATURE");
        cb.install();
        // An interstitial is requested every time the activity is created.
        cb.showInterstitial();
        
        // InstallReferrer
        InstallReferrerReceiever.registerReceiver(this);
    }

	@Override
	public void onInstallReferrerIntentRecieved(Context context, Intent intent) {
		// If the intent carries no referrer, null is passed to putString, which SharedPreferences
		// treats as removing the key, so getReferrerString then returns "".
		String referrer = intent.getStringExtra("referrer");
		Log.d("storeReferrerString", "store " + referrer);
		SharedPreferences preferences = getSharedPreferences("deluxe_cafe", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("referrer_string", referrer);
		// commit writes synchronously, so the value is stored when this returns.
		editor.commit();
	}
	
    @Override
	protected void onResume() {
		super.onResume();
	    // Fetches the shared ChartBoost instance again with this activity; the result is not kept.
	    ChartBoost.getSharedChartBoost(this);
	}

	/**
	 * Returns the oldest message the page sent, or null when there is none.
	 */
	public String pollWebViewMessage() {
    	// The queue is concurrent, so Unity can poll from its own thread while the UI thread adds
    	// messages.
    	return webViewMessages.poll();
    }
    
    public void setMailtoSchemeCallback(String objectName) {
    	mailtoCallback = objectName;
    }
    
    public void updateWebView(final String url, final boolean reload, final boolean visible, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        // A null url never loads. A non-null url loads the first time, and afterwards only when
        // reload is true. For example, two calls with the same url and reload false load the page
        // once.
        if(url != null && (reload || !webViewLoaded)) {
            runOnUiThread(new Runnable() {
                @Override
				public void run() {
                    webView.loadUrl(url);
                }
            });
            // Set on the caller's thread before the posted load runs, so an immediate second call
            // already sees it.
            webViewLoaded = true;
        }

        // Compared against the last applied margins; a first call with all zeros posts nothing
        // because the fields start at zero.
        if(marginLeft != this.marginLeft || marginTop != this.marginTop || marginRight != this.marginRight || marginBottom != this.marginBottom) {

            this.marginLeft = marginLeft;
            this.marginTop = marginTop;
            this.marginRight = marginRight;
            this.marginBottom = marginBottom;

            runOnUiThread(new Runnable() {
                @Override
				public void run() {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, 0);
                    // The runnable reads the fields when it runs, so if another call changed them
                    // in the meantime, the newest margins are applied.
                    params.setMargins(ExtendedUnityPlayerActivity.this.marginLeft, ExtendedUnityPlayerActivity.this.marginTop, ExtendedUnityPlayerActivity.this.marginRight, ExtendedUnityPlayerActivity.this.marginBottom);
                    webView.setLayoutParams(params);
                }
            });
        }

        // Visibility is compared with the last value asked for, not the view's, which a change
        // still waiting for the UI thread leaves stale. Repeated calls with the same value post
        // nothing.
        if(visible != webViewVisible) {
            webViewVisible = visible;
            runOnUiThread(new Runnable() {
                @Override
				public void run() {
                    if(visible) {
                        webView.setVisibility(View.VISIBLE);
                        // Focus is requested so the page receives key input once shown.
                        webView.requestFocus();
                    } else {
                        webView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
