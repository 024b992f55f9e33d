/*
 * A pull-to-refresh layout that stops intercepting touches while a gesture moves more sideways
 * than vertically, so a horizontally scrolling child such as a banner keeps them. Each intercept
 * call feeds the event to a gesture detector whose scroll callback sets the shared flag; a down
 * event clears it, and the flag then decides whether the parent's interception runs.
 */
package com.brivatia.peanuthull.view;

import android.content.Context;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeRefreshLayoutZ extends SwipeRefreshLayout {
    private Context context;
    private GestureDetector gestureDetector;
    private boolean bannerHandlerAction;

    public SwipeRefreshLayoutZ(Context context) {
        super(context);
        init();
    }


    private void init() {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Decided on each scroll step: distanceX 12 and distanceY 5 set the flag, so later
                // events go to the child until a step turns vertical.
                if (Math.abs(distanceX) > Math.abs(distanceY)) { // 左右滑动
                    bannerHandlerAction = true;
                } else {
                    bannerHandlerAction = false;
                }
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // A new gesture starts undecided, so its down event always reaches the refresh layout.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            bannerHandlerAction = false;
        }
        if (bannerHandlerAction) {
            // 处理Banner的事件
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    public SwipeRefreshLayoutZ(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }
}
