/*
 * Full-screen consent popup whose text joins a tips prefix, a privacy-policy title and a
 * registration-policy title from string resources. It greys the prefix and turns each title into a
 * tappable link without an underline. The base constructor inflates the layout and calls
 * onInitView, which wires the agree and cancel buttons and builds the text. Link taps and button
 * clicks go to a UserPolicyListener when one is set; only agree dismisses the popup, and show
 * anchors it at the bottom edge with an animation.
 */
package com.brivatia.commonui.popup;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.brivatia.commonui.R;

public class UserPolicyPermissionPopup extends Popup implements View.OnClickListener {

    /**
     * openPolicyUrl receives false for the privacy link and true for the registration link.
     */
    public interface UserPolicyListener {
        void openPolicyUrl(boolean isRegisterUser);

        void onAgreePolicy();

        void onCancelPolicy();
    }

    public UserPolicyPermissionPopup(Context context) {
        super(context, R.layout.user_policy_permission_popup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Stays null until setOnUserPolicyListener is called, so every callback checks it first.
     */
    private UserPolicyListener userPolicyListener;

    public void setOnUserPolicyListener(UserPolicyListener listener) {
        this.userPolicyListener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel) {
            if (userPolicyListener != null) {
                userPolicyListener.onCancelPolicy();
            }
        } else if (id == R.id.agree) {
            if (userPolicyListener != null) {
                userPolicyListener.onAgreePolicy();
            }
            dismiss();
        }
    }

    @Override
    public void onInitView(View viewContent) {
        super.onInitView(viewContent);
        // getContext returns the Context stored by Popup(Context), which runs before this hook, so
        // it is already set here.
        Context context = getContext();
        viewContent.findViewById(R.id.agree).setOnClickListener(this);
        viewContent.findViewById(R.id.cancel).setOnClickListener(this);
        TextView content = viewContent.findViewById(R.id.user_policy);

        String prefix = context.getString(R.string.agree_policy_tips);
        String privacy_str = context.getString(R.string.private_policy);
        String policy_str = context.getString(R.string.register_policy);
        String html_policy = prefix + privacy_str + policy_str;

        // indexOf finds the first occurrence, so a title that also appears earlier in the text
        // gets its span there. Example: a 10-character prefix and a 6-character privacy title give
        // the privacy span 10 to 16, with the registration title starting at 16.
        int privacy_index_start = html_policy.indexOf(privacy_str);
        int privacy_index_end = privacy_index_start + privacy_str.length();
        int policy_index_start = html_policy.indexOf(policy_str);
        int policy_index_end = policy_index_start + policy_str.length();
        //协议文字使用不同的颜色
        SpannableStringBuilder builder = new SpannableStringBuilder(html_policy);
        ForegroundColorSpan prefixSpan = new ForegroundColorSpan(Color.parseColor("#9A9A9A"));
        builder.setSpan(prefixSpan, 0, privacy_index_start, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ClickableSpan clickPrivacySpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The color is applied at draw time, and the default link underline is turned off.
                ds.setColor(context.getResources().getColor(R.color.text_color_d7));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                if (userPolicyListener != null) {
                    userPolicyListener.openPolicyUrl(false);
                }
            }
        };
        builder.setSpan(clickPrivacySpan, privacy_index_start, privacy_index_end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        ClickableSpan clickPolicySpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (userPolicyListener != null) {
                    userPolicyListener.openPolicyUrl(true);
                }
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                super.updateDrawState(textPaint);
                textPaint.setColor(context.getResources().getColor(R.color.text_color_d7));
                textPaint.setUnderlineText(false);
            }
        };
        builder.setSpan(clickPolicySpan, policy_index_start, policy_index_end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        content.setText(builder);
        // A transparent highlight hides the background normally drawn behind a pressed link.
        content.setHighlightColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        // Without LinkMovementMethod the TextView does not route taps to the ClickableSpan onClick
        // methods.
        content.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void show(View parent) {
        // The animation style is set first because it takes effect the next time the window is
        // shown. The popup is then anchored to the bottom-end corner instead of the base class's
        // top-left.
        setAnimationStyle(R.style.anim_popup_dir);
        super.showAtLocation(parent, Gravity.BOTTOM | Gravity.END, 0, 0);
    }
}
