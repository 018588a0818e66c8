/*
 * Creates a non-cancelable loading dialog with a transparent window. Its progress bar comes from a
 * custom layout and is tinted through a color filter.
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

/**
 * Loading dialog like TelriVanBufferingDialog, but with a white bar background and an opaque green
 * tint.
 */
public class TelriVanProgressDialog extends ProgressDialog {

    /**
     * Private, so callers obtain instances only from progressDialog.
     */
    private TelriVanProgressDialog(Context context) {
        super(context);
    }

    public static ProgressDialog progressDialog(Context context) {
        TelriVanProgressDialog dialog = new TelriVanProgressDialog(context);
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_bar_layout);
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        if (progressBar != null) {
            progressBar.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
            progressBar.setBackground(null);
            // Follows the dialog's indeterminate flag, which progressDialog sets to false.
            progressBar.setIndeterminate(isIndeterminate());
            // SRC_IN replaces the drawable's colours with the filter colour while keeping the
            // drawable's own alpha, so the bar's shape stays and only its colour changes.
            progressBar.getIndeterminateDrawable().setColorFilter(0xFF91BB3F, PorterDuff.Mode.SRC_IN);
        }
    }
}
