/*
 * Input box that opts out of the platform autofill framework by reporting no autofill type,
 * whichever constructor built it.
 */
package com.brivatia.peanuthull.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 禁用表单自动填充的输入框
 */
public class EditTextAutoFillType extends AppCompatEditText {
    public EditTextAutoFillType(Context context) {
        super(context);
    }

    public EditTextAutoFillType(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextAutoFillType(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getAutofillType() {
        // Fixed for every instance, regardless of XML attributes.
        return AUTOFILL_TYPE_NONE;
    }
}
