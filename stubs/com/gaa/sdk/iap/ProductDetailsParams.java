/* Stand-in for the OneStore IAP SDK, which is not served here: see PurchaseClient. */
package com.gaa.sdk.iap;

import java.util.List;

public class ProductDetailsParams {
    List<String> productIdList;

    public static ProductDetailsParams newBuilder() {
        return new ProductDetailsParams();
    }

    /** The stand-in sells only in-app products. */
    public ProductDetailsParams setProductType(String productType) {
        return this;
    }

    public ProductDetailsParams setProductIdList(List<String> productIdList) {
        this.productIdList = productIdList;
        return this;
    }

    public ProductDetailsParams build() {
        return this;
    }
}
