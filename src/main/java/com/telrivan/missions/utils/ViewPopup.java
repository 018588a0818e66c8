/*
 * Popup that shows one text under a heading, for example an answer option's full text under
 * "Help". newInstance takes the message and the heading (the popup's type), both kept in the
 * arguments; OK closes it, so it also works when the caller makes it non-cancelable.
 */
package com.telrivan.missions.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telrivan.missions.R;

public class ViewPopup extends DialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_TYPE = "type";

    /**
     * Empty constructor required for DialogFragment
     */
    public ViewPopup() {
    }

    public static ViewPopup newInstance(String message, String type) {
        ViewPopup popup = new ViewPopup();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_TYPE, type);
        popup.setArguments(args);
        return popup;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_view_popup);

        String message = message();
        String type = heading();

        // With no heading the title line is left out.
        TextView tvTitle = dialog.findViewById(R.id.tv_view_popup_title);
        if (TextUtils.isEmpty(type)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(type);
        }
        TextView tvMessage = dialog.findViewById(R.id.tv_view_popup_message);
        tvMessage.setText(message);
        tvMessage.setMovementMethod(new ScrollingMovementMethod());

        Button btnOk = dialog.findViewById(R.id.btn_view_popup_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return dialog;
    }

    /**
     * The heading above the text; none leaves the title line out.
     */
    protected String heading() {
        return getArguments().getString(ARG_TYPE);
    }

    protected String message() {
        return getArguments().getString(ARG_MESSAGE);
    }
}
