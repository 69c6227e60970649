/* Stand-in for the OneStore sign-in SDK, which is not served here: see GaaSignInClient. */
package com.gaa.sdk.base;

public interface ResultListener {
    void onResponse(int code, String message);
}
