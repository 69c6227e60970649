/* Stand-in for the OneStore IAP SDK, which is not served here: see PurchaseClient. */
package com.gaa.sdk.iap;

public class PurchaseFlowParams {
    String productId;
    String developerPayload;

    public static PurchaseFlowParams newBuilder() {
        return new PurchaseFlowParams();
    }

    /** The stand-in sells only in-app products. */
    public PurchaseFlowParams setProductType(String productType) {
        return this;
    }

    public PurchaseFlowParams setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public PurchaseFlowParams setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
        return this;
    }

    public PurchaseFlowParams build() {
        return this;
    }
}
