/* Stand-in for the OneStore sign-in SDK, which is not served here: see GaaSignInClient. */
package com.gaa.sdk.auth;

public interface OnAuthListener {
    void onResponse(SignInResult signInResult);
}
