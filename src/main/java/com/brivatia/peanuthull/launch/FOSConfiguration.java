/*
 * Builds and launches the FOSActionAct screen for a result. Callers set an activity, request code,
 * timeout and numeric action type through chained setters, then call start. start asks for camera
 * permission, and also for storage read and write when BuildConfig.hasQ() is false. Only when all
 * are granted does it map the action type and start the activity; a denial shows an error dialog
 * instead.
 */
package com.brivatia.peanuthull.launch;

import android.app.Activity;
import android.content.Intent;

import com.elvetia.action.FOSActionType;
import com.elvetia.certification.FOSActionAct;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.dialog.BaseDialog;
import com.brivatia.peanuthull.utils.BuildConfig;
import com.yanzhenjie.permission.AndPermission;

public class FOSConfiguration {

    private Activity mActivity;
    private int mRequestCode;
    private int mTimeOut;
    private int mActionType;

    public FOSConfiguration withActivity(Activity activity) {
        mActivity = activity;
        return this;
    }

    public FOSConfiguration setRequestCode(int requestCode) {
        mRequestCode = requestCode;
        return this;
    }

    public FOSConfiguration setTimeOut(int timeOut) {
        mTimeOut = timeOut;
        return this;
    }

    public FOSConfiguration setActionType(int actionType) {
        mActionType = actionType;
        return this;
    }

    /**
     * withActivity must run first or this throws. The other setters are optional and stay 0 if
     * skipped, so an unset request code means the result arrives with code 0.
     */
    public void start() {
        if (mActivity == null) {
            throw new RuntimeException("You must pass Activity by withActivity method");
        }
        if (BuildConfig.hasQ()) {
            AndPermission.with(mActivity).runtime().permission("android.permission.CAMERA").onGranted(permissions -> openFosAction()).onDenied(permissions -> showErrorDialog()).start();
        } else {
            AndPermission.with(mActivity).runtime().permission("android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE").onGranted(permissions -> openFosAction()).onDenied(permissions -> showErrorDialog()).start();
        }
    }

    private void openFosAction() {
        // Values outside 1 to 4, including the default 0, leave this null, and the null value is
        // still put into the action_type extra.
        FOSActionType fosActionType = null;
        if (mActionType == 1) {
            fosActionType = FOSActionType.ACTION1;
        } else if (mActionType == 2) {
            fosActionType = FOSActionType.ACTION2;
        } else if (mActionType == 3) {
            fosActionType = FOSActionType.ACTION6;
        } else if (mActionType == 4) {
            fosActionType = FOSActionType.ACTION4;
        }
        Intent startIntent = new Intent(mActivity, FOSActionAct.class);
        //action_timeout 超时时间
        startIntent.putExtra("action_timeout", mTimeOut);
        //action_type ActionType ,动作类型
        startIntent.putExtra("action_type", fosActionType);
        mActivity.startActivityForResult(startIntent, mRequestCode);
    }

    private void showErrorDialog() {
        new BaseDialog(mActivity).setCommonTitle(R.string.camera_failure).setMessage(R.string.camera_hint).show();
    }
}
