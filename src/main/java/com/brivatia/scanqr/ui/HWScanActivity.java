/*
 * Opens the HMS scan kit's own scanning screen for QR, Code 128, Code 93 and Code 39 when the
 * tv_scan view is tapped, and shows the decoded text in a toast when that screen returns.
 */
package com.brivatia.scanqr.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.ml.scan.HmsScanBase;
import com.brivatia.common.utils.ToastUtils;
import com.brivatia.scanqr.R;

public class HWScanActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hwscan);
        findViewById(R.id.tv_scan).setOnClickListener(this::onScanClicked);
    }

    private void onScanClicked(View view) {
        startHmsScan();
    }

    /**
     * 使用华为扫码sdk
     */
    public final void startHmsScan() {
        HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                .setHmsScanTypes(HmsScanBase.QRCODE_SCAN_TYPE,
                        HmsScanBase.CODE128_SCAN_TYPE,
                        HmsScanBase.CODE93_SCAN_TYPE,
                        HmsScanBase.CODE39_SCAN_TYPE)
                .create();
        // 10001 is the request code that onActivityResult checks to recognise this scan's result.
        ScanUtil.startScan(this, 10001, options);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or another request is ignored; on success the HmsScan is read from the
        // intent's SCAN_RESULT extra.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            HmsScan scanResult = data.getParcelableExtra("SCAN_RESULT");
            ToastUtils.showToastMessage(this, scanResult.originalValue);
        }
    }
}
