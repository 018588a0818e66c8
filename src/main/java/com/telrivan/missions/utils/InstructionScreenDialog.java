/*
 * Shows a given message in a title-less dialog. The constructor keeps the text, and onCreate
 * inflates the layout, then fills and configures its text view.
 */
package com.telrivan.missions.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Window;
import android.widget.TextView;

import com.telrivan.missions.R;

public class InstructionScreenDialog extends Dialog {

    private String message;

    /**
     * constructor
     */
    public InstructionScreenDialog(Context context, String message) {

        super(context);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_instruction_layout);
        initView();
    }

    /**
     * Initialize all views
     */
    private void initView() {
        TextView tvMessage = findViewById(R.id.tv_instruction_message);
        tvMessage.setText(message);
        // Lets a long message scroll inside the view, while a short one still gets at least three
        // lines.
        tvMessage.setMovementMethod(new ScrollingMovementMethod());
        tvMessage.setMinLines(3);
    }

}
