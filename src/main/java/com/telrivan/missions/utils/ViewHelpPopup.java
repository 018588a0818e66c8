/*
 * Help popup for the steps that need the device: recording audio, recording or choosing a video,
 * and checking in at a place. newInstance takes the HelpType, kept in the arguments by name; the
 * popup is a ViewPopup showing the "Help" title with the matching text, and closes on OK.
 */
package com.telrivan.missions.utils;

import android.os.Bundle;
import android.support.annotation.StringRes;

import com.telrivan.missions.R;

public class ViewHelpPopup extends ViewPopup {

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

    @Override
    protected String heading() {
        return getString(R.string.help);
    }

    @Override
    protected String message() {
        return getString(helpTextFor(HelpType.valueOf(getArguments().getString(ARG_HELP_TYPE))));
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
