/*
 * Full-screen consent prompt whose text joins a tip string with two policy names, each name turned
 * into a tappable link that asks the listener to open a policy page. Agree notifies the listener
 * and dismisses the popup; cancel only notifies the listener and leaves the popup up, so the
 * listener decides what happens next. The link colour follows the app's theme model, read once
 * when the views are built.
 */
package com.brivatia.peanuthull.popup;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.utils.UIUtils;

public class UserPolicyPermissionDialog extends Popup implements View.OnClickListener {
    /**
     * Null until setOnUserPolicyListener is called; every callback checks for it, so until then
     * taps do nothing except agree, which still dismisses.
     */
    private UserPolicyListener userPolicyListener;

    public UserPolicyPermissionDialog(Context context) {
        super(context, R.layout.user_policy_permission_dialog,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onInitView(View v) {
        super.onInitView(v);
        // getContext() is used because onInitView runs inside the Popup constructor, before this
        // class's own setup.
        final Context context = getContext();
        v.findViewById(R.id.agree).setOnClickListener(this);
        v.findViewById(R.id.cancel).setOnClickListener(this);


        final TextView clickableSpanTextView = v.findViewById(R.id.user_policy);
        String tips = context.getString(R.string.agree_policy_tips);
        String oray = context.getString(R.string.oray_policy);
        String oray_user = context.getString(R.string.oray_user_policy);

        final String text = tips + oray + oray_user;
        // indexOf returns the first match, so each link range lands on the earliest occurrence in
        // the joined text; for example, tips of length 12 and an oray of length 6 give a link from
        // 12 to 18.
        final int oray_privacy_Start = text.indexOf(oray);
        final int oray_privacy_end = oray_privacy_Start + oray.length();

        final int oray_policy_Start = text.indexOf(oray_user);
        final int oray_policy_end = oray_policy_Start + oray_user.length();

        // Read once here and captured by both spans, so a theme change while the popup is showing
        // does not recolour the links.
        final boolean isDark = isDark();

        SpannableStringBuilder spanStr = new SpannableStringBuilder(text);
        // Greys only the leading tip text, from 0 up to where the first policy name starts.
        spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 0, oray_privacy_Start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (userPolicyListener != null) {
                    userPolicyListener.openPolicyUrl("http://short-links.example/qaWdca");
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // super sets the default link colour and underline; the two calls after it replace
                // these with the theme blue and no underline.
                super.updateDrawState(ds);
                ds.setColor(context.getResources().getColor(isDark ? R.color.text_color_blue_dark : R.color.text_color_blue));
                ds.setUnderlineText(false);
            }
        }, oray_privacy_Start, oray_privacy_end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        spanStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (userPolicyListener != null) {
                    userPolicyListener.openPolicyUrl("http://short-links.example/tIbscq");
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getResources().getColor(isDark ? R.color.text_color_blue_dark : R.color.text_color_blue));
                ds.setUnderlineText(false);
            }
        }, oray_policy_Start, oray_policy_end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        clickableSpanTextView.setText(spanStr);
        // The transparent highlight hides the selection colour LinkMovementMethod draws over a
        // tapped span.
        clickableSpanTextView.setHighlightColor(ContextCompat.getColor(getContext(), R.color.transpant));
        // Without LinkMovementMethod the ClickableSpans receive no taps.
        clickableSpanTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private boolean isDark() {
        // A theme model of 0 maps to default; any other value counts as dark.
        final String skinThemeNames = UIUtils.getAppThemeModel(getContext()) == 0 ?
                "default" : "dark";
        return "dark".equals(skinThemeNames);
    }

    public void setOnUserPolicyListener(UserPolicyListener listener) {
        this.userPolicyListener = listener;
    }

    public interface UserPolicyListener {
        void onCancelPolicy();

        void onAgreePolicy();

        void openPolicyUrl(String url);
    }

    @Override
    public void show(View anchor) {
        setAnimationStyle(R.style.anim_popup_dir);
        showAtLocation(anchor, Gravity.BOTTOM | Gravity.END, 0, 0);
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
            // Only agree dismisses the popup here; cancel leaves it to the listener.
            dismiss();
        }
    }
}
