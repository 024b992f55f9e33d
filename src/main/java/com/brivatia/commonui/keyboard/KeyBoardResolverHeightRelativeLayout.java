/*
 * Gives RelativeLayout the same keyboard handling as the LinearLayout variant: each constructor
 * creates a KeyboardHeightHandler, and the layout hands itself over as the container the handler
 * scrolls. Registration goes through setOnKeyProviderHeightChange and an optional move listener,
 * and onDetachedFromWindow releases the handler's provider so no callback reaches a detached view.
 */
package com.brivatia.commonui.keyboard;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivatia.commonui.interfaces.OnViewMoveListener;

public class KeyBoardResolverHeightRelativeLayout extends RelativeLayout {

    private KeyboardHeightHandler keyboardHeightHandler;

    public KeyBoardResolverHeightRelativeLayout(Context context) {
        super(context);
        init();
    }

    public KeyBoardResolverHeightRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KeyBoardResolverHeightRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (keyboardHeightHandler != null) {
            keyboardHeightHandler.removeOnKeyProviderHeight();
        }
    }

    private void init() {
        keyboardHeightHandler = new KeyboardHeightHandler();
    }

    /**
     * Passes a null editor, so the handler later looks up the first EditText inside this layout
     * itself.
     */
    public void setOnKeyProviderHeightChange(Activity activity) {
        setOnKeyProviderHeightChange(activity, null);
    }

    public void setOnKeyProviderHeightChange(Activity activity, View childView) {
        keyboardHeightHandler.setOnKeyProviderHeightChange(activity, childView, this);
    }

    public void setOnViewMoveListener(OnViewMoveListener listener) {
        keyboardHeightHandler.setOnViewMoveListener(listener);
    }
}
