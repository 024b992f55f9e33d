/*
 * Declares a custom view with no drawing of its own: every constructor calls init, whose body is
 * empty, so it renders as a plain View.
 */
package com.brivatia.scanqr.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class QRCodeHintView extends View {

    public QRCodeHintView(Context context) {
        super(context);
        init();
    }

    public QRCodeHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QRCodeHintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called by all three constructors; its body is empty.
     */
    public final void init() {

    }
}
