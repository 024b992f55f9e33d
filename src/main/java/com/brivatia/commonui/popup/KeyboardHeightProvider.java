/*
 * Reports the soft keyboard's height to one observer without touching the activity's layout. A
 * zero-wide, full-height popup set to resize for input sits over the content view. Every global
 * layout of the popup measures how much of the screen its visible frame leaves uncovered. start
 * must run after the window has a token, or nothing is shown; close dismisses the popup.
 */
package com.brivatia.commonui.popup;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.brivatia.commonui.interfaces.KeyboardHeightObserver;

/**
 * Measures the soft keyboard: a zero-wide popup over the activity that the keyboard resizes; on
 * each layout the screen height below its visible frame is the keyboard's height.
 */
public class KeyboardHeightProvider extends PopupWindow {
    private final Activity activity;
    private final View popupView;
    private final View parentView;
    private KeyboardHeightObserver observer;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;
        popupView = new View(activity);
        setContentView(popupView);
        // Adjust-resize makes the keyboard shrink the popup's visible frame, which is what gets
        // measured.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        // Zero width and a transparent background keep the popup from covering or showing over the
        // activity.
        setBackgroundDrawable(new ColorDrawable(0));
        parentView = activity.findViewById(android.R.id.content);
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(this::onPopupLayout);
    }

    /**
     * Shows the popup once the activity's window is up.
     */
    public void start() {
        // Before the content view is attached its token is null and showing would throw, so start
        // has to be called again later.
        if (!isShowing() && parentView.getWindowToken() != null) {
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void close() {
        dismiss();
    }

    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        this.observer = observer;
    }

    private void onPopupLayout() {
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        Rect visible = new Rect();
        popupView.getWindowVisibleDisplayFrame(visible);
        if (observer != null) {
            // Example: a screen height of 2340 and a visible frame ending at 1500 report 840. With
            // the keyboard hidden, the difference is only what lies below the frame, such as a
            // navigation bar.
            observer.onKeyboardHeightChanged(screenSize.y - visible.bottom,
                    activity.getResources().getConfiguration().orientation);
        }
    }
}
