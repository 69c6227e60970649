/*
 * Stand-in for the OneStore sign-in SDK (com.gaa.sdk.auth), a sign-in service that is not served
 * here. Signing in or updating clears the store's matching PurchaseClient.storeError; answers
 * come through the main looper.
 */
package com.gaa.sdk.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.gaa.sdk.base.ResultListener;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseClient;

public class GaaSignInClient {
    private final Handler main = new Handler(Looper.getMainLooper());

    public static GaaSignInClient getClient(Activity activity) {
        return new GaaSignInClient();
    }

    public void launchSignInFlow(Activity activity, OnAuthListener listener) {
        if (PurchaseClient.storeError == IapResult.RESULT_NEED_LOGIN) {
            PurchaseClient.storeError = 0;
        }
        main.post(() -> listener.onResponse(new SignInResult()));
    }

    public void launchUpdateOrInstallFlow(Activity activity, ResultListener listener) {
        if (PurchaseClient.storeError == IapResult.RESULT_NEED_UPDATE) {
            PurchaseClient.storeError = 0;
        }
        main.post(() -> listener.onResponse(IapResult.RESULT_OK, "OK"));
    }
}
