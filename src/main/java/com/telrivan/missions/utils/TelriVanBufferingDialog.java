/*
 * Creates a non-cancelable loading dialog with a transparent window. It draws a progress bar from
 * a custom layout in place of the standard progress dialog content.
 */
package com.telrivan.missions.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.ProgressBar;

import com.telrivan.missions.R;

public class TelriVanBufferingDialog extends ProgressDialog {

    /**
     * Private, so instances come only from progressDialog, which applies the window and cancel
     * settings.
     */
    private TelriVanBufferingDialog(Context context) {
        super(context);
    }

    public static ProgressDialog progressDialog(Context context) {
        TelriVanBufferingDialog dialog = new TelriVanBufferingDialog(context);
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default ProgressDialog layout. The bar found in it then takes its
        // indeterminate mode from the flag the factory set to false.
        setContentView(R.layout.progress_bar_layout);
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        if(progressBar != null) {
                progressBar.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
                progressBar.setBackground(null);
                progressBar.setIndeterminate(isIndeterminate());


                progressBar.getIndeterminateDrawable().setColorFilter(0x0FFFFF, PorterDuff.Mode.SRC_IN);
        }
    }
}
