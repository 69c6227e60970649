/* Stand-in for the OneStore IAP SDK, which is not served here: see PurchaseClient. */
package com.gaa.sdk.iap;

public class ProductDetail {
    private final String productId;

    public ProductDetail(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
