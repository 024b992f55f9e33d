/*
 * A full-screen confirmation dialog with a single button. The constructor inflates the layout
 * through the Activity's inflater and wires the OK button, which calls the listener stored by
 * setButton and then cancels the dialog; onCreate installs the view and stretches the window.
 */
package com.brivatia.peanuthull.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brivatia.peanuthull.R;

public class ConfirmDialog extends Dialog {

    private OnClickListener mOkListener;
    private View mView;
    private TextView mTitle, mMessage;
    private Button btnOk;
    private int mId;

    public ConfirmDialog(Context context) {
        super(context, R.style.CustomDialogTheme);
        // The context must be an Activity, since this cast throws ClassCastException for any other
        // kind.
        mView = ((Activity) context).getLayoutInflater().inflate(R.layout.g_confirm_dialog_content, null);
        mMessage = mView.findViewById(R.id.text_message);
        mTitle = mView.findViewById(R.id.text_title);
        btnOk = mView.findViewById(R.id.button_ok);
        btnOk.setOnClickListener(v -> {
            if (mOkListener != null) {
                mOkListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            }
            this.cancel();
        });
    }

    /**
     * mId is a tag chosen by the caller and kept only for callers to read back; nothing in this
     * class uses it.
     */
    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mView);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window dialogWindow = this.getWindow();
        // The content view and the non-cancelable flags are already set, so returning here only
        // skips the resize.
        if (dialogWindow == null) {
            return;
        }
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        // 设置窗口的大小
        lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
    }

    public void setTitleText(String title) {
        mTitle.setText(title);
    }

    public void setMessageText(String text) {
        this.mMessage.setText(text);
    }

    public void setMessageTextGravity(int gravity) {
        mMessage.setGravity(gravity);
    }

    public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
        // Only BUTTON_POSITIVE is handled, and any other value leaves the dialog unchanged. A null
        // text keeps the current label, but the listener is still replaced.
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                this.mOkListener = listener;
                if (text != null) {
                    btnOk.setText(text);
                }
                break;
        }
    }

    public void setOKText(String text) {
        btnOk.setText(text);
    }
}
