/*
 * MFSdk is a lazily created singleton that sends in-app purchase requests either to a local store
 * flow or to a web pay page. The public pay entry points check that the SDK is initialised, the
 * user is logged in and extInfo is given. They then read the cached "mf_config" to pick a route:
 * Google Play or OneStore, or else a signed pay-center URL opened in PayCenterActivity. The
 * OneStore flow caches the pending order under "OneStore"+sku, asks the server for an order id,
 * and then launches the OneStorePay activity. All routes share static MFContext fields (UID,
 * appid, PAY_CHANNEL, androidId, SDK_VERSION) and the login token cached in ECache under "token",
 * so initAndLogin must have run first.
 */
package com.dropbox.mfsdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.dropbox.mfsdk.base.ApiService;
import com.dropbox.mfsdk.base.MF;
import com.dropbox.mfsdk.base.MFContext;
import com.dropbox.mfsdk.entry.GPOrder;
import com.dropbox.mfsdk.entry.MFConfig;
import com.dropbox.mfsdk.entry.OrderCache;
import com.dropbox.mfsdk.myinterface.IMFListener;
import com.dropbox.mfsdk.onestore.OneStoreBillingManager;
import com.dropbox.mfsdk.onestore.OneStorePay;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.response.IResponse;
import com.dropbox.mfsdk.utils.AppUtils;
import com.dropbox.mfsdk.utils.Crypto;
import com.dropbox.mfsdk.utils.DateUtils;
import com.dropbox.mfsdk.utils.ECache;
import com.dropbox.mfsdk.utils.OrderCacheManager;
import com.dropbox.mfsdk.utils.SDKLogger;
import com.dropbox.mfsdk.view.PayCenterActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton
 */
public class MFSdk extends MF {
    /**
     * Set by getInstance on its first call and reused after that; it is null until then.
     */
    public static MFSdk instance;
    /**
     * Codes for the private OpenPayCenter channel argument, matching its doc (0, 1, 3).
     */
    private static final int CHANNEL_GOOGLE=0;
    private static final int CHANNEL_PAY_CENTER=1;
    private static final int CHANNEL_ONE_STORE=3;

    /**
     * Synchronized so that two threads making the first call cannot each create an instance.
     */
    public static synchronized MFSdk getInstance() {
        if (instance == null) {
            instance = new MFSdk();
        }
        return instance;
    }

    @Override
    public void AppInit(Application application, String appid) {
        super.AppInit(application, appid);
        // Set after super.AppInit; this value is sent and signed as sdk_version in the web pay and
        // MOL requests.
        MFContext.SDK_VERSION = "4.7.9";
    }

    /**
     * 应用初始化并执行登录
     */
    @Override
    public void initAndLogin(Context context, String appid, String appkey, IMFListener imfListener) {
        super.initAndLogin(context, appid, appkey, imfListener);
    }

    /**
     *
     * example :getInstance().loopRequestOneStorePurchases();
     *
     */
    @Override
    public void loopRequestOneStorePurchases(){
        // The manager may not exist yet, for example before any OneStore purchase; in that case
        // the reload is skipped silently.
        if(OneStoreBillingManager.getManager() != null) {
            OneStoreBillingManager.getManager().loadPurchases();
        }
    }

    /**
     * Samsung 购物历史在此不做处理。
     */
    @Override
    public void requestSamSungPurchases() {
    }

    /**
     * 请求支付
     *
     * @param local_id 产品唯一标识符(Sku)
     */
    @Override
    public void OpenPayCenter(Context context, String local_id, String price, String extInfo) {
        // The public entry point defaults to the Google Play channel (0).
        OpenPayCenter(context, local_id , price, extInfo, CHANNEL_GOOGLE);
    }

    /**
     * 请求支付
     *
     * @param local_id 产品唯一标识符(Sku)
     */
    public void OpenPayCenterToOneStore(Context context, String local_id, String price, String extInfo) {
        // Same checks and routing as OpenPayCenter, but the local flow is OneStore (3).
        OpenPayCenter(context, local_id, price, extInfo, CHANNEL_ONE_STORE);
    }

    /**
     * 请求支付功能
     *
     * @param local_id
     * @param channel 商品支付渠道 0=GooglePlay;1=支付中心,3=OneStore
     */
    private void OpenPayCenter(Context context, String local_id, String price, String extInfo, int channel) {
        //Check requirement
        if (imfListener == null) {
            // With no listener there is nobody to report to, so the user only sees a toast and the
            // request is dropped.
            Toast.makeText(context, "Please init first!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both checks use static MFContext state that is filled in by login.
        if (TextUtils.isEmpty(MFContext.UID)) {
            Toast.makeText(context, "Please login first!", Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty or null extInfo is reported as category 3, code 3003 and stops the purchase.
        if (extInfo == null || extInfo.isEmpty() == true) {
            mfContext.imfListener.onFailed(3, 3003, "ExtInfo invalid!");
            return;
        }

        /**
         * 通过config的verify_mode 和 verify_version 验证版本是否允许进入GooglePlay支付.
         * */
        SDKLogger.i("ProductId", local_id);
        // Stored globally before routing so that later steps of either flow can read the price.
        MFContext.PRODUCT_PRICE = price;
        MFConfig config = (MFConfig) ECache.get(context).getAsObject("mf_config");
        // A missing config, verify_mode "on", or verify_version equal to the app's version name
        // selects the local store flow. Example: mode "off", verify_version "1.2.0", app "1.3.0"
        // goes to the web pay center; app "1.2.0" stays local.
        if(config == null || config.getVerify_mode().equals("on") || config.getVerify_version().equals(AppUtils.getAppVersionName(context))) {
            if (config != null) {
                SDKLogger.i("MFSDK", "verify_mode:" + config.getVerify_mode() + "  verify_version:" + config.getVerify_version() + "  AppVersion:" + AppUtils.getAppVersionName(context));
            }
            // Only channels 0 and 3 have a local flow in this branch.
            if(channel == CHANNEL_GOOGLE) {
                GooglePay(context, local_id, price, extInfo);
            }else if(channel == CHANNEL_ONE_STORE){
                OneStorePay(context, local_id, price, extInfo);
            }
        }else {
            openWebPayCenter(context, local_id, price, extInfo);
        }
    }

    /**
     * open pay center on web page.
     * */
    private void openWebPayCenter(Context context, String local_id, String price, String extInfo){

        String token = ECache.get(context).getAsString("token");
        // The same name/value pairs are appended to the URL below; Crypto.MakeSignature turns this
        // map into the signature parameter.
        Map<String, String> data = new HashMap<>();
        data.put("app_id", MFContext.appid);
        data.put("uuid", MFContext.UID);
        data.put("product_id", local_id);
        data.put("tag", "1");
        data.put("token", token);
        data.put("extInfo",extInfo);
        data.put("device_type",MFContext.PAY_CHANNEL);
        data.put("dv_id",MFContext.androidId);
        data.put("sdk_version", MFContext.SDK_VERSION);

        String signature = Crypto.MakeSignature(data);

        final String request = RemoteRequestUrl.PayCenter() + "?app_id=" + MFContext.appid + "&uuid=" + MFContext.UID + "&product_id=" + local_id + "&tag=1"
                     + "&token=" + token + "&extInfo=" + extInfo + "&device_type=" + MFContext.PAY_CHANNEL + "&dv_id=" + MFContext.androidId
                     + "&sdk_version=" + MFContext.SDK_VERSION + "&signature=" + signature;
        // The full request carries the login token, so only the endpoint is logged
        SDKLogger.i("WebRequest", RemoteRequestUrl.PayCenter());

        // FLAG_ACTIVITY_SINGLE_TOP reuses PayCenterActivity if it is already on top; the extras
        // carry the request URL as "R" and the sku as "P".
        Intent intent = new Intent(context, PayCenterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("R", request.trim());
        intent.putExtra("P", local_id.trim());
        intent.putExtra("price", price);
        intent.putExtra("extInfo", extInfo.trim());
        context.startActivity(intent);
    }

    /*
        Note：Pay locally.
     */

    /**
     * 通过 OneStore Local Pay.
     * @param context
     * @param local_id product code.
     * @param extInfo
     */
    public void OneStorePay(final Context context, final String local_id, final String price,final String extInfo){
        // The key is "OneStore" plus the sku, so each product has at most one cached pending
        // order.
        OrderCache data = OrderCacheManager.readOrderInfo(context, "OneStore"+local_id);
        //Prevent operation
        if(data != null && new Date().getTime() - data.getCreateTime() < 10000L){
            SDKLogger.e("OpenPayCenter", "Overbooking");
            return;
        }
        //Order with token still in progress
        if(data != null && data.getToken() != null && DateUtils.checkOrderExpire(data.getCreateTime()) == false) {
            mfContext.imfListener.onFailed(3, 3006, "Purchase in progress.");
            SDKLogger.e("Progressing orderCache:", data.toString());
            return;
        }

        Date mDate = new Date();
        final String cache_name = "OneStore" + local_id;
        // The new entry replaces any old one under the same key. An empty extInfo is stored as a
        // readable placeholder, and lock is set true.
        OrderCache cache = new OrderCache.Builder()
                .setProductId(local_id)
                .setExtInfo((extInfo == null || extInfo.isEmpty()) ? "null or empty" : extInfo)
                .setCreateTime(mDate.getTime())
                .setCreateTimeString(mDate.toString())
                .setOrderTime(mDate.getTime())
                .setOrderTimeString(mDate.toString())
                .setUuid(MFContext.UID)
                .setChannel("OneStore")
                .setPrice(price)
                .setLock(true)
                .build();
        // Written before the server call, so a second tap within 10 s is dropped even while the
        // order request is still pending.
        OrderCacheManager.writeOrderInfo(context, cache_name, cache);
        SDKLogger.i("WriteOrderCache", cache.toString());

        final String token = ECache.get(context).getAsString("token");
        //Request Onestore order.
        ApiService.createOrder(MFContext.UID, local_id, token, extInfo, "OneStore", new IResponse<GPOrder>() {
            @Override
            public void onSuccess(GPOrder gpOrder) {
                // The server's order id is saved into the cached entry and passed to OneStorePay
                // as "extraData", tying the store purchase to this order.
                OrderCacheManager.updateOrderId(context, "OneStore"+local_id, gpOrder.order_id);
                Intent intent = new Intent(context, OneStorePay.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("sku", local_id);
                intent.putExtra("extraData", gpOrder.order_id);
                intent.putExtra("price", price);
                intent.putExtra("extInfo", extInfo);
                // Launched from the callback, so the store screen only opens once an order id
                // exists.
                context.startActivity(intent);
            }

            @Override
            public void onFailed(int errCode, String msg) {
                SDKLogger.e("SDK-GET ORDER", errCode + ": " + msg);
                // The server's error code is forwarded under category 3; the cache entry written
                // above stays, so a retry within 10 s is dropped.
                MFSdk.imfListener.onFailed(3, errCode, msg);
            }
        });

    }

    /**
     * MOL pay center on web page.
     */
    public void MOLPay(Context context, String extInfo) {

        // Same init and login checks as OpenPayCenter, but extInfo is not checked here.
        if (imfListener == null) {
            Toast.makeText(context, "Please init first!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(MFContext.UID)) {
            Toast.makeText(context, "Please login first!", Toast.LENGTH_SHORT).show();
            return;
        }
        String token = ECache.get(context).getAsString("token");
        // Like the pay-center map but with no product_id, since MOL payment is not tied to a sku.
        Map<String, String> data = new HashMap<>();
        data.put("app_id", MFContext.appid);
        data.put("uuid", MFContext.UID);
        data.put("tag", "1");
        data.put("token", token);
        data.put("extInfo",extInfo);
        data.put("device_type",MFContext.PAY_CHANNEL);
        data.put("dv_id",MFContext.androidId);
        data.put("sdk_version", MFContext.SDK_VERSION);

        String sign = Crypto.MakeSignature(data);

        final String mMolRequest = RemoteRequestUrl.Mol() + "?app_id=" + MFContext.appid + "&uuid=" + MFContext.UID + "&tag=1"
                + "&token=" + token + "&extInfo=" + extInfo + "&device_type=" + MFContext.PAY_CHANNEL + "&dv_id=" + MFContext.androidId
                + "&sdk_version=" + MFContext.SDK_VERSION + "&signature=" + sign;
        // The full request carries the login token, so only the endpoint is logged
        SDKLogger.e("MolRequest", RemoteRequestUrl.Mol());

        Intent intent = new Intent(context, PayCenterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("R", mMolRequest);
        // The "P" extra is empty because no product is selected for MOL.
        intent.putExtra("P", "");
        context.startActivity(intent);
    }

    @Override
    public void onDestroy(Context context) {
        // The base class is torn down first, then the OneStore manager is released if one was ever
        // created.
        super.onDestroy(context);

        if(OneStoreBillingManager.getManager() != null)
            OneStoreBillingManager.getManager().onDestroy();
    }

}
