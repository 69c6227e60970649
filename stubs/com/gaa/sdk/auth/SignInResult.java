/* Stand-in for the OneStore sign-in SDK, which is not served here: see GaaSignInClient. */
package com.gaa.sdk.auth;

/**
 * The outcome of a sign-in; the SDK reads none of it.
 */
public class SignInResult {
}
