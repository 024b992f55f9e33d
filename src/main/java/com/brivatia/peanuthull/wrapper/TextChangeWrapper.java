/*
 * A do-nothing TextWatcher to extend, so code that only reacts to finished edits can override
 * afterTextChanged and leave the other two callbacks alone.
 */
package com.brivatia.peanuthull.wrapper;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher 空实现,按需重写
 */
public class TextChangeWrapper implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
