package com.dropbox.mfsdk.utils;

import java.util.Date;

public class DateUtils {
    private static final long ORDER_LIFETIME = 60 * 60 * 1000L;

    /**
     * An order expires one hour after it was created.
     */
    public static boolean checkOrderExpire(long createTime) {
        return new Date().getTime() - createTime > ORDER_LIFETIME;
    }
}
