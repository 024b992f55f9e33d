/*
 * Activity base that hands touch events and back presses to the current fragment when one is set,
 * and runs onInitData after creation unless UIUtils.isTaskRootAvail returns true.
 */
package com.brivatia.basevpn.mvvm;

import android.os.Bundle;
import android.view.MotionEvent;

import com.brivatia.basevpn.R;
import com.brivatia.common.utils.UIUtils;

public class BaseContentView extends BaseActivity {
    private static final String TAG = "BaseContentView";
    public BaseFragment mCurrentFragment;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mCurrentFragment != null) {
            // The fragment sees the event first, and the event then still goes through normal
            // activity dispatch.
            mCurrentFragment.dispatchTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (mCurrentFragment != null) {
            mCurrentFragment.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UIUtils.isTaskRootAvail(this)) {
            return;
        }
        onInitData();
    }

    @Override
    public int onBindLayout() {
        return R.layout.activity_main;
    }

    @Override
    public void initView() {

    }

    public void onInitData() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
