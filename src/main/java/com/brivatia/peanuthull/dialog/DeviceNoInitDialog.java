/*
 * Asks for a password in a non-cancelable dialog. Confirm trims the typed text and either shows a
 * toast when it is empty or hands it to the registered listener; cancel dismisses the dialog. Both
 * buttons also send an add-device analytics event.
 */
package com.brivatia.peanuthull.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.constant.SensorElement;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.ToastUtils;

public class DeviceNoInitDialog extends Dialog implements View.OnClickListener {

	private static int mTheme = R.style.CustomDialog;
	private Context mContext;
	private EditText et_password;
	private Button btn_ok, btn_cancel;
	private View mView;
	private OnConfirmButtonClickListener mListener;

	public DeviceNoInitDialog(Context context) {
		super(context, mTheme);
		// The context must be an Activity; this cast throws ClassCastException otherwise.
		mView = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_not_init_dialog, null);
		mContext = context;

		initView();
	}

	private void initView() {
		et_password = mView.findViewById(R.id.et_dialog_password);
		btn_cancel = mView.findViewById(R.id.btn_input_pwd_cancel);
		btn_ok = mView.findViewById(R.id.btn_input_pwd_confirm);
		btn_cancel.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mView);
		setCancelable(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_input_pwd_cancel:
			// No listener is told about cancelling; the cancel event is sent after the dismiss.
			this.dismiss();
			SensorDataAnalytics.sendSensorEvent(SensorElement.ELEMENT_SCREEN_ADD_DEVICE,
					SensorElement.ELEMENT_NAME_STICK_SWITCH_BIND, SensorElement.ELEMENT_CONTENT_CANCE);
			break;
		case R.id.btn_input_pwd_confirm:
			// Surrounding spaces are trimmed, so input made only of spaces counts as empty and
			// keeps the dialog open with a hint.
			String password = et_password.getText().toString().trim();
			if (TextUtils.isEmpty(password)) {
				ToastUtils.showToastMessage(mContext, mContext.getString(R.string.no_password_hint));
				return;
			} else {
				if (mListener != null) {
					// Confirm does not dismiss the dialog; the caller decides whether to dismiss
					// it or to call clearPassword, for example after a wrong password.
					mListener.OnConfirmButtonClick(password);

				}
				SensorDataAnalytics.sendSensorEvent(SensorElement.ELEMENT_SCREEN_ADD_DEVICE,
						SensorElement.ELEMENT_NAME_STICK_SWITCH_BIND, SensorElement.ELEMENT_CONTENT_CONFIRM);
			}

			break;
		default:
			break;
		}
	}

	public void clearPassword() {
		et_password.setText("");
	}

	// 实现回调接口
	public interface OnConfirmButtonClickListener {
		void OnConfirmButtonClick(String password);
	}

	public void setOnConfirmButtonClickListener(OnConfirmButtonClickListener listener) {
		this.mListener = listener;
	}

}
