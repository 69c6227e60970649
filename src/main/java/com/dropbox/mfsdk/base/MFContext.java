/*
 * Holds the SDK's process-wide session values as static fields, set by init and login and read by
 * the server calls; only the listener belongs to an instance.
 */
package com.dropbox.mfsdk.base;

import com.dropbox.mfsdk.myinterface.IMFListener;

public class MFContext {
    public static String SDK_VERSION;
    public static String UID;
    public static String PRODUCT_PRICE;
    public static String appid;
    public static String appkey;
    public static String PAY_CHANNEL = "android";
    public static String androidId;

    public IMFListener imfListener;
}
