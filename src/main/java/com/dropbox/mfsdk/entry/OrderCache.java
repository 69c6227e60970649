/*
 * Records one pending store order on the device, serializable so that ECache can write it to a
 * file. The Builder fills one instance field by field, and build returns that same instance. After
 * creation only the order id, the token and the notified flag can change. toString prints the
 * readable time strings instead of the raw millisecond values and leaves out the token.
 */
package com.dropbox.mfsdk.entry;

import java.io.Serializable;

/**
 * A store order kept on the device until its purchase is consumed.
 */
public class OrderCache implements Serializable {
    private String productId;
    private String extInfo;
    /**
     * Raw creation time in milliseconds; it sits beside createTimeString, and only the string is
     * printed by toString.
     */
    private long createTime;
    private String createTimeString;
    private long orderTime;
    private String orderTimeString;
    private String orderId;
    private String uuid;
    private String channel;
    private String price;
    private boolean lock;
    /**
     * Set only after creation, through setToken, and never printed.
     */
    private String token;
    private boolean notified;

    public long getCreateTime() {
        return createTime;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getPrice() {
        return price;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    /**
     * Prints the formatted time strings, so an order built without them shows createTime=null even
     * when the raw time is set.
     */
    @Override
    public String toString() {
        return "OrderCache{productId=" + productId + ", extInfo=" + extInfo + ", createTime=" + createTimeString
                + ", orderTime=" + orderTimeString + ", orderId=" + orderId + ", uuid=" + uuid + ", channel=" + channel
                + ", price=" + price + ", lock=" + lock + ", notified=" + notified + "}";
    }

    public static class Builder {
        /**
         * The builder writes straight into this object and build hands it out without a copy, so
         * setters called on the builder after build still change the built order.
         */
        private final OrderCache cache = new OrderCache();

        public Builder setProductId(String productId) {
            cache.productId = productId;
            return this;
        }

        public Builder setExtInfo(String extInfo) {
            cache.extInfo = extInfo;
            return this;
        }

        public Builder setCreateTime(long createTime) {
            cache.createTime = createTime;
            return this;
        }

        public Builder setCreateTimeString(String createTimeString) {
            cache.createTimeString = createTimeString;
            return this;
        }

        public Builder setOrderTime(long orderTime) {
            cache.orderTime = orderTime;
            return this;
        }

        public Builder setOrderTimeString(String orderTimeString) {
            cache.orderTimeString = orderTimeString;
            return this;
        }

        public Builder setOrderId(String orderId) {
            cache.orderId = orderId;
            return this;
        }

        public Builder setUuid(String uuid) {
            cache.uuid = uuid;
            return this;
        }

        public Builder setChannel(String channel) {
            cache.channel = channel;
            return this;
        }

        public Builder setPrice(String price) {
            cache.price = price;
            return this;
        }

        public Builder setLock(boolean lock) {
            cache.lock = lock;
            return this;
        }

        public OrderCache build() {
            return cache;
        }
    }
}
