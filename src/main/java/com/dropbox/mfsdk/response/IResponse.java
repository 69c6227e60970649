package com.dropbox.mfsdk.response;

/**
 * A server reply, on the main thread: the parsed data, or the raw body for calls that answer
 * in plain text.
 */
public interface IResponse<T> {
    void onSuccess(T t);

    default void onSuccess(String response) {
    }

    void onFailed(int code, String message);
}
