/*
 * Tests the Market billing plugin against a fake MarketBillingService bound through Robolectric. A
 * request binds the service, sends one request Bundle and reports a synchronous response code to
 * the Unity object "Shop". Later broadcasts pass through InAppBillingReceiver, start the plugin as
 * a service and produce asynchronous codes. The plugin's static service reference and request maps
 * are reset before each test.
 */
package com.velratro.pankaku.dc.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.MarketBillingService;
import com.unity3d.player.UnityPlayer;
import com.velratro.pankaku.dc.ExtendedUnityPlayerActivity;
import com.velratro.pankaku.dc.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InAppBillingPluginTest.ImplicitServiceIntents.class)
public class InAppBillingPluginTest {
    /** Plays the Android this code targets (below 21), which binds implicit service Intents. */
    @Implements(className = "android.app.ContextImpl")
    public static class ImplicitServiceIntents extends ShadowContextImpl {
        /**
         * An empty body rejects no Intent, so binding with an implicit BIND Intent does not throw.
         */
        @Implementation
        @Override
        protected void validateServiceIntent(Intent service) {
        }
    }

    /**
     * The action the plugin binds with. The test registers the fake service under it, and one test
     * declares it unbindable.
     */
    private static final String BIND = "com.android.vending.billing.MarketBillingService.BIND";
    /**
     * Every request Bundle the fake service received, in arrival order.
     */
    private final List<Bundle> marketRequests = new ArrayList<Bundle>();
    private ExtendedUnityPlayerActivity activity;
    private Application app;
    private InAppBillingPlugin plugin;

    @Before
    public void start() {
        activity = Host.launch();
        app = RuntimeEnvironment.getApplication();
        // These statics outlive a plugin instance, so a service still bound or a request left over
        // from an earlier test would change what gets sent.
        InAppBillingPlugin.marketService = null;
        InAppBillingPlugin.pendingRequests.clear();
        InAppBillingPlugin.requestsById.clear();
        // Binding with the BIND action yields this fake, which records each request and then
        // answers as its parent class does.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND),
                new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingService(app) {
                    @Override
                    public Bundle sendBillingRequest(Bundle request) {
                        marketRequests.add(request);
                        return super.sendBillingRequest(request);
                    }
                });
        plugin = new InAppBillingPlugin();
        plugin.initialize("Shop");
    }

    /** Lets the Market's broadcasts run through InAppBillingReceiver into the service. */
    private void deliverBroadcasts() {
        Host.idle();
        // Each service start that was requested runs as a fresh InAppBillingPlugin service, until
        // none are left. Idling first lets broadcasts and other work posted to the main looper
        // run.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(InAppBillingPlugin.class, started).create().startCommand(0, 1);
        }
    }

    private void assertUnity(String... messages) {
        assertEquals(List.of(messages), UnityPlayer.messages);
    }

    @Test
    public void checkBillingSupportedBindsAndAnswersUnity() {
        plugin.checkBillingSupported();
        deliverBroadcasts();
        assertEquals("CHECK_BILLING_SUPPORTED", marketRequests.get(0).getString("BILLING_REQUEST"));
        assertUnity("Shop.ReceiveSyncResponceCode({\"api\":\"CHECK_BILLING_SUPPORTED\",\"response_code\":0})");
    }

    @Test
    public void requestPurchaseStartsCheckoutAndReportsBothCodes() {
        // The request carries the item and payload, and the Market's checkout Intent is started
        // from the activity. Unity gets code 0 synchronously, then code 1, which valueOf maps to
        // RESULT_USER_CANCELED.
        plugin.requestPurchase("coffee", "order-1");
        deliverBroadcasts();
        assertEquals("coffee", marketRequests.get(0).getString("ITEM_ID"));
        assertEquals("order-1", marketRequests.get(0).getString("DEVELOPER_PAYLOAD"));
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending.billing.CHECKOUT", checkout.getAction());
        assertEquals("coffee", checkout.getStringExtra("ITEM_ID"));
        assertUnity("Shop.ReceiveSyncResponceCode({\"api\":\"REQUEST_PURCHASE\",\"response_code\":0})",
                "Shop.ReceiveAsyncResponceCode({\"api\":\"REQUEST_PURCHASE\",\"response_code\":1})");

        // Both the text "null" and a real null payload leave DEVELOPER_PAYLOAD out of the request.
        plugin.requestPurchase("tea", "null");
        plugin.requestPurchase("cake", null);
        deliverBroadcasts();
        // Robolectric hands back the newest purchase screen first.
        assertEquals("cake", shadowOf(activity).getNextStartedActivity().getStringExtra("ITEM_ID"));
        assertEquals("tea", shadowOf(activity).getNextStartedActivity().getStringExtra("ITEM_ID"));
        assertFalse(marketRequests.get(1).containsKey("DEVELOPER_PAYLOAD"));
        assertFalse(marketRequests.get(2).containsKey("DEVELOPER_PAYLOAD"));
    }

    @Test
    public void restoreTransactionsReportsBothCodes() {
        plugin.restoreTransactions(77L);
        deliverBroadcasts();
        assertEquals(77L, marketRequests.get(0).getLong("NONCE"));
        assertUnity("Shop.ReceiveSyncResponceCode({\"api\":\"RESTORE_TRANSACTIONS\",\"response_code\":0})",
                "Shop.ReceiveAsyncResponceCode({\"api\":\"RESTORE_TRANSACTIONS\",\"response_code\":0})");
    }

    @Test
    public void confirmNotificationSendsIdsAndIgnoresMalformedJson() {
        // IDs come from the notification_ids array. JSON without that key sends no request at all,
        // so the count stays at one.
        plugin.confirmNotification("{\"notification_ids\":[\"n1\",\"n2\"]}");
        deliverBroadcasts();
        assertArrayEquals(new String[] {"n1", "n2"}, marketRequests.get(0).getStringArray("NOTIFY_IDS"));
        assertUnity("Shop.ReceiveSyncResponceCode({\"api\":\"CONFIRM_NOTIFICATIONS\",\"response_code\":0})",
                "Shop.ReceiveAsyncResponceCode({\"api\":\"CONFIRM_NOTIFICATIONS\",\"response_code\":0})");

        plugin.confirmNotification("{\"ids\":[]}");
        deliverBroadcasts();
        assertEquals(1, marketRequests.size());
    }

    @Test
    public void getPurchaseInformationBindsFirstWhenNotBound() {
        // marketService was reset, so this request must wait for the bind, and it still goes out
        // with both the ID and the nonce.
        plugin.getPurchaseInformation("n1", 5L);
        deliverBroadcasts();
        Bundle request = marketRequests.get(0);
        assertArrayEquals(new String[] {"n1"}, request.getStringArray("NOTIFY_IDS"));
        assertEquals(5L, request.getLong("NONCE"));
        assertUnity("Shop.ReceiveSyncResponceCode({\"api\":\"GET_PURCHASE_INFORMATION\",\"response_code\":0})",
                "Shop.ReceiveAsyncResponceCode({\"api\":\"GET_PURCHASE_INFORMATION\",\"response_code\":0})");
    }

    @Test
    public void marketBroadcastsReachUnityOrTheNotifyStore() {
        // Of these four broadcasts only the first reaches Unity. A state change without signed
        // data, a notify, and a response code for an unknown request id 999 send nothing; the
        // notify ID is kept for checkInAppNotify instead.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", "{\"orders\":[]}").putExtra("inapp_signature", "sig"));
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signature", "sig"));
        app.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n9"));
        app.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", 999L).putExtra("response_code", 0));
        deliverBroadcasts();
        assertUnity("Shop.ReceivePurchaseStateChanged({\"singed_data\":\"{\\\"orders\\\":[]}\",\"signature\":\"sig\"})");

        UnityPlayer.messages.clear();
        // The stored notification is handed over once; the second check finds nothing and sends no
        // message.
        plugin.checkInAppNotify();
        plugin.checkInAppNotify();
        assertUnity("Shop.ReceiveInAppNotify({\"notification_id\":\"n9\"})");
    }

    @Test
    public void failedBindIsReportedToUnity() {
        // When binding fails, the queued request is dropped and Unity gets an error naming the
        // request's api.
        shadowOf(app).declareActionUnbindable(BIND);
        plugin.checkBillingSupported();
        Host.idle();
        assertTrue(InAppBillingPlugin.pendingRequests.isEmpty());
        assertUnity("Shop.ErrorOccured({\"api\":\"CHECK_BILLING_SUPPORTED\",\"error_message\":\"Failed to bind market billing service.\"})");
    }

    @Test
    public void outOfRangeResponseCodesAreErrors() {
        // valueOf maps an in-range number to its constant, and anything out of range, such as -1
        // or 7, to RESULT_ERROR.
        assertEquals(InAppBillingPlugin.ResponseCode.RESULT_USER_CANCELED, InAppBillingPlugin.ResponseCode.valueOf(1));
        assertEquals(InAppBillingPlugin.ResponseCode.RESULT_ERROR, InAppBillingPlugin.ResponseCode.valueOf(-1));
        assertEquals(InAppBillingPlugin.ResponseCode.RESULT_ERROR, InAppBillingPlugin.ResponseCode.valueOf(7));
    }
}
