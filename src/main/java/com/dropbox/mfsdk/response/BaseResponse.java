package com.dropbox.mfsdk.response;

/**
 * The server's JSON reply: messageCode 10770 is success.
 */
public class BaseResponse<T> {
    public int messageCode;
    public String message;
    public T data;
}
