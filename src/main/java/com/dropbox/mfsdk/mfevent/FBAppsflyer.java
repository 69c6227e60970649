/*
 * Logs one purchase to both Facebook app events and AppsFlyer, in US dollars and tagged with the
 * order id. One eagerly created instance is shared.
 */
package com.dropbox.mfsdk.mfevent;

import android.app.Activity;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/**
 * Logs purchases with Facebook's and AppsFlyer's event loggers.
 */
public class FBAppsflyer {
    private static final FBAppsflyer instance = new FBAppsflyer();

    public static FBAppsflyer getInstance() {
        return instance;
    }

    public void payEvent(Activity activity, String orderId, double price) {
        Bundle parameters = new Bundle();
        parameters.putString("fb_order_id", orderId);
        // BigDecimal.valueOf uses the double's shortest text form, so 1.99 is logged as 1.99 and
        // not as a long binary expansion.
        AppEventsLogger.newLogger(activity).logPurchase(BigDecimal.valueOf(price), Currency.getInstance("USD"), parameters);
        Map<String, Object> values = new HashMap<>();
        values.put("af_order_id", orderId);
        values.put("af_revenue", price);
        values.put("af_currency", "USD");
        AppsFlyerLib.getInstance().logEvent(activity, "af_purchase", values);
    }
}
