/*
 * Dialog shown when a request failed for lack of a connection. It says so and offers Retry, which
 * dismisses the dialog and then runs the SuccessCallback the caller passed (usually the same
 * request again). Back or an outside touch simply closes it without retrying.
 */
package com.telrivan.missions.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.telrivan.missions.R;
import com.telrivan.missions.callbacks.SuccessCallback;

public class InternetRetryDialog extends DialogFragment {

    /**
     * Kept in a field, so a dialog recreated by the system retries nothing.
     */
    private SuccessCallback retryCallback;

    /**
     * Empty constructor required for DialogFragment
     */
    public InternetRetryDialog() {
    }

    public static InternetRetryDialog newInstance(SuccessCallback retryCallback) {
        InternetRetryDialog dialog = new InternetRetryDialog();
        dialog.retryCallback = retryCallback;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_internet_retry);

        Button btnRetry = dialog.findViewById(R.id.btn_internet_retry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so a retry that fails again can show a fresh dialog.
                dismissAllowingStateLoss();
                if (retryCallback != null) {
                    retryCallback.onSuccess();
                }
            }
        });
        return dialog;
    }
}
