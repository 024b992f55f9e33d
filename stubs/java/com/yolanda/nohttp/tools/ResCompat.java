package com.yolanda.nohttp.tools;

import android.graphics.drawable.Drawable;

import com.yolanda.nohttp.NoHttp;

public class ResCompat {
    /** Loads a drawable through the context given to NoHttp.initialize. */
    public static Drawable getDrawable(int id) {
        return NoHttp.getContext().getDrawable(id);
    }
}
