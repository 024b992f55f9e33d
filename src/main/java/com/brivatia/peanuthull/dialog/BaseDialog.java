/*
 * A two-button message dialog built on a fixed layout. The constructor inflates the layout and
 * finds its title, message and button views at once, so the chainable setters can fill them before
 * the dialog is shown; onCreate then installs that view. Each button click calls the matching
 * stored listener, if any, and then closes the dialog.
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

public class BaseDialog extends Dialog implements View.OnClickListener {

	private Context mContext;
	private View mView;

	// 对应xml文件主界面视图控件
	private Button btnOK, btnCancel;
	private TextView tvTitle, tvMsg;

	// 实现回调接口
	private OnClickListener mPositiveListener, mNegativeListener;

	public BaseDialog(Context context) {
		super(context, R.style.CustomDialogTheme);
		mContext = context;
		initView();
	}

	private void initView() {
		mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_base_msg, null);
		btnOK = mView.findViewById(R.id.btn_ok);
		tvTitle = mView.findViewById(R.id.tv_title);
		tvMsg = mView.findViewById(R.id.tv_message);
		btnOK.setOnClickListener(this);

		btnCancel = mView.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mView);
		// The back key does not close the dialog, which leaves the two buttons as the user's way
		// out.
		setCancelable(false);
	}

	/**
	 * 设置标题内容
	 */
	public BaseDialog setCommonTitle(int resId) {
		// Forces the title visible whatever visibility the layout gives it; the message setters
		// below change only the text.
		if (tvTitle != null) {
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(resId);
		}
		return this;
	}

	public BaseDialog setCommonTitle(String title) {
		if (tvTitle != null) {
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(title);
		}
		return this;
	}

	/**
	 * 设置消息内容
	 */
	public BaseDialog setMessage(int resId) {
		if (tvMsg != null) {
			tvMsg.setText(resId);
		}
		return this;
	}

	public BaseDialog setMessage(String msg) {
		if (tvMsg != null) {
			tvMsg.setText(msg);
		}
		return this;
	}

	/**
	 * 设置确定按钮
	 * 
	 * @param positiveListener
	 */
	public BaseDialog setPositiveButton(int resid, OnClickListener positiveListener) {
		if (btnOK != null) {
			btnOK.setText(resid);
		}
		mPositiveListener = positiveListener;
		return this;
	}

	/**
	 * 设置取消按钮
	 * 
	 * @param negativeListener
	 */
	public BaseDialog setNegativeButton(int resid, OnClickListener negativeListener) {
		if (btnCancel != null) {
			btnCancel.setText(resid);
		}
		mNegativeListener = negativeListener;
		return this;
	}

	/**
	 * Changes only the label and keeps any listener set earlier, unlike setPositiveButton, which
	 * replaces it.
	 */
	public BaseDialog setPositiveBtnText(int resId) {
		if (btnOK != null) {
			btnOK.setText(resId);
		}
		return this;
	}

	public BaseDialog setNegativeBtnText(int resId) {
		if (btnCancel != null) {
			btnCancel.setText(resId);
		}
		return this;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_ok:
			if (mPositiveListener != null) {
				// The listener runs before cancel(), so it sees the dialog still showing; with no
				// listener set, the button still closes the dialog.
				mPositiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
			}
			cancel();
			break;
		case R.id.btn_cancel:
			if (mNegativeListener != null) {
				mNegativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
			}
			cancel();
			break;
		default:
			break;
		}
	}

}
