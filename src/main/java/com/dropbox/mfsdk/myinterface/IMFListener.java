package com.dropbox.mfsdk.myinterface;

/**
 * The game's listener. type: 1 login, 3 pay.
 */
public interface IMFListener {
    void onSuccess(int type, String msg);

    void onFailed(int type, int code, String msg);
}
