/*
 * A WebView that passes every scroll change to one optional callback, giving it the new horizontal
 * and vertical offsets. Setting a callback replaces the earlier one, and setting null stops the
 * calls.
 */
package com.brivatia.peanuthull.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 回调滚动位置的 WebView,用于判断是否滚动到顶部
 */
public class WebView4Scroll extends WebView {
    private OnScrollChangedCallback mOnScrollChangedCallback;

    public WebView4Scroll(Context context) {
        super(context);
    }

    public WebView4Scroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // super runs first so the WebView's own scroll handling is done before the callback sees
        // the offsets.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedCallback != null) {
            // Only the new offsets are passed on; t is the vertical offset and is 0 when the page
            // is at its top.
            mOnScrollChangedCallback.onScroll(l, t);
        }
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        mOnScrollChangedCallback = callback;
    }

    public interface OnScrollChangedCallback {
        void onScroll(int l, int t);
    }
}
