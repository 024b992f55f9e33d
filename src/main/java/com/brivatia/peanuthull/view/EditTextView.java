/*
 * A skinnable input with one right-side drawable whose level is set to a delete, right, error or
 * none state. While the box is focused, each text change switches back to the delete state and
 * shows the icon only when there is text. A tap released inside an enlarged zone near the right
 * edge clears the text, but only when the level is delete and the box is focused. Gaining focus
 * resets the level to delete, and losing it removes only a delete icon, so right and error icons
 * stay.
 */
package com.brivatia.peanuthull.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.wrapper.TextChangeWrapper;
import com.yolanda.nohttp.tools.ResCompat;

import skin.support.widget.SkinCompatEditText;

/**
 * 自定义输入框
 */
public class EditTextView extends SkinCompatEditText {

    /**
     * Values written to img's level; onTouchEvent and onFocusChanged read that level back to pick
     * behaviour.
     */
    public static final int DRAWABLE_LEVEL_DELETE = 0;
    public static final int DRAWABLE_LEVEL_RIGHT = 1;
    public static final int DRAWABLE_LEVEL_ERROR = 2;
    public static final int DRAWABLE_LEVEL_NULL = 3;
    private static final String TAG = "EditTextView";
    private boolean isFocus = false;

    private Drawable img;

    private final Rect mTemp = new Rect();
    private Context mContext;


    public EditTextView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public EditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public EditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }


    private void init() {
        // One drawable serves every state; only its level changes.
        img = ResCompat.getDrawable(R.drawable.icon_textfield_delete);
        // Starts with no icon until text or a state is set.
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        addTextChangedListener(new TextChangeWrapper() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit while focused replaces a right or error icon with the delete state.
                if (isFocus)
                    setDrawable(DRAWABLE_LEVEL_DELETE);
            }
        });
    }


    public void setDrawable(int level) {
        switch (level) {
            case DRAWABLE_LEVEL_DELETE:
                img.setLevel(DRAWABLE_LEVEL_DELETE);
                // With no text the icon is removed but the level stays delete, so touch clearing
                // stays armed on an already empty box.
                if (length() >= 1 && !"".equals(getText().toString())) {
                    setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
                } else {
                    setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                break;

            case DRAWABLE_LEVEL_RIGHT:
                img.setLevel(DRAWABLE_LEVEL_RIGHT);
                setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
                break;

            case DRAWABLE_LEVEL_ERROR:
                img.setLevel(DRAWABLE_LEVEL_ERROR);
                setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
                break;

            // Removes the icon without changing the level, so the previous level still governs
            // touch and focus.
            case DRAWABLE_LEVEL_NULL:
                setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;

            default:
                break;
        }

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (img.getLevel() == DRAWABLE_LEVEL_DELETE) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                mTemp.set(0, 0, getWidth(), getHeight() * 2);
                mTemp.left = mTemp.right - img.getIntrinsicWidth() * 2;
                mTemp.top = -img.getIntrinsicHeight();
                mTemp.right = getWidth() + img.getIntrinsicWidth();

                // The event is still passed to super, so normal cursor handling follows a clear.
                if (mTemp.contains(x, y) && isFocus) {
                    setText("");
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        isFocus = focused;
        if (focused) {
            if (img.getLevel() == DRAWABLE_LEVEL_DELETE) {
                // The icon appears only if there is text to clear.
                if (length() > 0) {
                    setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
                }
            } else {
                img.setLevel(DRAWABLE_LEVEL_DELETE);
                if (length() > 0) {
                    setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
                }
            }
        } else {
            if (img.getLevel() == DRAWABLE_LEVEL_DELETE) {
                setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            }
        }
        // isFocus is updated before super, so the watcher and the touch handler see the new state.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
}
