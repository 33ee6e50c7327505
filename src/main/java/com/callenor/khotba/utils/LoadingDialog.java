/*
 * A non-cancelable dialog holding only a spinner; back presses and outside taps cannot close it,
 * so the caller must dismiss it.
 */
package com.callenor.khotba.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A plain dialog with a spinner, shown while an upload runs.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}
