package com.dropbox.mfsdk.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * The pay-center page's WebView: JavaScript on, for the Morefun bridge.
 */
public class MFWebView extends WebView {
    public MFWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
