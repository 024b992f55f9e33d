/*
 * Builds a modal confirm/cancel dialog from the dialog_base layout in the CustomDialog style. The
 * constructor inflates the view and wires both buttons at once, so the text setters and the
 * listener can be called in a chain before show(), while onCreate only attaches that already-built
 * view. Either button first notifies the optional listener and then dismisses the dialog.
 */
package com.brivatia.peanuthull.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivatia.peanuthull.R;

/**
 * <pre>
 *     @desc   : 通用弹窗
 * </pre>
 */
public class NormalDialog extends Dialog {

    private Context mContext;
    private View mView;
    private TextView tvTitle;
    private TextView tvMessage;
    private Button btnConfirm;
    private Button btnCancel;
    /**
     * May stay null, in which case both buttons only dismiss the dialog.
     */
    private OnDialogClickListener mOnDialogClickListener;

    public interface OnDialogClickListener {
        void onConfirmBtnClick();
        void onCancelBtnClick();
    }

    public NormalDialog(Context context) {
        super(context, R.style.CustomDialog);
        this.mContext = context;
        // Runs before onCreate, so tvTitle and the other views exist as soon as the object is
        // constructed and the setters work before show().
        initView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mView);
        // With both flags off, the back key and taps outside the window do not close the dialog,
        // so only the two buttons can.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void initView() {
        mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_base, null);
        tvTitle = mView.findViewById(R.id.tv_dialog_title);
        tvMessage = mView.findViewById(R.id.tv_dialog_message);
        btnConfirm = mView.findViewById(R.id.btn_confirm);
        btnCancel = mView.findViewById(R.id.btn_cancel);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnDialogClickListener != null) {
                    mOnDialogClickListener.onConfirmBtnClick();
                }
                // Dismiss comes after the callback, so the listener still runs while the dialog is
                // on screen.
                dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnDialogClickListener != null) {
                    mOnDialogClickListener.onCancelBtnClick();
                }
                dismiss();
            }
        });
    }

    /**
     * Takes a string resource id, not text, and the null check only matters if the layout lacks
     * the view's id.
     */
    public NormalDialog setDialogTitle(int resId) {
        if (tvTitle != null) {
            tvTitle.setText(resId);
        }
        return this;
    }

    public NormalDialog setDialogMessage(int resId) {
        if (tvMessage != null) {
            tvMessage.setText(resId);
        }
        return this;
    }

    public NormalDialog setDialogBtnConfirm(int resId) {
        if (btnConfirm != null) {
            btnConfirm.setText(resId);
        }
        return this;
    }

    public NormalDialog setDialogBtnCancel(int resId) {
        if (btnCancel != null) {
            btnCancel.setText(resId);
        }
        return this;
    }

    public void setOnDialogClickListener(OnDialogClickListener onDialogClickListener) {
        mOnDialogClickListener = onDialogClickListener;
    }

}
