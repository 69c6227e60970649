/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), a billing service that is not
 * served here: only the members the SDK calls. It answers through the main looper and answers
 * unpaid: a billing flow ends in USER_CANCELED. Only a test's own call sets paidNext: the next
 * purchase is paid and stays owned until consumed.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static boolean paidNext;
    /** Paid and not yet consumed. */
    public static final List<Purchase> owned = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;
    private boolean connected;

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Returns the client without checking anything, unlike Play Billing, whose build throws when
     * no purchases-updated listener was set.
     */
    public BillingClient build() {
        return this;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "OK")));
    }

    public void endConnection() {
        connected = false;
    }

    /**
     * Returns the flow's final outcome, so a canceled flow returns USER_CANCELED here as well.
     * Play Billing returns OK once the flow launches and reports a cancel only through
     * onPurchasesUpdated.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = !connected ? new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected")
                : paidNext ? new BillingResult(BillingResponseCode.OK, "OK")
                : new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
        List<Purchase> purchases = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            paidNext = false;
            purchases.add(new Purchase(params.sku, params.obfuscatedAccountId));
            owned.addAll(purchases);
        }
        main.post(() -> listener.onPurchasesUpdated(result, purchases.isEmpty() ? null : purchases));
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        Purchase purchase = null;
        for (Purchase each : owned) {
            if (each.getPurchaseToken().equals(params.purchaseToken)) {
                purchase = each;
            }
        }
        BillingResult result = !connected ? new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected")
                : owned.remove(purchase) ? new BillingResult(BillingResponseCode.OK, "OK")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        main.post(() -> consumeListener.onConsumeResponse(result, params.purchaseToken));
    }
}
