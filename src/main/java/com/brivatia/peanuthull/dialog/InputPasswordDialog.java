/*
 * Shows a non-cancelable dialog that asks for a password. On confirm it hands the trimmed,
 * non-empty text to the registered listener, and it logs a sensor analytics event for both confirm
 * and cancel. The dialog stays open after confirm, so the caller must dismiss it or call
 * clearPassword to let the user try again.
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

public class InputPasswordDialog extends Dialog implements View.OnClickListener {

    /**
     * Static because the constructor passes it to super(), and instance fields can't be read
     * before super() returns.
     */
    private static int mTheme = R.style.CustomDialog;
    private Context mContext;
    private View mView;
    private EditText et_password;
    private Button btn_cancel;
    private Button btn_ok;
    private OnConfirmButtonClickListener mListener;

    public InputPasswordDialog(Context context) {
        super(context, mTheme);
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException. The view is inflated here rather than in onCreate so that initView
        // can wire the buttons during construction.
        mView = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_bind_input_dialog, null);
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
        // Back presses and outside touches don't close the dialog; within this class only the
        // cancel button dismisses it.
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_input_pwd_cancel:
                dismiss();
                SensorDataAnalytics.sendSensorEvent(SensorElement.ELEMENT_SCREEN_ADD_DEVICE, SensorElement.ELEMENT_NAME_STICK_SWITCH_BIND, SensorElement.ELEMENT_CONTENT_CANCE);
                break;

            case R.id.btn_input_pwd_confirm:
                // Whitespace is trimmed, so a password made only of spaces counts as empty: a
                // toast is shown, the listener isn't called and no confirm event is sent.
                String pwd = et_password.getText().toString().trim();
                if (TextUtils.isEmpty(pwd)) {
                    ToastUtils.showToastMessage(mContext, mContext.getString(R.string.no_password_hint));
                    return;
                }

                if (mListener != null) {
                    mListener.OnConfirmButtonClick(pwd);
                }
                SensorDataAnalytics.sendSensorEvent(SensorElement.ELEMENT_SCREEN_ADD_DEVICE, SensorElement.ELEMENT_NAME_STICK_SWITCH_BIND, SensorElement.ELEMENT_CONTENT_CONFIRM);
                break;
        }
    }

    public void clearPassword() {
        et_password.setText("");
    }

    public void setOnConfirmButtonClickListener(OnConfirmButtonClickListener listener) {
        mListener = listener;
    }

    public interface OnConfirmButtonClickListener {
        void OnConfirmButtonClick(String password);
    }
}
