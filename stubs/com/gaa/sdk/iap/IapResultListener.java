/* Stand-in for the OneStore IAP SDK, which is not served here: see PurchaseClient. */
package com.gaa.sdk.iap;

public interface IapResultListener {
    void onResponse(IapResult result);
}
