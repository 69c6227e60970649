/*
 * Gives a game its base flow. AppInit stores the app and device ids, points the endpoints at the
 * server and caches the server config. initAndLogin stores the key and listener and logs the
 * device in. GooglePay creates a server order, runs the Play billing flow, has the server check
 * each purchase and then consumes it. The static MFContext fields and the cached "token" connect
 * these steps, so AppInit and login must run before GooglePay. Subclasses supply the other store
 * and pay-center entry points, and the listener hears type 1 for login and type 3 for pay.
 */
package com.dropbox.mfsdk.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.dropbox.mfsdk.entry.GPOrder;
import com.dropbox.mfsdk.entry.MFConfig;
import com.dropbox.mfsdk.myinterface.IMFListener;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.response.IResponse;
import com.dropbox.mfsdk.utils.ECache;
import com.dropbox.mfsdk.utils.SDKLogger;

/**
 * The SDK's base: init, login, Google Play pay and the base cleanup.
 */
public abstract class MF {
    /**
     * Static, so every instance and every callback in this class share one game listener;
     * initAndLogin sets it.
     */
    public static IMFListener imfListener;
    /**
     * One shared MFContext object; only its listener field is per-instance, the rest of MFContext
     * is static.
     */
    public static MFContext mfContext = new MFContext();
    /**
     * The Play client of the latest GooglePay call; each call replaces it and onDestroy ends it.
     */
    private BillingClient billingClient;

    /**
     * Keeps the app id and the device id, reads the server setting (the string resource mf_server)
     * and caches the server's config as "mf_config".
     */
    public void AppInit(Application application, String appid) {
        MFContext.appid = appid;
        // ANDROID_ID becomes the device id sent at login, so each device is logged in as its own
        // user.
        MFContext.androidId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Looks the resource up by name at run time; a missing mf_server resource gives id 0, and
        // getString then throws.
        RemoteRequestUrl.BASE = application.getString(application.getResources()
                .getIdentifier("mf_server", "string", application.getPackageName()));
        ApiService.getConfig(appid, new IResponse<MFConfig>() {
            @Override
            public void onSuccess(MFConfig config) {
                // Overwrites any earlier config. On failure the old cached copy stays in place and
                // the error is only logged.
                ECache.get(application).put("mf_config", config);
            }

            @Override
            public void onFailed(int code, String message) {
                SDKLogger.e("MFConfig", code + ": " + message);
            }
        });
    }

    /**
     * Logs in: the user id goes to MFContext.UID, the token to ECache as "token", and the listener
     * hears onSuccess(1, uid) or onFailed(1, code, message).
     */
    public void initAndLogin(Context context, String appid, String appkey, IMFListener imfListener) {
        MFContext.appid = appid;
        MFContext.appkey = appkey;
        MF.imfListener = imfListener;
        mfContext.imfListener = imfListener;
        // Uses MFContext.androidId from AppInit; if AppInit has not run it is null and is sent as
        // the text "null".
        ApiService.login(appid, MFContext.androidId, new IResponse<JSONObject>() {
            @Override
            public void onSuccess(JSONObject user) {
                // The uuid is kept in memory for later orders, while the token is written to disk
                // for GooglePay to read back.
                MFContext.UID = user.getString("uuid");
                ECache.get(context).put("token", user.getString("token"));
                imfListener.onSuccess(1, MFContext.UID);
            }

            @Override
            public void onFailed(int code, String message) {
                imfListener.onFailed(1, code, message);
            }
        });
    }

    public abstract void OpenPayCenter(Context context, String local_id, String price, String extInfo);

    public abstract void loopRequestOneStorePurchases();

    public abstract void requestSamSungPurchases();

    /**
     * Google Play: a server order, the billing flow carrying the order id, the server's check of
     * the purchase, then consume and onSuccess(3, sku). The context is the game's activity.
     */
    public void GooglePay(Context context, String sku, String price, String extInfo) {
        // Read from the cache that initAndLogin wrote; without a login it is null and is sent as
        // "null".
        String token = ECache.get(context).getAsString("token");
        ApiService.createOrder(MFContext.UID, sku, token, extInfo, "GooglePlay", new IResponse<GPOrder>() {
            @Override
            public void onSuccess(GPOrder gpOrder) {
                // Ends the previous call's client so only one Play connection stays open.
                if (billingClient != null) {
                    billingClient.endConnection();
                }
                // The purchases listener reads the field billingClient, not the local client, so
                // notifyGooglePlay consumes through whichever client is current when a purchase
                // arrives.
                BillingClient client = BillingClient.newBuilder(context).setListener((result, purchases) -> {
                    // A cancel, an error or a null list all go to onFailed with the Play response
                    // code and debug text.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
                        imfListener.onFailed(3, result.getResponseCode(), result.getDebugMessage());
                        return;
                    }
                    // Each purchase in the update is sent to the server with this call's order id.
                    for (Purchase purchase : purchases) {
                        notifyGooglePlay(billingClient, purchase, sku, gpOrder.order_id);
                    }
                }).build();
                // Stored before connecting, so onDestroy can also end a connection that is still
                // being set up.
                billingClient = client;
                client.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult result) {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            imfListener.onFailed(3, result.getResponseCode(), result.getDebugMessage());
                            return;
                        }
                        client.launchBillingFlow((Activity) context, BillingFlowParams.newBuilder()
                                .setSku(sku).setObfuscatedAccountId(gpOrder.order_id).build());
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // The next GooglePay connects a new client.
                    }
                });
            }

            @Override
            public void onFailed(int code, String message) {
                // Failures from the order call reach the game as type 3 with the server's code or
                // the HTTP status.
                imfListener.onFailed(3, code, message);
            }
        });
    }

    /**
     * Only the body "ok" from the server lets the purchase be consumed.
     */
    private void notifyGooglePlay(BillingClient client, Purchase purchase, String sku, String orderId) {
        // Sends the purchase's JSON and signature with the order id as payload. The reply is read
        // as plain text because the call passes no type.
        ApiService.GooglePlayNotify(purchase.getOriginalJson(), purchase.getSignature(), orderId, new IResponse<String>() {
            @Override
            public void onSuccess(String response) {
                // Any other body, an empty one included, is reported as code 21002, and the
                // purchase stays unconsumed.
                if (!response.equals("ok")) {
                    imfListener.onFailed(3, 21002, "GooglePlayNotifyFailed");
                    return;
                }
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // Consuming lets the same product be bought again, and the game hears the sku only
                // after consumption succeeds.
                client.consumeAsync(params, (result, purchaseToken) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        imfListener.onSuccess(3, sku);
                    } else {
                        imfListener.onFailed(3, result.getResponseCode(), result.getDebugMessage());
                    }
                });
            }

            @Override
            public void onFailed(int code, String message) {
                imfListener.onFailed(3, code, message);
            }
        });
    }

    public void hideNav(Activity activity) {
        // Hides both the navigation and status bars in sticky immersive mode, so a swipe brings
        // the bars back only briefly.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * The base cleanup: ends the Google Play connection.
     */
    public void onDestroy(Context context) {
        // Setting the field to null makes a later GooglePay start from a new client and makes
        // repeated onDestroy calls harmless.
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }
}
