/*
 * Base fragment whose touch and back hooks do nothing until a subclass overrides them.
 */
package com.brivatia.basevpn.mvvm;

import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

/**
 * A fragment shown by BaseContentView, which passes it the screen's touches and back presses.
 */
public class BaseFragment extends Fragment {

    public void dispatchTouchEvent(MotionEvent event) {
    }

    public void onBackPressed() {
    }
}
