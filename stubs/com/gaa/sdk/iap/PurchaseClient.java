/*
 * Stand-in for the OneStore IAP SDK (com.gaa.sdk.*), a billing service that is not served here:
 * only the members the SDK calls. It answers through the main looper, never inline, and answers
 * unpaid: a purchase flow ends in a user-cancel result. Only a test's own call sets paidNext (the
 * next purchase is paid and stays owned until consumed) or storeError (10 login needed, 11 update
 * needed, cleared by the sign-in and the update flows).
 */
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PurchaseClient {
    public static boolean paidNext;
    public static int storeError;
    /** Paid and not yet consumed. */
    public static final List<PurchaseData> owned = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;
    private boolean connected;

    public static PurchaseClient newBuilder(Context context) {
        return new PurchaseClient();
    }

    public PurchaseClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public PurchaseClient build() {
        return this;
    }

    public boolean isReady() {
        return connected;
    }

    public void startConnection(PurchaseClientStateListener stateListener) {
        connected = true;
        main.post(() -> stateListener.onSetupFinished(new IapResult(IapResult.RESULT_OK, "OK")));
    }

    public void endConnection() {
        connected = false;
    }

    /** What the store answers before it serves a call. */
    private IapResult state() {
        if (!connected) {
            return new IapResult(IapResult.RESULT_SERVICE_DISCONNECTED, "Service disconnected");
        }
        return new IapResult(storeError, storeError == 0 ? "OK" : "Store needs " + (storeError == 10 ? "login" : "update"));
    }

    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener detailsListener) {
        IapResult result = state();
        List<ProductDetail> details = new ArrayList<>();
        for (String productId : params.productIdList) {
            details.add(new ProductDetail(productId));
        }
        main.post(() -> detailsListener.onProductDetailsResponse(result, result.isSuccess() ? details : null));
    }

    public void launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        IapResult state = state();
        IapResult result = state.isSuccess() && !paidNext ? new IapResult(IapResult.RESULT_USER_CANCELED, "User canceled") : state;
        List<PurchaseData> purchases = new ArrayList<>();
        if (result.isSuccess()) {
            paidNext = false;
            purchases.add(new PurchaseData(params.productId, params.developerPayload));
            owned.addAll(purchases);
        }
        main.post(() -> listener.onPurchasesUpdated(result, result.isSuccess() ? purchases : null));
    }

    public void queryPurchasesAsync(String productType, QueryPurchasesListener purchasesListener) {
        IapResult result = state();
        List<PurchaseData> purchases = new ArrayList<>(owned);
        main.post(() -> purchasesListener.onPurchasesResponse(result, result.isSuccess() ? purchases : null));
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener consumeListener) {
        IapResult state = state();
        IapResult result = state.isSuccess() && !owned.remove(params.purchaseData)
                ? new IapResult(IapResult.RESULT_ITEM_NOT_OWNED, "Item not owned") : state;
        main.post(() -> consumeListener.onConsumeResponse(result, params.purchaseData));
    }

    public void launchUpdateOrInstallFlow(Activity activity, IapResultListener resultListener) {
        if (storeError == IapResult.RESULT_NEED_UPDATE) {
            storeError = 0;
        }
        main.post(() -> resultListener.onResponse(new IapResult(IapResult.RESULT_OK, "OK")));
    }
}
