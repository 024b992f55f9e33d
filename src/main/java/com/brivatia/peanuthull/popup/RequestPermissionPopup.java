/*
 * Full-screen permission prompt that animates in at the bottom end of the anchor's window. Its
 * device-info and storage rows are hidden when BuildConfig.hasQ() is true, and both of its buttons
 * just dismiss it.
 */
package com.brivatia.peanuthull.popup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.utils.BuildConfig;

public class RequestPermissionPopup extends Popup implements View.OnClickListener {
    public RequestPermissionPopup(Context context) {
        super(context, R.layout.request_permission_view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable lets the popup take key events such as back while it is showing.
        setFocusable(true);
        Drawable drawable = context.getResources().getDrawable(R.drawable.transparent);
        setBackgroundDrawable(drawable);
    }

    @Override
    protected void onInitView(View v) {
        super.onInitView(v);
        // Runs from the Popup constructor, before this class's constructor body, so focusability
        // and the transparent background are not yet applied when these lookups run.
        View deviceInfoView = v.findViewById(R.id.device_info_permission_view);
        View storageView = v.findViewById(R.id.storage_permission_view);
        if (BuildConfig.hasQ()) {
            deviceInfoView.setVisibility(View.GONE);
            storageView.setVisibility(View.GONE);
        }
        v.findViewById(R.id.to_Setting).setOnClickListener(this);
        v.findViewById(R.id.close_view).setOnClickListener(this);
    }

    @Override
    public void show(View anchor) {
        // The animation style is set before showAtLocation so that it applies to this showing.
        setAnimationStyle(R.style.anim_popup_dir);
        showAtLocation(anchor, Gravity.BOTTOM | Gravity.END, 0, 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.to_Setting) {
            dismiss();
        } else if (v.getId() == R.id.close_view) {
            dismiss();
        }
    }
}
