/*
 * Builds a confirm dialog from one inflated layout holding a title, a message, an OK button and a
 * cancel button, and offers chainable setters that write straight into those views. The views are
 * inflated and wired in the constructor, so every setter works before show(); onCreate only
 * attaches the view as content and turns off back-key cancelling. Clicks arrive in onClick, which
 * tells the two buttons apart by view id and forwards to the stored positive or negative
 * DialogInterface.OnClickListener.
 */
package com.brivatia.peanuthull.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivatia.peanuthull.R;

public class BaseCommonButtonDialog extends Dialog implements View.OnClickListener {

    private Button btnOK;
    private Button btnCancel;
    private TextView tvTitle;
    private TextView tvMsg;
    private View mView;
    private Context mContext;
    private OnClickListener mPositiveListener;
    private OnClickListener mNegativeListener;

    public BaseCommonButtonDialog(Context context) {
        super(context, R.style.CustomDialogTheme);
        mContext = context;
        initView();
    }

    private void initView() {

        // Inflated without a parent; the root is attached by setContentView in onCreate, which
        // runs on the first show().
        mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_base_single_button_msg, null);

        btnOK = mView.findViewById(R.id.btn_ok);
        tvTitle = mView.findViewById(R.id.tv_title);
        tvMsg = mView.findViewById(R.id.tv_message);
        // Both buttons share this dialog's onClick; the listeners are read only at click time, so
        // they can be set or replaced any time before the tap.
        btnOK.setOnClickListener(this);

        btnCancel = mView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mView);
        // With cancelling off, the back key does nothing, so the cancel button or the positive
        // listener is the only way out; if setShowCancelButton hides the cancel button, the
        // positive listener must close the dialog itself.
        setCancelable(false);
    }

    public BaseCommonButtonDialog setCommonTitle(int commonTitle) {
        // The null check covers a layout without this id; the method still returns this, so a
        // chain of setters keeps going.
        if (tvTitle != null) {
            // Made visible on each call, so a title that starts hidden shows once any title text
            // is set.
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(commonTitle);
        }
        return this;
    }

    public BaseCommonButtonDialog setCommonTitle(String commonTitle) {
        if (tvTitle != null) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(commonTitle);
        }
        return this;
    }

    public BaseCommonButtonDialog setMessage(int msg) {
        if (tvMsg != null) {
            tvMsg.setText(msg);
        }

        return this;
    }

    public BaseCommonButtonDialog setMessage(String msg) {
        if (tvMsg != null) {
            tvMsg.setText(msg);
        }

        return this;
    }

    public BaseCommonButtonDialog setPositiveButton(int textId, OnClickListener listener) {
        if (btnOK != null) {
            btnOK.setText(textId);
        }
        // Stored even when the button view is null, and read later by onClick.
        mPositiveListener = listener;

        return this;
    }

    public BaseCommonButtonDialog setPositiveButton(String text, OnClickListener listener) {
        if (btnOK != null) {
            btnOK.setText(text);
        }
        mPositiveListener = listener;

        return this;
    }

    public BaseCommonButtonDialog setNegativeButton(int textId, OnClickListener listener) {
        if (btnCancel != null) {
            btnCancel.setText(textId);
        }
        mNegativeListener = listener;

        return this;
    }

    /**
     * Changes only the label; any listener set earlier through setPositiveButton stays attached.
     */
    public BaseCommonButtonDialog setPositiveBtnText(int id) {
        if (btnOK != null) {
            btnOK.setText(id);
        }

        return this;
    }

    public BaseCommonButtonDialog setNegativeBtnText(int id) {
        if (btnCancel != null) {
            btnCancel.setText(id);
        }

        return this;
    }

    public BaseCommonButtonDialog setShowCancelButton(boolean show) {
        if (btnCancel != null) {
            // GONE rather than INVISIBLE, so the hidden button also gives up its layout space.
            btnCancel.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        return this;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                if (mNegativeListener != null) {
                    // Runs before cancel(), so the listener sees the dialog still showing;
                    // cancel() then fires any OnCancelListener and dismisses.
                    mNegativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
                }

                this.cancel();
                break;

            case R.id.btn_ok:
                if (mPositiveListener != null) {
                    // Unlike the cancel branch, nothing closes the dialog here; it stays open
                    // unless the listener dismisses it.
                    mPositiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                }
                break;

            default:
        }
    }
}
