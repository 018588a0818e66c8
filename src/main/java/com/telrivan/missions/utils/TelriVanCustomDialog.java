/*
 * The app's message dialog: a support DialogFragment that shows one message with an OK button and,
 * when asked, a Cancel button. OK runs the optional SuccessCallback and then dismisses; Cancel only
 * dismisses. The message and the Cancel choice are kept in the arguments, the callback in a field,
 * so a dialog recreated by the system still shows its text but no longer runs the callback. A
 * dialog whose callback can only be reached through OK cannot be dismissed by back or an outside
 * touch, so the caller's follow-up step is never skipped.
 */
package com.telrivan.missions.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telrivan.missions.R;
import com.telrivan.missions.callbacks.SuccessCallback;

public class TelriVanCustomDialog extends DialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_SHOW_CANCEL = "showCancel";

    /**
     * Run when OK is pressed; null when the dialog only informs.
     */
    private SuccessCallback successCallback;

    /**
     * Empty constructor required for DialogFragment
     */
    public TelriVanCustomDialog() {
    }

    /**
     * A dialog with the message and an OK button that only dismisses.
     */
    public static TelriVanCustomDialog newInstance(String message) {
        return newInstance(message, false, null);
    }

    /**
     * A dialog with the message, OK (runs callback, then dismisses) and, if showCancel, Cancel.
     */
    public static TelriVanCustomDialog newInstance(String message, boolean showCancel, SuccessCallback callback) {
        TelriVanCustomDialog dialog = new TelriVanCustomDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_SHOW_CANCEL, showCancel);
        dialog.setArguments(args);
        dialog.successCallback = callback;
        // Without a Cancel button, a callback is only reached through OK.
        dialog.setCancelable(showCancel || callback == null);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_telrivan_custom);

        Bundle args = getArguments();
        String message = args != null ? args.getString(ARG_MESSAGE) : null;
        boolean showCancel = args != null && args.getBoolean(ARG_SHOW_CANCEL);

        TextView tvMessage = dialog.findViewById(R.id.tv_custom_dialog_message);
        tvMessage.setText(message);

        Button btnOk = dialog.findViewById(R.id.btn_custom_dialog_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs first, then the dialog goes away.
                if (successCallback != null) {
                    successCallback.onSuccess();
                }
                dismissAllowingStateLoss();
            }
        });

        Button btnCancel = dialog.findViewById(R.id.btn_custom_dialog_cancel);
        btnCancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return dialog;
    }
}
