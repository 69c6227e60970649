/*
 * Makes a dialog that holds only a spinner and cannot be cancelled by the user, so the caller must
 * dismiss it.
 */
package com.dropbox.mfsdk.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A spinner shown while a page loads.
 */
public class CProgressDialog extends Dialog {
    public CProgressDialog(Context context) {
        super(context);
    }

    public static CProgressDialog createDialog(Context context) {
        CProgressDialog dialog = new CProgressDialog(context);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(false);
        return dialog;
    }
}
