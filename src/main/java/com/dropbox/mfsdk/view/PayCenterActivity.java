/*
 * Hosts a full-screen web payment page and turns the page's JavaScript callbacks into SDK actions.
 * onCreate builds the window and layout, then init reads the page URL, product id, price and extra
 * info from the launching intent and loads the URL in a web view that has a script bridge
 * attached. The page ends the flow by calling one bridge method. That method reports success or
 * failure to the SDK listener, hands off to another payment path, or opens a browser, and then
 * finishes the activity. Product, price and extra info are kept in fields so the bridge methods
 * can pass them on.
 */
package com.dropbox.mfsdk.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.base.MFContext;
import com.dropbox.mfsdk.entry.OrderCache;
import com.dropbox.mfsdk.onestore.OneStorePay;
import com.dropbox.mfsdk.utils.OrderCacheManager;
import com.dropbox.mfsdk.utils.SDKLogger;

import java.util.Date;

public class PayCenterActivity extends FragmentActivity {

    private CProgressDialog mProgressDialog;

    private String request;
    private String productId;
    private String price;
    private String extInfo;
    private FrameLayout rootView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Window window = getWindow();

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Whenever system UI visibility changes, the SDK is asked to hide the navigation bar
        // again, so the page stays immersive.
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                MFSdk.getInstance().hideNav(PayCenterActivity.this);
            }
        });


        mProgressDialog = CProgressDialog.createDialog(PayCenterActivity.this);
        // The layout and the back view id are looked up by name at runtime, so the host package
        // must define a layout mf_view_web and an id back; getIdentifier returns 0 when a name is
        // absent.
        rootView = (FrameLayout) LayoutInflater.from(this).inflate(this.getResources().getIdentifier("mf_view_web","layout",getPackageName()), null);
        setContentView(rootView);
        init();
    }

    private void init() {
        // The intent extras use key R for the page URL and P for the product id; any missing extra
        // leaves its field null.
        request = getIntent().getStringExtra("R");
        productId = getIntent().getStringExtra("P");
        extInfo = getIntent().getStringExtra("extInfo");
        price = getIntent().getStringExtra("price");
        MFWebView mWebView = new MFWebView(this);
        // Index 0 places the web view beneath the inflated layout's other children, so the back
        // control is drawn on top of the page.
        rootView.addView(mWebView,0);
        findViewById(this.getResources().getIdentifier("back","id",getPackageName())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PayCenterActivity.this.finish();
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });

        // The client and bridge are attached before loadUrl, so the first page load already has
        // both.
        mWebView.setWebViewClient(webViewClient);
        // Page scripts reach the JsObject methods through the global name given here.
        mWebView.addJavascriptInterface(new JsObject(), "Morefun");

        mWebView.loadUrl(request);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            try {
                // Only URLs with this payment scheme prefix are sent to an external app via
                // ACTION_VIEW, and returning true keeps the web view from loading them. If no app
                // can handle the URL, startActivity throws and the catch falls back to default
                // handling.
                if (request.getUrl().toString().startsWith("weixin://wap/pay?")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(request.getUrl());
                    startActivity(intent);
                    return true;
                }
            } catch (Exception e) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            return super.shouldOverrideUrlLoading(view, request);
        }
    };

    /**
     * The web view calls these methods from page scripts on a background thread, not the UI
     * thread.
     */
    private class JsObject{

        @JavascriptInterface
        public void onClose(String msg){
            // Both listener calls in this class pass 3 as the first argument, and the failure call
            // adds 356 as its code.
            MFSdk.mfContext.imfListener.onSuccess(3,"success");
            finish();
        }

        @JavascriptInterface
        public void onPayError(String msg){
            MFSdk.mfContext.imfListener.onFailed(3, 356,"failed");
            finish();
        }

        @JavascriptInterface
        public void onCallGooglePay(String msg){
            MFSdk.getInstance().GooglePay(PayCenterActivity.this,productId,price,extInfo);
            finish();
        }

        @JavascriptInterface
        public void onCallOneStore(String orderId){

            // One Date supplies both the create and order times, so the two always match.
            Date date = new Date();

            OrderCache cache = new OrderCache.Builder()
                    .setProductId(productId)
                    .setExtInfo(extInfo==null||extInfo.isEmpty()? "null or empty":extInfo)
                    .setCreateTime(date.getTime())
                    .setCreateTimeString(date.toString())
                    .setOrderTime(date.getTime())
                    .setOrderTimeString(date.toString())
                    .setOrderId(orderId)
                    .setUuid(MFContext.UID)
                    .setChannel("OneStore")
                    .setPrice(price)
                    .setLock(true)
                    .build();

            // The record is keyed by the channel name plus the product id, and it is written
            // before the store activity starts.
            OrderCacheManager.writeOrderInfo(PayCenterActivity.this,"OneStore"+productId,cache);

            SDKLogger.i("WriteOrderCache",cache.toString());

            Intent intent = new Intent(PayCenterActivity.this,OneStorePay.class);
            // SINGLE_TOP reuses an instance already at the top of the task instead of stacking a
            // new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("sku",productId);
            intent.putExtra("extraData",orderId);
            intent.putExtra("price",price);
            intent.putExtra("extInfo",extInfo);
            startActivity(intent);
            finish();

        }

        @JavascriptInterface
        public void onActivateBrowser(String msg){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The page supplies this URL string unchanged; Uri.parse does not validate it.
            Uri content_url = Uri.parse(msg);
            intent.setData(content_url);
            startActivity(intent);
            finish();
        }

    }

    @Override
    public void finish() {
        // The dialog is dismissed before the activity finishes, so its window does not outlive the
        // activity.
        if (mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        super.finish();
    }
}
