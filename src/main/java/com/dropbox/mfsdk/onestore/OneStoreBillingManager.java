/*
 * Runs in-app purchases through the store's PurchaseClient. It looks up product details for one
 * product id, launches the purchase flow, sends each resulting purchase to a server notify call,
 * and consumes it once the server accepts it. Every client request goes through executeRequest,
 * which connects first when the static isConnected flag is false. Purchases arrive from the
 * PurchasesUpdatedListener or from loadPurchases, and both paths end in handlePurchases. There, an
 * OrderCache entry keyed "OneStore" plus the product id decides whether to consume at once, stop,
 * or notify. Results go both to MFSdk's global listener and to an optional Callback. The client,
 * activity, instance and connection flag are static and shared.
 */
package com.dropbox.mfsdk.onestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.base.ApiService;
import com.dropbox.mfsdk.base.MFContext;
import com.dropbox.mfsdk.entry.OrderCache;
import com.dropbox.mfsdk.mfevent.FBAppsflyer;
import com.dropbox.mfsdk.response.BaseResponse;
import com.dropbox.mfsdk.response.IResponse;
import com.dropbox.mfsdk.utils.OrderCacheManager;
import com.dropbox.mfsdk.utils.SDKLogger;
import com.gaa.sdk.auth.OnAuthListener;
import com.gaa.sdk.auth.SignInResult;
import com.gaa.sdk.iap.ConsumeListener;
import com.gaa.sdk.iap.ConsumeParams;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.IapResultListener;
import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.ProductDetailsListener;
import com.gaa.sdk.iap.ProductDetailsParams;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseClientStateListener;
import com.gaa.sdk.iap.PurchaseData;
import com.gaa.sdk.iap.PurchaseFlowParams;
import com.gaa.sdk.iap.PurchasesUpdatedListener;
import com.gaa.sdk.iap.QueryPurchasesListener;

import java.util.ArrayList;
import java.util.List;

public class OneStoreBillingManager {

    private static final String TAG = OneStoreBillingManager.class.getSimpleName();

    /**
     * Implemented by the screen that starts a purchase. onError fires for failed payments and for
     * store errors other than login or update. onConsumeFinished fires only after a successful
     * consume.
     */
    public interface Callback {
        void onPurchaseSuccess(String productId);

        void onError(String reason);

        void onConsumeFinished(PurchaseData purchaseData, IapResult result);
    }

    /**
     * Static, so every instance shares one client, one activity and one connection state. Each
     * constructor call replaces the client that an earlier call built.
     */
    private static PurchaseClient mPurchaseClient;
    private static OneStoreBillingManager mInstance;
    private static Activity mActivity;
    /**
     * Set in onSetupFinished and cleared on disconnect or onDestroy. executeRequest reads it to
     * decide whether to connect first.
     */
    private static boolean isConnected = false;

    private Callback mCallback;

    /**
     * Receives the result of loadPurchases. A successful, non-null list is handled item by item.
     * Any other result, including success with a null list, goes to handleError.
     */
    private final QueryPurchasesListener purchasesListener = (result, list) -> {
        if (result.isSuccess() && list != null) {
            onLoadPurchaseInApp(list);
        } else {
            handleError(result);
        }
    };

    /**
     * Runs after consumeAsync. On success it deletes the product's order cache entry, so the next
     * purchase of the same product is not matched against the old order, and then tells the
     * Callback.
     */
    private final ConsumeListener consumeListener = new ConsumeListener() {
        @Override
        public void onConsumeResponse(IapResult result, PurchaseData purchaseData) {
            if (result.isSuccess()) {
                //consume 成功
                SDKLogger.d(TAG,"ConsumeAsyncSuccess");
                // Same key format that handlePurchases reads and writes.
                OrderCacheManager.removeOrderInfo(mActivity, "OneStore"+purchaseData.getProductId());
                if (mCallback != null) {
                    mCallback.onConsumeFinished(purchaseData, result);
                }
            } else {
                //consume 失败
                handleError(result);
            }
        }
    };

    /**
     * Used after the update-or-install flow. On success it reloads owned purchases, so any that
     * were left unconsumed are processed again.
     */
    private final IapResultListener installIapResultListener = result -> {
        if (result.isSuccess()) {
            loadPurchases();// PurchaseService is updated
        } else {
            //not updated
            SDKLogger.w(TAG, "launchUpdateOrInstall() got an error response code: " + result.getResponseCode());
        }
    };


    /**
     * Every construction replaces the static activity and client. The updates listener sends each
     * purchase in a successful result to handlePurchases. A failure, or success with a null list,
     * goes to onPayFail. Success with an empty list does nothing.
     */
    public OneStoreBillingManager(Activity activity) {
        mActivity = activity;
        PurchasesUpdatedListener purchasesUpdatedListener = (result, purchases) -> {
            if (result.isSuccess() && purchases != null) {
                SDKLogger.d(TAG,"PurchaseUpdated:"+purchases.size());
                if(purchases.size()>0){
                    for(PurchaseData purchase:purchases){
                        SDKLogger.d(TAG,"PurchaseUpdated:"+purchase.getProductId());
                        handlePurchases(purchase);
                    }
                }
            } else {
                onPayFail(result.getResponseCode(),result.getMessage());
            }
        };
        mPurchaseClient = PurchaseClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .build();
    }

    /**
     * Rebuilds only when no instance exists or after onDestroy has cleared mActivity. Otherwise it
     * returns the existing manager without storing the passed Activity, so dialogs and purchase
     * flows keep using the earlier one.
     */
    public static OneStoreBillingManager getInstance(Activity activity) {
        if (mInstance == null || mActivity == null) {
            mInstance = new OneStoreBillingManager(activity);
        }
        return mInstance;
    }

    public void setCallback(Callback mCallback) {
        this.mCallback = mCallback;
    }

    /**
     * Returns null until getInstance has run once.
     */
    public static OneStoreBillingManager getManager() {
        return mInstance;
    }

    public PurchaseClient getClient() {
        return mPurchaseClient;
    }

    public void loadPurchases() {
        executeRequest(() -> {
            SDKLogger.d(TAG, "loadPurchases()");
            mPurchaseClient.queryPurchasesAsync("inapp", purchasesListener);
        });
    }

    private void onLoadPurchaseInApp(List<PurchaseData> purchaseDataList) {
        SDKLogger.i(TAG, "onLoadPurchaseInApp() :: purchaseDataList - " + purchaseDataList.toString());
        if (purchaseDataList.size() > 0) {
            for (PurchaseData purchaseData : purchaseDataList) {
                handlePurchases(purchaseData);
                SDKLogger.d(TAG, "onLoadPurchaseInApp() ::" + purchaseData.getProductId());
            }
        }
    }


    /**
     * A null or empty id is logged and dropped without calling onPayFail or the Callback.
     */
    public void launchPurchase(String productId, String developerPayload) {
        if(productId==null||productId.isEmpty()){
            SDKLogger.e(TAG,"ProductId invalid");
            return;
        }
        List<String> skulist = new ArrayList<>(1);
        skulist.add(productId);
        SDKLogger.d(TAG,"launchPurchase::"+productId);
        // Each returned detail launches its own purchase flow. A successful result with a null
        // list does nothing.
        queryPurchaseDetail(skulist, (result, productDetailList) -> {
            if (result.isSuccess()) {
                if (productDetailList != null) {
                    for (ProductDetail productDetail : productDetailList) {
                        SDKLogger.d(TAG,"QueryPurchaseDetailSuccess"+productDetail.toString());
                        launchPurchaseFlowAsync(productDetail,developerPayload);
                    }
                }
            } else {
                onPayFail(result.getResponseCode(),result.getMessage());
            }
        });
    }

    private void queryPurchaseDetail(List<String> productIdsDetail, ProductDetailsListener listener) {
        executeRequest(() -> {
            ProductDetailsParams productDetailsParams =
                    ProductDetailsParams.newBuilder()
                            .setProductType("inapp")
                            .setProductIdList(productIdsDetail)
                            .build();
            mPurchaseClient.queryProductDetailsAsync(productDetailsParams, listener);
        });
    }

    /**
     * Only the product id is taken from the detail. The flow is launched on the static mActivity,
     * and its result arrives in the constructor's updates listener.
     */
    public void launchPurchaseFlowAsync(ProductDetail productDetail,String developerPayload) {
            executeRequest(() -> {
                PurchaseFlowParams purchaseFlowParams =
                        PurchaseFlowParams.newBuilder()
                                .setDeveloperPayload(developerPayload)
                                .setProductType("inapp")
                                .setProductId(productDetail.getProductId())
                                .build();
                mPurchaseClient.launchPurchaseFlow(mActivity, purchaseFlowParams);
                SDKLogger.d(TAG,"launchPurchaseFlowAsync");
            });
    }

    private void handlePurchases(PurchaseData purchaseData) {

        SDKLogger.e(TAG, "consumeItem() :: getProductId - " + purchaseData.getProductId() + " getPurchaseId -" + purchaseData.getProductId());
            // A cached order means this product was ordered through the SDK. Its token is
            // refreshed and saved before the branches below read it.
            OrderCache orderCache = OrderCacheManager.readOrderInfo(mActivity, "OneStore"+purchaseData.getProductId());
            if (orderCache != null) {
                orderCache.setToken(purchaseData.getPurchaseToken());
                OrderCacheManager.writeOrderInfo(mActivity, "OneStore" + purchaseData.getProductId(), orderCache);
                // The server has already accepted this purchase, so it is only consumed and not
                // notified again.
                if (orderCache.isNotified()) {
                    SDKLogger.e(TAG, "Notified, direct consume!");
                    consumeAsync(purchaseData);
                    return;
                } else {
                    // An order cached for a different logged-in user is left alone: it is neither
                    // notified nor consumed.
                    if(!orderCache.getUuid().equals(MFContext.UID)){
                        SDKLogger.e(TAG, "Different user");
                        return;
                    }
                }
                // The cached price becomes the global price that the success branch and uploadLog
                // read. Without a cached order, whatever value was set earlier is used.
                MFContext.PRODUCT_PRICE=orderCache.getPrice();
                SDKLogger.d(TAG,"ReadOrderChase:"+orderCache.toString());
            }
            // Sends the raw purchase JSON, signature and payload for server checking. Only the
            // exact response "ok" counts as success.
            ApiService.OneStoreNotify(purchaseData.getOriginalJson(), purchaseData.getSignature(), purchaseData.getDeveloperPayload(), new IResponse() {
                @Override
                public void onSuccess(String response) {
                    if (response.equals("ok")) {
                        // The global price string is parsed for the event, so "4.99" becomes 4.99.
                        double price=Double.parseDouble(MFContext.PRODUCT_PRICE);
                        FBAppsflyer.getInstance().payEvent(mActivity,purchaseData.getDeveloperPayload(),price);
                        // Null when no order was cached for this product.
                        if(orderCache!=null){
                            orderCache.setNotified(true);
                        }
                        // The consume starts before the success callbacks. Its own result arrives
                        // later in consumeListener.
                        consumeAsync(purchaseData);
                        if (mCallback != null) {
                            mCallback.onPurchaseSuccess(purchaseData.getProductId());
                        }
                        SDKLogger.d(TAG, "OneStoreNotifySuccess");
                        onPaySuccess(purchaseData.getProductId());
                    } else {
                        // The server rejected the purchase. The failure is logged, and if the log
                        // call is acknowledged with code 10770, uploadLog consumes the purchase
                        // anyway.
                        uploadLog(purchaseData,21002,"OneStoreNotifyFailed");
                        onPayFail(21002,"OneStoreNotifyFailed");
                    }
                    // Runs on both branches. After a success the entry is saved as notified, so if
                    // the same purchase is delivered again, it is consumed directly.
                    OrderCacheManager.writeOrderInfo(mActivity, "OneStore" + purchaseData.getProductId(), orderCache);
                    SDKLogger.i("WriteOrderId",String.valueOf(orderCache));

                }

                @Override
                public void onFailed(int code, String message) {
                    // Network or server failure: no log is uploaded and nothing is consumed, so
                    // the purchase stays owned.
                    onPayFail(code,"OneStoreNotifyFailed::"+message);
                }

                @Override
                public void onSuccess(Object o) {
                }
            });

    }

    private void uploadLog(PurchaseData purchase,int failedcode,String failedreason){
        ApiService.Log(purchase.getOriginalJson(),
                purchase.getOrderId(), MFContext.PRODUCT_PRICE, purchase.getDeveloperPayload(), purchase.getPurchaseTime(),failedcode,failedreason, new IResponse() {
                    @Override
                    public void onSuccess(String response) {
                        SDKLogger.d(TAG, "Upload onSuccess : " + response);
                        try {
                            BaseResponse<String> baseResponse = JSONObject.parseObject(response, new TypeReference<BaseResponse<String>>() {
                            });
                            // Only messageCode 10770 consumes the purchase. Any other code, or a
                            // parse exception, leaves it unconsumed.
                            if (baseResponse.messageCode == 10770) {
                                SDKLogger.d(TAG, "Upload log success");
                                consumeAsync(purchase);
                            }
                        } catch (Exception exception) {
                            SDKLogger.e(TAG, exception.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(int code, String reason) {
                        SDKLogger.e(TAG, reason);
                    }

                    @Override
                    public void onSuccess(Object o) {
                    }
                });
    }

    private void consumeAsync(PurchaseData purchaseData) {
        executeRequest(() -> {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseData(purchaseData)
                            .setDeveloperPayload(purchaseData.getDeveloperPayload()).build();
            mPurchaseClient.consumeAsync(consumeParams, consumeListener);
            SDKLogger.d(TAG,"ConsumeAsync");
        });
    }

    /**
     * When connected, the request runs at once on the caller's thread. Otherwise it runs inside
     * the setup callback. Two requests made before setup finishes each start their own connection.
     */
    private void executeRequest(Runnable runnable) {
        if (isConnected) {
            runnable.run();
        } else startConnectService(runnable);// Connect first, then run the request
    }

    private void startConnectService(Runnable executeOnSuccess) {
        mPurchaseClient.startConnection(new PurchaseClientStateListener() {
            @Override
            public void onSetupFinished(IapResult result) {
                SDKLogger.d(TAG, "OneStore setup finished");
                // Set before running the request, so requests issued from the listeners that
                // follow skip reconnecting.
                isConnected = true;
                executeOnSuccess.run();
            }

            @Override
            public void onServiceDisconnected() {
                // The next request reconnects
                isConnected = false;
            }
        });
    }

    /**
     * Asks the user to sign in, with a Korean message. Choosing Yes starts the sign-in flow, but
     * its result is ignored, so the failed request is not repeated automatically.
     */
    private void loadLoginFlow() {
        SDKLogger.d(TAG, "loadLoginFlow()");
        if (mPurchaseClient == null) {
            SDKLogger.d(TAG, "PurchaseClient is not initialized");
            return;
        }
        if (mActivity == null) return;
        alertDecision( "원스토어 계정 정보를 확인 할 수 없습니다. 로그인 하시겠습니까?",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AuthManager.getInstance(mActivity).launchSignInFlow(mActivity, new OnAuthListener() {
                    @Override
                    public void onResponse(SignInResult signInResult) {

                    }
                });
            }
        });


    }

    /**
     * Does nothing without an activity. The outcome is handled by installIapResultListener.
     */
    private void updateOrInstallOneStoreService() {
        if (mActivity != null) {
            mPurchaseClient.launchUpdateOrInstallFlow(mActivity, installIapResultListener);
        }
    }

    /**
     * Posted to the UI thread so callers on any thread can show it. Choosing No only dismisses the
     * dialog.
     */
    private void alertDecision(String title, DialogInterface.OnClickListener onClickListener) {
        if (mActivity == null) return;
        mActivity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage(title)
                    .setPositiveButton("Yes", onClickListener)
                    .setNegativeButton("No", null)
                    .create().show();
        });
    }

    /**
     * The login and update branches do not call Callback.onError, so a waiting screen is not
     * closed on them. Other errors are passed on as the message followed by the code, so message
     * "x" with code 3 becomes "x(3)".
     */
    private void handleError(IapResult result) {
        // 10: login needed, 11: update needed
        if (result.getResponseCode() == 10) {
            SDKLogger.d(TAG, "handleErrorCode() NEED_LOGIN");
            loadLoginFlow();
        } else if (result.getResponseCode() == 11) {
            SDKLogger.d(TAG, "handleErrorCode() NEED_UPDATE");
            updateOrInstallOneStoreService();
        } else {
            final String error = result.getMessage() + "(" + result.getResponseCode() + ")";
            SDKLogger.e(TAG, "handleErrorCode() error: " + error);
            if (mCallback != null) {
                mCallback.onError(error);
            }
        }
    }
    /**
     * 失败回调
     */
    private void onPayFail(int code, String msg){
        // Requires MFSdk.mfContext and its listener to be set. The global listener is told first,
        // then the Callback.
        MFSdk.mfContext.imfListener.onFailed(3, code, msg);
        if (mCallback != null) {
            mCallback.onError(msg);
        }
    }
    /**
     * 成功回调
     */
    private void onPaySuccess(String productId){
        // Reports to the global listener only. The Callback's success call is made separately in
        // handlePurchases.
        MFSdk.mfContext.imfListener.onSuccess(3,productId);
    }

    /**
     * Does nothing if already destroyed. mInstance is kept, but because mActivity is now null, the
     * next getInstance builds a new manager.
     */
    public void onDestroy() {
        if (mPurchaseClient != null) {
            mPurchaseClient.endConnection();
            mPurchaseClient = null;
            mActivity = null;
            isConnected = false;
        }
    }
}
