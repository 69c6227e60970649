/* Stand-in for the OneStore IAP SDK, which is not served here: see PurchaseClient. */
package com.gaa.sdk.iap;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

/**
 * A paid purchase: its JSON, signed by the store.
 */
public class PurchaseData {
    private final JSONObject json = new JSONObject();

    public PurchaseData(String productId, String developerPayload) {
        json.put("orderId", "ONESTORE-" + UUID.randomUUID());
        json.put("productId", productId);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseToken", UUID.randomUUID().toString());
        json.put("developerPayload", developerPayload);
    }

    public String getProductId() {
        return json.getString("productId");
    }

    public String getOrderId() {
        return json.getString("orderId");
    }

    public long getPurchaseTime() {
        return json.getLongValue("purchaseTime");
    }

    public String getPurchaseToken() {
        return json.getString("purchaseToken");
    }

    public String getDeveloperPayload() {
        return json.getString("developerPayload");
    }

    public String getOriginalJson() {
        return json.toJSONString();
    }

    /**
     * Gives the hex of the JSON string's hash code, which StandInServer also computes, rather than
     * a signature made with the store's key as OneStore gives.
     */
    public String getSignature() {
        return Integer.toHexString(getOriginalJson().hashCode());
    }
}
