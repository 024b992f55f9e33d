/*
 * Base activity: onCreate sets the subclass's layout id and only then calls initView, so initView
 * can already look up views.
 */
package com.brivatia.basevpn.mvvm;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Sets the layout a subclass names, then lets it set up its views.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public abstract int onBindLayout();

    public abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(onBindLayout());
        initView();
    }
}
