/*
 * Base PopupWindow that removes the background and keeps the given Context. Given a layout id, it
 * inflates the content with no parent, sets it as the content view at the given size or full
 * screen, and then calls the onInitView hook. show places the window at the parent window's
 * top-left corner.
 */
package com.brivatia.commonui.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

@SuppressLint("InflateParams")
public class Popup extends PopupWindow {

    private View mViewContent;
    private Context mContext;

    public Popup(Context context) {
        super(context);

        setBackgroundDrawable(null);
        //保存当前Context
        mContext = context;
    }

    public Popup(Context context, int layoutId) {
        this(context);
        mViewContent = LayoutInflater.from(context).inflate(layoutId, null);
        setContentView(mViewContent);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        //初始化View控件，供继承类重写动作
        onInitView(mViewContent);
    }

    public Popup(Context context, int layoutId, int width, int height) {
        this(context);
        mViewContent = LayoutInflater.from(context).inflate(layoutId, null);
        setContentView(mViewContent);
        setWidth(width);
        setHeight(height);

        //初始化View控件，供继承类重写动作
        onInitView(mViewContent);
    }

    /**
     * Called from the superclass constructor, before a subclass's own field initializers and
     * constructor body run, so overrides must not depend on them.
     */
    public void onInitView(View viewContent) {
    }

    /**
     * 获取Context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * 获取顶层布局
     */
    public View getRootView() {
        // Null when only the Context constructor was used.
        if (mViewContent != null) {
            return mViewContent;
        }
        return null;
    }

    public void show(View parent) {
        showAtLocation(parent, Gravity.TOP | Gravity.LEFT, 0, 0);
    }
}
