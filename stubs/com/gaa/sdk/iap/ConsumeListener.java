/* Stand-in for the OneStore IAP SDK, which is not served here: see PurchaseClient. */
package com.gaa.sdk.iap;

public interface ConsumeListener {
    void onConsumeResponse(IapResult result, PurchaseData purchaseData);
}
