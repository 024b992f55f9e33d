/*
 * Shows a loading dialog with tip text that the user cannot close. It can also close itself after
 * an optional timeout. The constructor inflates the view and finds the tip text, so setTips works
 * even before the dialog is first shown. onCreate installs the view and registers the dialog as
 * its own show listener. When the dialog is shown, onShow posts a delayed message if a timeout is
 * set. If the dialog is still showing when that message arrives, the handler notifies the timeout
 * listener and dismisses the dialog.
 */
package com.brivatia.peanuthull.view;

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
	private TextView mMessage; 
	private View mView; 
	// -1 means no timeout
	private int timeOut;
    private OnTimeoutListener mOnTimeoutListener;
    
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case TIME_OUT_MSG:
                // The showing check stops the timeout callback from firing if the dialog was
                // already closed with a plain dismiss().
                if (isShowing()) {
                    if (mOnTimeoutListener != null) {
                        mOnTimeoutListener.onTimeOut();
                    }
                    dismiss();
                }
                break;

            default:
                break;
            }
        };
    };
    
 
	private LoadingDialog(Context context,int mTheme) { 
		super(context,mTheme); 
		LayoutInflater inflate = LayoutInflater.from(context); 
		mView = inflate.inflate(R.layout.dialog_loading_view,null); 
		mMessage = mView.findViewById(R.id.tipTextView);
		timeOut = -1;
	} 
 
    @Override
    public void onShow(DialogInterface dialog) {
        if (timeOut != -1 && mHandler != null) {
        	Log.i(TAG, "mHandler "+timeOut);
            mHandler.sendEmptyMessageDelayed(TIME_OUT_MSG, timeOut);
        }
    }
    
	public LoadingDialog(Context context) { 
 
		this(context,R.style.CustomDialogTheme);
	} 
 
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(mView); 
		// Back-key presses and outside touches cannot close the dialog, so only dismiss calls or
		// the timeout close it.
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
		this.setOnShowListener(this);
	} 
 
	public void setTips(CharSequence charSequence) { 
		if (mMessage != null) { 
			mMessage.setText(charSequence); 
		} 
	} 
	
	public void setTips(int textId) { 
		if (mMessage != null) { 
			mMessage.setText(textId); 
		} 
	} 
 
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}
	
	public void setOnTimeoutListener(OnTimeoutListener listener) {
	    mOnTimeoutListener = listener;
	}
	
	interface OnTimeoutListener {
	    void onTimeOut();
	}
	
	/**
	 * Removing the pending message and clearing the listener stops a queued timeout from firing
	 * the callback after this deliberate close.
	 */
	public void dismissDialog(){
        if (mHandler != null) {
            mHandler.removeMessages(TIME_OUT_MSG);
            mOnTimeoutListener = null;
        }
        dismiss();
	}
}
