/*
 * A full-screen Activity with an empty layout that blocks touches. It starts a purchase for its
 * "sku" and "extraData" intent extras through the shared billing manager and closes itself when
 * the manager reports an error or a finished consume.
 */
package com.dropbox.mfsdk.onestore;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.dropbox.mfsdk.utils.SDKLogger;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseData;

public class OneStorePay extends Activity implements OneStoreBillingManager.Callback {
    private static final String TAG = OneStorePay.class.getSimpleName();
    private OneStoreBillingManager billingManager;
    /**
     * 唯一商品id
     */
    private String sku = "";
    private String extraData = "";
    /**
     * Base64 encoded public key.
     */
    public static String mBase64PublicKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView for the title bar to be removed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout mLayout = new LinearLayout(this);
        mLayout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        mLayout.setBackgroundDrawable(null);
        mLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch on the layout while the purchase runs.
                return true;
            }
        });
        setContentView(mLayout);
        sku = getIntent().getStringExtra("sku");
        extraData = getIntent().getStringExtra("extraData");
        // setCallback replaces any previous screen's callback. The manager keeps its earlier
        // Activity unless onDestroy cleared it.
        billingManager = OneStoreBillingManager.getInstance(this);
        billingManager.setCallback(this);
        billingManager.launchPurchase(sku, extraData);
    }

    /**
     * Left empty because the screen is closed in onConsumeFinished, which follows the consume that
     * starts before this call.
     */
    @Override
    public void onPurchaseSuccess(String productId) {

    }

    @Override
    public void onError(String reason) {

        SDKLogger.i(TAG, "Removed purchase :" + sku);
        finish();
    }

    @Override
    public void onConsumeFinished(PurchaseData purchaseData, IapResult result) {
        finish();
    }
}
