/*
 * Checks a form before it is sent: every EditText inside the given group, at any depth, must hold
 * some non-blank text. Hidden fields are skipped. Each empty field gets an error mark naming it, the
 * first one takes the focus, and a TelriVanCustomDialog tells the user which field is missing. A
 * field is named by its hint, or by its content description when it has no hint. The view that
 * triggered the check stands in for the group when the group is not found (its root view is
 * checked instead).
 */
package com.telrivan.missions.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telrivan.missions.R;

import java.util.ArrayList;
import java.util.List;

public class ViewValidator {

    private final Activity activity;
    /**
     * The view the check was started from, usually the submit button.
     */
    private final View sourceView;

    public ViewValidator(Activity activity, View sourceView) {
        this.activity = activity;
        this.sourceView = sourceView;
    }

    /**
     * Returns true when every visible EditText in the group has text; otherwise marks the empty
     * ones, reports the first and returns false.
     */
    public boolean checkValidation(ViewGroup group) {
        View root = group;
        if (root == null && sourceView != null) {
            root = sourceView.getRootView();
        }
        List<EditText> emptyFields = new ArrayList<>();
        if (root != null) {
            collectEmptyFields(root, emptyFields);
        }
        if (emptyFields.isEmpty()) {
            return true;
        }

        for (EditText field : emptyFields) {
            field.setError(messageFor(field));
        }
        EditText first = emptyFields.get(0);
        first.requestFocus();
        showMessage(messageFor(first));
        return false;
    }

    private void collectEmptyFields(View view, List<EditText> emptyFields) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            if (editText.getText() == null || editText.getText().toString().trim().isEmpty()) {
                emptyFields.add(editText);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                collectEmptyFields(viewGroup.getChildAt(i), emptyFields);
            }
        }
    }

    /**
     * "Please enter <name>." when the field has a name, a general request otherwise.
     */
    private String messageFor(EditText field) {
        CharSequence name = field.getHint();
        if (TextUtils.isEmpty(name)) {
            name = field.getContentDescription();
        }
        if (TextUtils.isEmpty(name)) {
            return activity.getString(R.string.dialog_validation_fill_all_fields);
        }
        return activity.getString(R.string.dialog_validation_empty_field, name.toString().trim());
    }

    private void showMessage(String message) {
        Utils.showTelriVanCustomDialog(activity, message);
    }
}
