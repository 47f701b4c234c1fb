/*
 * Builds a progress dialog with a loading message for the given Context.
 */
package com.pelbera.easytec.Extra;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The screen's loading dialog.
 */
public class DialogLoader {
    private final ProgressDialog progressDialog;

    public DialogLoader(Context context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading...");
        // Back and outside taps won't dismiss it, so code that shows it must also dismiss it.
        progressDialog.setCancelable(false);
    }
}
