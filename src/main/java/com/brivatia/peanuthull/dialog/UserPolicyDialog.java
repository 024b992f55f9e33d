/*
 * Shows a non-cancelable policy consent dialog with a title, two policy links and agree/reject
 * buttons, configured through chained setters that each return the dialog. A link click goes to
 * its listener if one is set; otherwise UIUtils.redirect opens a fixed address. Agree and reject
 * call their listener with BUTTON_POSITIVE or BUTTON_NEGATIVE and then cancel the dialog.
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
import com.brivatia.peanuthull.utils.UIUtils;

public class UserPolicyDialog extends Dialog implements View.OnClickListener {

    private Context mContext;

    private View mView;
    private TextView policyTitle, private_policy, user_policy;

    private Button agree, reject;
    // 确定按钮点击监听器
    private DialogInterface.OnClickListener mPositiveListener;
    // 取消按钮点击监听器
    private DialogInterface.OnClickListener mNegativeListener;
    // 用户政策协议点击监听器
    private OnPolicyClickListener mOnPolicyClickListener;
    // 隐私协议点击监听器
    private OnPrivateClickListener mOnPrivateClickListener;

    public UserPolicyDialog(Context context) {
        super(context, R.style.CustomDialogTheme);
        mContext = context;
        initView();
    }

    /**
     * Views are inflated and wired at construction, not in onCreate, so the setters can change
     * text and visibility before show().
     */
    private void initView() {
        mView = LayoutInflater.from(mContext).inflate(R.layout.user_policy_dialog, null);
        policyTitle = mView.findViewById(R.id.policy_title);
        private_policy = mView.findViewById(R.id.oray_policy);
        user_policy = mView.findViewById(R.id.oray_user_policy);
        agree = mView.findViewById(R.id.agree);
        reject = mView.findViewById(R.id.reject);
        private_policy.setOnClickListener(this);
        user_policy.setOnClickListener(this);
        agree.setOnClickListener(this);
        reject.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mView);
        setCancelable(false);
    }

    /**
     * The views exist from construction, so text set here before show() is what the user first
     * sees; the null check only matters if the layout lacks the id.
     */
    public UserPolicyDialog setPolicyTitle(CharSequence policyTitle) {
        if (this.policyTitle != null) {
            this.policyTitle.setText(policyTitle);
        }
        return this;
    }

    public UserPolicyDialog hideUserPolicy() {
        if (user_policy != null) {
            user_policy.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Hides the private-policy link (the oray_policy view), not the user-policy one.
     */
    public UserPolicyDialog hideOrayPolicy() {
        if (private_policy != null) {
            private_policy.setVisibility(View.GONE);
        }
        return this;
    }

    public UserPolicyDialog setPositiveButton(CharSequence positiveTitle, DialogInterface.OnClickListener
            listener) {
        if (agree != null) {
            agree.setText(positiveTitle);
        }
        this.mPositiveListener = listener;
        return this;
    }

    /**
     * Replaces only the listener and keeps the button's text from the layout; with a null listener
     * the button still cancels the dialog.
     */
    public UserPolicyDialog setPositiveButton(DialogInterface.OnClickListener listener) {
        mPositiveListener = listener;
        return this;
    }

    public UserPolicyDialog setNegativeButton(DialogInterface.OnClickListener listener) {
        mNegativeListener = listener;
        return this;
    }

    public UserPolicyDialog setNegativeButton(CharSequence negativeTitle, DialogInterface.OnClickListener
            listener) {
        if (reject != null) {
            reject.setText(negativeTitle);
        }
        this.mNegativeListener = listener;
        return this;
    }

    public UserPolicyDialog setPolicyClickListener(OnPolicyClickListener listener) {
        mOnPolicyClickListener = listener;
        return this;
    }

    public UserPolicyDialog setPrivateClickListener(OnPrivateClickListener listener) {
        mOnPrivateClickListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The private-policy link is the oray_policy view, handled by OnPrivateClickListener; the
        // user-policy link is oray_user_policy, handled by OnPolicyClickListener.
        if (id == R.id.oray_policy) {
            if (mOnPrivateClickListener != null) {
                mOnPrivateClickListener.onPrivatePolicyClick();
            } else {
                UIUtils.redirect("http://short.example/qaWdca", mContext);
            }

        } else if (id == R.id.oray_user_policy) {
            if (mOnPolicyClickListener != null) {
                mOnPolicyClickListener.onOrayPolicyClick();
            } else {
                UIUtils.redirect("http://short.example/tIbscq", mContext);
            }

        } else if (id == R.id.agree) {
            if (mPositiveListener != null) {
                mPositiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            }
            // cancel() rather than dismiss() also notifies any OnCancelListener. It runs after the
            // listener whether or not one is set, so agree always closes the dialog; reject below
            // does the same.
            UserPolicyDialog.this.cancel();

        } else if (id == R.id.reject) {
            if (mNegativeListener != null) {
                mNegativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            }
            UserPolicyDialog.this.cancel();

        }
    }

    public interface OnPolicyClickListener {
        void onOrayPolicyClick();
    }

    public interface OnPrivateClickListener {
        void onPrivatePolicyClick();
    }
}
