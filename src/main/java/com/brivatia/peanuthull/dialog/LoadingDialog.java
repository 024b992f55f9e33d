/*
 * Shows a non-cancelable loading dialog with a tip text and an optional timeout. When a timeout is
 * set before show, onShow schedules a delayed message. If the dialog is still showing when that
 * message arrives, the timeout listener fires and the dialog dismisses itself.
 * dismissLoadingDialog removes the pending message and the listener, so a timeout can't fire after
 * that call.
 */
package com.brivatia.peanuthull.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brivatia.peanuthull.R;

public class LoadingDialog extends Dialog implements DialogInterface.OnShowListener {

    private static final String TAG = LoadingDialog.class.getSimpleName();
    private static final int TIME_OUT_MSG = 1;
    private View mView;
    private TextView mMessage;
    /**
     * Delay in milliseconds, as sendEmptyMessageDelayed takes it; -1 means no timeout, so nothing
     * is scheduled.
     */
    private int timeOut = -1;
    private OnTimeoutListener mOnTimeoutListener;

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The isShowing check makes a late message harmless after a plain dismiss(), which
            // doesn't remove it. The listener runs before the dialog is dismissed.
            if (msg.what == TIME_OUT_MSG && LoadingDialog.this.isShowing()) {
                if (mOnTimeoutListener != null) {
                    mOnTimeoutListener.onTimeOut();
                }
                dismiss();
            }
            return false;
        }
    }) {
    };

    /**
     * Loading加载框架
     */
    public LoadingDialog(Context context) {
        this(context, R.style.LoadingDialogTheme);
    }

    private LoadingDialog(Context context, int theme) {
        super(context, theme);
        mView = LayoutInflater.from(context).inflate(R.layout.dialog_loading_view, null);
        mMessage = mView.findViewById(R.id.tipTextView);
        timeOut = -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mView);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnShowListener(this);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The timer starts when the dialog is shown, not when the timeout is set; for example,
        // setTimeOut(15000) dismisses the dialog 15 s after show.
        if (timeOut != -1 && mHandler != null) {
            Log.i(TAG, "mHandler " + timeOut);
            mHandler.sendEmptyMessageDelayed(TIME_OUT_MSG, timeOut);
        }
    }

    public void setTips(CharSequence tips) {
        if (mMessage != null)
            mMessage.setText(tips);
    }

    public void setTips(int stringRes) {
        if (mMessage != null)
            mMessage.setText(stringRes);
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setOnTimeoutListener(OnTimeoutListener onTimeoutListener) {
        this.mOnTimeoutListener = onTimeoutListener;
    }

    public void dismissLoadingDialog() {
        if (mHandler != null) {
            mHandler.removeMessages(TIME_OUT_MSG);
            // The listener is cleared so the caller isn't told about a timeout after it has closed
            // the dialog itself.
            mOnTimeoutListener = null;
        }
        dismiss();
    }

    public interface OnTimeoutListener {
        void onTimeOut();
    }

    /**
     * 旧版页面的调用名,同 dismissLoadingDialog
     */
    public void dismissDialog() {
        dismissLoadingDialog();
    }
}
