/*
 * Shows the guide layout with one button that opens the login screen. It overrides the base
 * activity's status bar setup so the bar is made translucent only when BuildConfig.hasM() is true.
 */
package com.brivatia.peanuthull.ui;

import android.content.Intent;
import android.os.Bundle;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.utils.BuildConfig;
import com.brivatia.peanuthull.utils.StatusBarUtil;

public class AppGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initView();
    }

    @Override
    protected void setStatusBar() {
        if(BuildConfig.hasM()){
            StatusBarUtil.setTranslucent(this);
        }
    }

    private void initView() {
        // The guide activity is not finished here, so the login screen opens on top of it.
        findViewById(R.id.btn_experience).setOnClickListener(view -> {
            startActivity(new Intent(AppGuideActivity.this, LoginActivity.class));
        });
    }
}
