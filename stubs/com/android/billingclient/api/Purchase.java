/* Stand-in for Google Play Billing, which is not served here: see BillingClient. */
package com.android.billingclient.api;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

/**
 * A paid purchase: its JSON, signed by the store.
 */
public class Purchase {
    private final JSONObject json = new JSONObject();

    public Purchase(String productId, String obfuscatedAccountId) {
        json.put("orderId", "GPA." + UUID.randomUUID());
        json.put("productId", productId);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseToken", UUID.randomUUID().toString());
        json.put("obfuscatedAccountId", obfuscatedAccountId);
    }

    public String getPurchaseToken() {
        return json.getString("purchaseToken");
    }

    public String getOriginalJson() {
        return json.toJSONString();
    }

    public String getSignature() {
        return Integer.toHexString(getOriginalJson().hashCode());
    }
}
