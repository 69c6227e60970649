package com.dropbox.mfsdk.utils;

import android.content.Context;

import com.dropbox.mfsdk.entry.OrderCache;

/**
 * One order per key in ECache.
 */
public class OrderCacheManager {
    public static OrderCache readOrderInfo(Context context, String key) {
        return (OrderCache) ECache.get(context).getAsObject(key);
    }

    /**
     * A null order is stored as null and reads back as no order.
     */
    public static void writeOrderInfo(Context context, String key, OrderCache cache) {
        ECache.get(context).put(key, cache);
    }

    public static void updateOrderId(Context context, String key, String orderId) {
        OrderCache cache = readOrderInfo(context, key);
        if (cache != null) {
            cache.setOrderId(orderId);
            writeOrderInfo(context, key, cache);
        }
    }

    public static void removeOrderInfo(Context context, String key) {
        ECache.get(context).remove(key);
    }
}
