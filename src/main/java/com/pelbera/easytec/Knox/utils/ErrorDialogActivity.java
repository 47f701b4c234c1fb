/*
 * Exists only to host an AlertDialog built in onCreate from the launching Intent; the activity has
 * no layout of its own.
 */
package com.pelbera.easytec.Knox.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows the "title" and "message" extras in a dialog whose OK closes it.
 */
public class ErrorDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing title or message extra reads as null, and that part of the dialog is left out.
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra("title"))
                .setMessage(getIntent().getStringExtra("message"))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The button has already dismissed the dialog; finish closes the activity
                        // behind it.
                        finish();
                    }
                })
                .show();
    }
}
