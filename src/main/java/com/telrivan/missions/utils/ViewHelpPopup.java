/*
 * Help popup for the steps that need the device: recording audio, recording or choosing a video,
 * and checking in at a place. newInstance takes the HelpType, kept in the arguments by name; the
 * popup shows the "Help" title with the matching text and closes on OK.
 */
package com.telrivan.missions.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telrivan.missions.R;

public class ViewHelpPopup extends DialogFragment {

    private static final String ARG_HELP_TYPE = "helpType";

    /**
     * Empty constructor required for DialogFragment
     */
    public ViewHelpPopup() {
    }

    public static ViewHelpPopup newInstance(HelpType helpType) {
        ViewHelpPopup popup = new ViewHelpPopup();
        Bundle args = new Bundle();
        args.putString(ARG_HELP_TYPE, helpType.name());
        popup.setArguments(args);
        return popup;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_view_help);

        HelpType helpType = HelpType.valueOf(getArguments().getString(ARG_HELP_TYPE));
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_view_help_title);
        tvTitle.setText(R.string.help);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_view_help_message);
        tvMessage.setText(helpTextFor(helpType));
        tvMessage.setMovementMethod(new ScrollingMovementMethod());

        Button btnOk = (Button) dialog.findViewById(R.id.btn_view_help_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return dialog;
    }

    @StringRes
    private static int helpTextFor(HelpType helpType) {
        switch (helpType) {
            case AUDIO:
                return R.string.dialog_help_audio;
            case VIDEO:
                return R.string.dialog_help_video;
            case CHECK_IN:
            default:
                return R.string.dialog_help_check_in;
        }
    }
}
