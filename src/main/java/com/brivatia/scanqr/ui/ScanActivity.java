/*
 * Hosts the scan screen; its layout's container receives an MLScanCameraXFragment created with
 * false as its argument.
 */
package com.brivatia.scanqr.ui;

import com.brivatia.basevpn.mvvm.BaseActivity;
import com.brivatia.scanqr.R;

public class ScanActivity extends BaseActivity {

    @Override
    public int onBindLayout() {
        return R.layout.scan_model_activity_for_scan;
    }

    @Override
    public void initView() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, MLScanCameraXFragment.newInstance(false)).commit();
    }

}
