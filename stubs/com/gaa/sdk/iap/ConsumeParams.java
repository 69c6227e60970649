/* Stand-in for the OneStore IAP SDK, which is not served here: see PurchaseClient. */
package com.gaa.sdk.iap;

public class ConsumeParams {
    PurchaseData purchaseData;

    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseData(PurchaseData purchaseData) {
        this.purchaseData = purchaseData;
        return this;
    }

    /** The payload travels inside the purchase data. */
    public ConsumeParams setDeveloperPayload(String developerPayload) {
        return this;
    }

    public ConsumeParams build() {
        return this;
    }
}
