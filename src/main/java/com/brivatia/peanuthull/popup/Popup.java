/*
 * Wraps PopupWindow so a subclass names a layout resource, gets it inflated and set as the
 * content, and fills in its views through the onInitView hook before showing it with show. Both
 * layout constructors call onInitView from inside the superclass constructor, so it runs before
 * any subclass field initializer or constructor body.
 */
package com.brivatia.peanuthull.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class Popup extends PopupWindow {

    private Context mContext;
    private View mViewContent;

    public Popup(Context context) {
        super(context);
        setBackgroundDrawable(null);
        this.mContext = context;
    }

    public Popup(Context context, int resId) {
        this(context);
        View v = LayoutInflater.from(context).inflate(resId, null);
        setContentView(v);
        mViewContent = v;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        onInitView(v);
    }

    public Popup(Context context, int resId, int width, int height) {
        this(context);
        View v = LayoutInflater.from(context).inflate(resId, null);
        setContentView(v);
        mViewContent = v;
        setWidth(width);
        setHeight(height);
        onInitView(v);
    }

    protected void onInitView(View v) {
    }

    public void show(View anchor) {
        // The anchor only supplies the window to attach to; the popup is placed at the top-left
        // with zero offsets.
        showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, 0, 0);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Null when the popup was built with the context-only constructor, since no layout was
     * inflated.
     */
    public View getRootView(){
        if(mViewContent != null){
            return mViewContent ;
        }
        return null ;
    }
}
