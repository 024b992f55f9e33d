/*
 * Shows short messages in a centred toast built from the center_toast_view layout. A single static
 * Toast is inflated with the first call's context; later calls only replace the toast_text text
 * and show it again.
 */
package com.brivatia.peanuthull.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brivatia.peanuthull.R;

public class ToastUtils {

    private static Toast mToast;


    public static void showToastMessage(Context context, String msg) {
        if (mToast == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.center_toast_view, null);
            mToast = new Toast(context);
            mToast.setView(view);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }
        ((TextView) mToast.getView().findViewById(R.id.toast_text)).setText(msg);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }
}
