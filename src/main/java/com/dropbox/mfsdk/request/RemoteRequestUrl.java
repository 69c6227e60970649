/*
 * Builds each endpoint URL by appending a fixed path to BASE at call time, so the URLs follow any
 * later change to BASE.
 */
package com.dropbox.mfsdk.request;

/**
 * The server's endpoints, on the base address read at AppInit from the string resource mf_server.
 */
public class RemoteRequestUrl {
    /**
     * Empty until AppInit sets it. Paths are appended directly, so BASE needs a trailing slash:
     * "s/" plus "login" gives "s/login".
     */
    public static String BASE = "";

    public static String Config() {
        return BASE + "config";
    }

    public static String Login() {
        return BASE + "login";
    }

    public static String CreateOrder() {
        return BASE + "order";
    }

    public static String OneStoreNotify() {
        return BASE + "notify/onestore";
    }

    public static String GooglePlayNotify() {
        return BASE + "notify/googleplay";
    }

    public static String Log() {
        return BASE + "log";
    }

    public static String PayCenter() {
        return BASE + "paycenter";
    }

    public static String Mol() {
        return BASE + "mol";
    }
}
