/*
 * Android screen that shows whether each of several permissions is granted and sends the user to
 * system settings to change them. onCreate inflates the layout and calls initView to bind the
 * status text views and click targets. onResume then refreshes every shown status through
 * updatePermissionStatus, so the screen reflects changes made in settings. In reduced permission
 * mode the storage and device-info rows are hidden and their status text is never written. Clicks
 * open the app's settings page or the notification settings page, or close the screen.
 */
package com.brivatia.peanuthull.ui;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.base.BaseActivity;

import util.AppUtils;
import util.NotificationUtils;
import util.PermissionUtils;
import util.SettingUtils;

public class PrivacySettingActivity extends BaseActivity implements View.OnClickListener {

    public TextView notificationPermissionStatus;
    public TextView cameraPermissionStatus;
    public TextView recordAudioPermissionStatus;
    public TextView storagePermissionStatus;
    public TextView deviceInfoPermissionStatus;
    public TextView callPhonePermissionStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_setting);
        // initView must run after setContentView because findViewById searches the inflated
        // layout; otherwise the status fields would stay null and updatePermissionStatus in the
        // following onResume would throw.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume, not only once in onCreate, picks up permissions the user
        // changed in system settings before returning to this screen.
        updatePermissionStatus();
    }

    public final void initView() {
        cameraPermissionStatus = findViewById(R.id.scan_permission_status);
        recordAudioPermissionStatus = findViewById(R.id.recode_audio_permission_status);
        notificationPermissionStatus = findViewById(R.id.notification_permission_status);
        storagePermissionStatus = findViewById(R.id.storage_permission_status);
        deviceInfoPermissionStatus = findViewById(R.id.device_info_permission_status);
        callPhonePermissionStatus = findViewById(R.id.call_phone_permission_status);

        // All rows share this activity as their listener; onClick tells them apart by view id.
        findViewById(R.id.scan_setting).setOnClickListener(this);
        findViewById(R.id.recode_audio_setting).setOnClickListener(this);
        findViewById(R.id.notification_setting).setOnClickListener(this);
        findViewById(R.id.storage_permission_setting).setOnClickListener(this);
        findViewById(R.id.device_info_setting).setOnClickListener(this);
        findViewById(R.id.call_phone_setting).setOnClickListener(this);
        findViewById(R.id.fl_back).setOnClickListener(this);

        // Hides both the row and its divider line for storage and device info;
        // updatePermissionStatus checks the same mode, so it skips these hidden views.
        if (AppUtils.isReducedPermissionMode()) {
            findViewById(R.id.storage_permission).setVisibility(View.GONE);
            findViewById(R.id.storage_permission_line).setVisibility(View.GONE);
            findViewById(R.id.device_info_permission).setVisibility(View.GONE);
            findViewById(R.id.device_info_permission_line).setVisibility(View.GONE);
        }
    }

    /**
     * Each visible row shows R.string.opened when its check passes and R.string.to_setting_tips
     * otherwise; the notification row uses NotificationUtils rather than a runtime permission
     * check.
     */
    public final void updatePermissionStatus() {
        // 此模式下不显示外部存储和手机信息权限
        if (!AppUtils.isReducedPermissionMode()) {
            // 外部存储权限
            storagePermissionStatus.setText(
                    PermissionUtils.hasStoragePermission(this) ? R.string.opened : R.string.to_setting_tips);
            // 手机信息权限
            deviceInfoPermissionStatus.setText(
                    PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE) ?
                            R.string.opened : R.string.to_setting_tips);
        }
        // 相机权限
        cameraPermissionStatus.setText(
                PermissionUtils.hasPermission(this, Manifest.permission.CAMERA) ?
                        R.string.opened : R.string.to_setting_tips);
        // 音频权限
        recordAudioPermissionStatus.setText(
                PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO) ?
                        R.string.opened : R.string.to_setting_tips);
        // 拨打电话权限
        callPhonePermissionStatus.setText(
                PermissionUtils.hasPermission(this, Manifest.permission.CALL_PHONE) ?
                        R.string.opened : R.string.to_setting_tips);
        // 通知权限
        notificationPermissionStatus.setText(
                NotificationUtils.isNotificationEnabled(this) ?
                        R.string.opened : R.string.to_setting_tips);
    }

    @Override
    public void onClick(View view) {
        // The five permission rows share one action, opening the app's settings page where the
        // user changes the permission; only notifications open their own settings page.
        switch (view.getId()) {
            case R.id.scan_setting:
            case R.id.recode_audio_setting:
            case R.id.storage_permission_setting:
            case R.id.device_info_setting:
            case R.id.call_phone_setting: {
                SettingUtils.openAppSetting(this);
                break;
            }
            case R.id.notification_setting: {
                NotificationUtils.openNotificationSetting(this);
                break;
            }
            case R.id.fl_back: {
                // Closes this screen with no further action; the status is read again only when
                // the activity resumes.
                finish();
                break;
            }
            // Clicks from any other view are ignored.
            default:
                break;
        }
    }
}
