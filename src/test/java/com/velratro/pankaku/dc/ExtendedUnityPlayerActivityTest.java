/*
 * Tests the game activity launched through its manifest. It covers the hidden web overlay and its
 * progress bar, the Tapjoy banner placement, and how updateWebView loads, places and shows pages.
 * It also covers how the web client treats mailto and unity: links, the install referrer receiver,
 * and the switchable log wrapper. Each test starts from a fresh launch, which also clears Unity's
 * message list.
 */
package com.velratro.pankaku.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.tapjoy.TapjoyConnect;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExtendedUnityPlayerActivityTest {
    private ExtendedUnityPlayerActivity activity;

    @Before
    public void launch() {
        activity = Host.launch();
    }

    @Test
    public void launchSetsUnityActivityHidesOverlayAndShowsBanner() {
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertTrue(activity.bannerView.isShown());
    }

    /**
     * The banner is laid out at 320 by 50. The view it sits in is padded left and top by Tapjoy's
     * banner x and y, and that padding is what places the banner.
     */
    @Test
    public void bannerIsScaledToScreenWidthAtTapjoysPosition() {
        assertEquals(320, activity.bannerView.getLayoutParams().width);
        assertEquals(50, activity.bannerView.getLayoutParams().height);
        View wrapper = (View) activity.bannerView.getParent();
        assertEquals(TapjoyConnect.getTapjoyConnectInstance().getBannerX(), wrapper.getPaddingLeft());
        assertEquals(TapjoyConnect.getTapjoyConnectInstance().getBannerY(), wrapper.getPaddingTop());
    }

    @Test
    public void updateWebViewLoadsOncePlacesShowsAndTracksProgress() throws Exception {
        WebView webView = activity.webView;
        // The first URL loads even with the second argument false. After that, a new URL loads
        // only when that argument is true, and a null URL never loads, as the next calls show. The
        // third argument sets visibility, and the last four set the left, top, right and bottom
        // margins.
        activity.updateWebView("http://localhost/a", false, true, 1, 2, 3, 4);
        assertEquals("http://localhost/a", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(List.of(1, 2, 3, 4), List.of(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));

        activity.updateWebView("http://localhost/b", false, false, 1, 2, 3, 4);
        assertEquals("http://localhost/a", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, webView.getVisibility());
        activity.updateWebView("http://localhost/b", true, false, 1, 2, 3, 4);
        assertEquals("http://localhost/b", shadowOf(webView).getLastLoadedUrl());
        activity.updateWebView(null, true, false, 1, 2, 3, 4);
        assertEquals("http://localhost/b", shadowOf(webView).getLastLoadedUrl());

        // After the calls from another thread, the test idles the main looper so any work they
        // posted there has run before the check. The later hide leaves the view gone.
        Thread game = new Thread(() -> {
            activity.updateWebView(null, false, true, 1, 2, 3, 4);
            activity.updateWebView(null, false, false, 1, 2, 3, 4);
        });
        game.start();
        game.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, webView.getVisibility());

        // Any progress below 100 shows the bar with that value, and 100 hides it again.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(40, activity.progressBar.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void mailtoLinksGoToUnityOthersLoad() {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Once a Unity object name is set, a mailto link is not loaded but sent to that object's
        // OnMailtoSchemeUrlLoaded. Other links return false, so the WebView loads them itself.
        activity.setMailtoSchemeCallback("Board");
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mailto:cafe@localhost"));
        assertEquals(List.of("Board.OnMailtoSchemeUrlLoaded(mailto:cafe@localhost)"), UnityPlayer.messages);
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "http://localhost/next"));
    }

    @Test
    public void pageMessagesArePolledOldestFirst() {
        // Links with the unity: scheme are swallowed and the text after the scheme is queued.
        // Polling returns entries first in, first out, and null when the queue is empty.
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        assertNull(activity.pollWebViewMessage());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "unity:first"));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "unity:second"));
        assertEquals("first", activity.pollWebViewMessage());
        assertEquals("second", activity.pollWebViewMessage());
        assertNull(activity.pollWebViewMessage());
    }

    @Test
    public void installReferrerBroadcastIsStored() {
        // The referrer starts as an empty string. A broadcast without the extra sets it back to
        // empty rather than keeping the old value, and Host.idle lets the receiver run.
        assertEquals("", activity.getReferrerString());
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=cafe"));
        Host.idle();
        assertEquals("utm_source=cafe", activity.getReferrerString());
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        Host.idle();
        assertEquals("", activity.getReferrerString());
    }

    @Test
    public void logLevelsSwitchOnAndOff() {
        // Log here is the game's own wrapper in this package, read back through ShadowLog. Debug,
        // info and verbose share one switch, while warning and error each have their own.
        Log.setEnableLog(true);
        Log.setEnableLogWarning(false);
        Log.setEnableLogError(true);
        assertEquals(List.of("d", "i", "v", "e"), logAll());
        Log.setEnableLog(false);
        Log.setEnableLogWarning(true);
        Log.setEnableLogError(false);
        assertEquals(List.of("w"), logAll());
        Log.setEnableLogWarning(false);
    }

    /**
     * Clears the captured log, writes one line at each level under tag T, and returns the messages
     * that got through, in call order.
     */
    private static List<String> logAll() {
        ShadowLog.clear();
        Log.d("T", "d");
        Log.i("T", "i");
        Log.v("T", "v");
        Log.w("T", "w");
        Log.e("T", "e");
        List<String> logged = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
            logged.add(item.msg);
        }
        return logged;
    }
}
