/*
 * Wraps a GaaSignInClient built from an Activity and forwards the sign-in and update-or-install
 * flows to it, giving out one shared instance through getInstance.
 */
package com.dropbox.mfsdk.onestore;

import android.app.Activity;

import com.gaa.sdk.auth.GaaSignInClient;
import com.gaa.sdk.auth.OnAuthListener;
import com.gaa.sdk.base.ResultListener;

public class AuthManager {
    private static volatile AuthManager manager = null;
    private GaaSignInClient client = null;

    /**
     * Builds the instance on the first call only. The client stays bound to that first Activity,
     * and the Activity passed on any later call is ignored.
     */
    public static AuthManager getInstance(Activity activity) {
        if(manager == null) {
            manager = new AuthManager(activity);
        }
        return manager;
    }

    public AuthManager(Activity activity) {
        this.client = GaaSignInClient.getClient(activity);
    }

    public void launchSignInFlow(Activity activity, OnAuthListener onAuthListener) {
        client.launchSignInFlow(activity, onAuthListener);
    }

    public void launchUpdateOrInstall(Activity activity, ResultListener resultListener) {
        client.launchUpdateOrInstallFlow(activity, resultListener);
    }
}
