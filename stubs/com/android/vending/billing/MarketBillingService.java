// Stand-in for the Market's billing service (a billing service, not rebuilt). It answers every
// request RESULT_OK; each request but CHECK_BILLING_SUPPORTED gets a new REQUEST_ID and, after the
// answer, a RESPONSE_CODE broadcast. It answers unpaid: a purchase's response code is
// RESULT_USER_CANCELED, and it never sends IN_APP_NOTIFY or PURCHASE_STATE_CHANGED by itself.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class MarketBillingService extends IMarketBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private final Context context;
    private long nextRequestId = 1;

    public MarketBillingService(Context context) {
        this.context = context;
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        String type = request.getString("BILLING_REQUEST");
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        if ("CHECK_BILLING_SUPPORTED".equals(type)) {
            return response;
        }
        long requestId = nextRequestId++;
        response.putLong("REQUEST_ID", requestId);
        int asyncCode = RESULT_OK;
        if ("REQUEST_PURCHASE".equals(type)) {
            Intent checkout = new Intent("com.android.vending.billing.CHECKOUT");
            checkout.putExtra("ITEM_ID", request.getString("ITEM_ID"));
            response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, (int) requestId, checkout, 0));
            asyncCode = RESULT_USER_CANCELED;
        }
        final Intent answer = new Intent("com.android.vending.billing.RESPONSE_CODE");
        answer.setPackage(request.getString("PACKAGE_NAME"));
        answer.putExtra("request_id", requestId);
        answer.putExtra("response_code", asyncCode);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(answer);
            }
        });
        return response;
    }
}
