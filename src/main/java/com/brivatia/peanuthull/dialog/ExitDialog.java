/*
 * A non-cancelable two-button dialog whose title, message and confirm label are set by resource
 * id. Cancel dismisses it; confirm only forwards to the registered listener, which must close the
 * dialog itself if needed.
 */
package com.brivatia.peanuthull.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivatia.peanuthull.R;

public class ExitDialog extends Dialog {

	private static  int mTheme = R.style.CustomDialog;
	private TextView tv_title, tv_message;
	private Button btn_confirm,btn_cancel;
	private View mView;

	public  interface OnConfirmButtonClickListener {
		void OnConfirmButtonClick();
	}

	public ExitDialog(Context context) {
		super(context, mTheme);
		mView = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_exit, null);
		tv_title = mView.findViewById(R.id.tv_exit_dialog_title);
		tv_message = mView.findViewById(R.id.tv_dialog_message);
		btn_confirm = mView.findViewById(R.id.btn_exit_confirm);
		btn_cancel = mView.findViewById(R.id.btn_exit_cancel);
		// The click reads the listener field only when pressed, so setting it after construction
		// works, but pressing confirm before any listener is set throws NullPointerException.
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

	private OnConfirmButtonClickListener onConfirmButtonClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mView);
		setCancelable(false);
	}

	/**
	 * 设置标题内容
	 */
	@Override
	public void setTitle(int titleId) {
		// Overrides Dialog.setTitle to write into the layout's title view rather than the window
		// title.
		tv_title.setText(titleId);
	}

	/**
	 * 设置消息内容
	 *
	 * @param contentId
	 */

	public void setMessage(int contentId) {
		tv_message.setText(contentId);
	}

	/**
	 * 设置确定按钮
	 */
	public void setButtonOkText(int id) {
		btn_confirm.setText(id);
	}

	/**
	 * 设置按钮监听事件
	 */
	public void setOnConfirmButtonClickListener(OnConfirmButtonClickListener listener) {
		this.onConfirmButtonClickListener = listener;
	}

}
