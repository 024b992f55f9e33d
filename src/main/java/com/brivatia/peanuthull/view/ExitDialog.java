/*
 * Shows a confirm-or-cancel exit prompt with a fixed dialog theme and the dialog_exit layout.
 * Cancel just closes the dialog, while confirm hands control to a listener registered through the
 * setter. That listener is called without a null check, so it must be registered before the user
 * can press confirm.
 */
package com.brivatia.peanuthull.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brivatia.peanuthull.R;

public class ExitDialog extends Dialog{

    private static int mTheme = R.style.CustomDialog;
    private Context context;
    private Button btn_confirm;
    private Button btn_cancel;
    private OnConfirmButtonClickListener onConfirmButtonClickListener;

    public ExitDialog(Context context) {
        super(context, mTheme);
        this.context = context;
    }

    public ExitDialog(Context context, int theme) {
        super(context, mTheme);
        this.context = context;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_exit);
        btn_confirm = findViewById(R.id.btn_exit_confirm);
        btn_cancel = findViewById(R.id.btn_exit_cancel);

        // Confirm does not dismiss the dialog itself, so the listener decides whether to close it
        // or finish the app.
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmButtonClickListener.OnConfirmButtonClick();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    public interface OnConfirmButtonClickListener {
        void OnConfirmButtonClick();
    }


    /**
     * Stores a single listener, and a later call replaces the earlier one.
     */
    public void setOnConfirmButtonClickListener(OnConfirmButtonClickListener onConfirmButtonClickListener) {
        this.onConfirmButtonClickListener = onConfirmButtonClickListener;
    }

}
