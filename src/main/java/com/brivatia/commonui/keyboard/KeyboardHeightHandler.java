/*
 * Scrolls a container up when the soft keyboard appears and back down when it hides, so that an
 * editor stays above it. A KeyboardHeightProvider reports heights to onKeyboardHeightChanged. The
 * first report is applied at once, and later ones are debounced by 200 ms through a main-looper
 * Handler. applyHeightChange then finds the editor, computes a scroll offset, and animates the
 * container's scrollY, while isMove and lastHeightDifferent keep each show or hide from animating
 * twice.
 */
package com.brivatia.commonui.keyboard;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brivatia.commonui.interfaces.KeyboardHeightObserver;
import com.brivatia.commonui.interfaces.OnViewMoveListener;
import com.brivatia.commonui.popup.KeyboardHeightProvider;

public class KeyboardHeightHandler implements KeyboardHeightObserver {

    private static final String TAG = "KeyboardHeightHandler";
    private static final int MESSAGE_APPLY_KEYBOARD_HEIGHT = 10;
    private KeyboardHeightProvider keyboardHeightProvider;

    private View firstChildView;
    private ViewGroup contentView;

    private Activity mActivity;

    /**
     * Recomputed on every applied change while it is 10 or less, so an editor close to the top
     * keeps being re-measured and is never scrolled.
     */
    private int scrollHeight;
    /**
     * Set at the start of the first search, so a layout with no EditText is not walked again on
     * later changes.
     */
    private boolean isFindFirstChild;

    private boolean isMove;
    private boolean isChange;
    private int lastHeightDifferent;
    private OnViewMoveListener mListener;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_APPLY_KEYBOARD_HEIGHT) {
                applyHeightChange(msg.arg1, msg.arg2);
            }
        }
    };

    private void applyHeightChange(int heightDifferent, int orientation) {
        isChange = true;
        if (contentView == null) return;
        if (firstChildView == null && !isFindFirstChild) {
            findFirstEditorChild(contentView);
        }
        if (firstChildView == null) {
            return;
        }
        // Scroll offset: editor's y in window minus status bar and a 50dp margin
        if (scrollHeight <= 10) {
            // Example: an editor at window y 800 px, a 60 px status bar and 50dp equal to 150 px
            // at density 3 give a scrollHeight of 590.
            int[] xyLocation = new int[2];
            firstChildView.getLocationInWindow(xyLocation);
            scrollHeight = xyLocation[1] - KeyboardProvider.getStatusBarHeight(mActivity) - KeyboardProvider.dp2px(50, mActivity);
        }

        if (heightDifferent != lastHeightDifferent) {
            if (heightDifferent >= KeyboardProvider.getMinKeyboardHeight(mActivity)) { // keyboard probably just became visible
                // isMove blocks a second upward scroll while the container is already moved; a
                // non-positive offset means the editor is already high enough.
                if (scrollHeight > 0 && !isMove) {
                    isMove = true;
                    scrollToPos(0, scrollHeight);
                    if (mListener != null) {
                        mListener.onViewMove(scrollHeight);
                    }
                }
            } else { // keyboard probably just became hidden
                if (contentView.getScrollY() > 0 && isMove) {
                    isMove = false;
                    scrollToPos(scrollHeight, 0);
                }
            }
            lastHeightDifferent = heightDifferent;
        }
    }

    /**
     * Searches depth-first in child order; the check after each recursive call stops the outer
     * loops once an EditText has been stored.
     */
    private void findFirstEditorChild(ViewGroup viewGroup) {
        isFindFirstChild = true;
        if (viewGroup == null) {
            return;
        }

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childView = viewGroup.getChildAt(i);
            if (childView instanceof ViewGroup) {
                findFirstEditorChild((ViewGroup) childView);
                if (firstChildView != null) {
                    return;
                }
            } else if (childView instanceof EditText) {
                firstChildView = childView;
                break;
            }
        }
    }

    private void scrollToPos(int startPos, int endPos) {
        ValueAnimator animator = ValueAnimator.ofInt(startPos, endPos);
        animator.setDuration(250);
        animator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            if (contentView != null) {
                contentView.scrollTo(0, value);
            }
        });
        animator.start();
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        // isChange is false until the first change is applied, so only the first report skips the
        // delay. After that, removeMessages drops any pending report, and only the last report
        // within 200 ms is applied.
        if (mHandler != null && isChange) {
            mHandler.removeMessages(MESSAGE_APPLY_KEYBOARD_HEIGHT);
            Message msg = Message.obtain(mHandler, MESSAGE_APPLY_KEYBOARD_HEIGHT, height, orientation);
            mHandler.sendMessageDelayed(msg, 200);
        } else {
            applyHeightChange(height, orientation);
        }
    }

    public void removeOnKeyProviderHeight() {
        if (keyboardHeightProvider != null) {
            keyboardHeightProvider.setKeyboardHeightObserver(null);
            keyboardHeightProvider.close();
        }
    }

    public void setOnKeyProviderHeightChange(Activity activity, View childView, ViewGroup parentView) {
        firstChildView = childView;
        contentView = parentView;
        mActivity = activity;

        // The provider is created once and reused on later calls, while the observer is set again
        // each time.
        if (keyboardHeightProvider == null) {
            keyboardHeightProvider = new KeyboardHeightProvider(activity);
        }
        keyboardHeightProvider.setKeyboardHeightObserver(this);

        if (parentView != null) {
            // post defers the start until the container is attached and its queued work has run;
            // without a container the provider is not started here.
            parentView.post(() -> keyboardHeightProvider.start());
        }
    }

    public void setOnViewMoveListener(OnViewMoveListener listener) {
        this.mListener = listener;
    }
}
