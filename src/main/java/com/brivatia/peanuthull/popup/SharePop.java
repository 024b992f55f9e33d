/*
 * Share sheet that sends a title, text and link (or an image URL) to one of four ShareSDK
 * platforms and reports the outcome to a caller's Handler as MSG_SHARE_SUCCESS, MSG_SHARE_FAIL or
 * MSG_SHARE_CANCEL. The caller sets the text and link through showPop. A button tap then builds
 * Platform.ShareParams, registers this object as that platform's listener, starts the share and
 * dismisses the popup. ShareSDK results arrive in onComplete, onError and onCancel, and the two
 * Wechat buttons also register with WXEntryActivity so its result codes map onto the same three
 * messages. A bundled image is copied to IMAGE_PATH at construction and attached as the thumbnail
 * when storage is readable.
 */
package com.brivatia.peanuthull.popup;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.utils.BuildConfig;
import com.brivatia.peanuthull.utils.SensorDataAnalytics;
import com.brivatia.peanuthull.utils.StorageUtils;
import com.brivatia.peanuthull.utils.ToastUtils;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.util.HashMap;

public class SharePop extends Popup implements View.OnClickListener, PlatformActionListener,
        WXEntryActivity.OnLoginResultListener {

    private static final String IMAGE_NAME = "peanuthull.png";
    /**
     * This instance initializer runs after the Popup constructor returns, so the field is still
     * null while onInitView runs.
     */
    private final String IMAGE_PATH = StorageUtils.getStoragePath() + File.separator + "image";
    /**
     * Assigned only after super() returns, so onInitView, which runs inside super(), has to use
     * getContext() instead.
     */
    private final Context mContext;
    private Handler mHandler;
    private IWXAPI api;
    /**
     * Sent through sendEmptyMessage, so the receiving Handler tells the outcome apart by the
     * message's what value alone.
     */
    public static final int MSG_SHARE_SUCCESS = 10010;
    public static final int MSG_SHARE_FAIL = 10011;
    public static final int MSG_SHARE_CANCEL = 10012;
    private boolean isShareImg;
    private String url;
    private String shareText;

    public SharePop(Context context, Handler handler) {
        super(context, R.layout.layout_popup_share);
        this.mContext = context;
        this.mHandler = handler;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // The copy is posted rather than run inline, so it happens later on the Handler's thread;
        // if hasQ() is false and write permission is missing, no copy is made.
        if (BuildConfig.hasQ() || AndPermission.hasPermissions(mContext, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            mHandler.post(() -> UIUtils.copyDBToSD(mContext, IMAGE_PATH, IMAGE_NAME));
        }
    }

    @Override
    protected void onInitView(View v) {
        super.onInitView(v);
        // The api is only used to ask whether the Wechat app is installed; if it were null, that
        // check would be skipped.
        api = WXAPIFactory.createWXAPI(getContext(), null);
        RelativeLayout rlShareRoot = v.findViewById(R.id.rl_share_root);
        Button wechat = v.findViewById(R.id.btn_share_wechat);
        Button friend = v.findViewById(R.id.btn_share_friend);
        Button qq = v.findViewById(R.id.btn_share_qq);
        Button weibo = v.findViewById(R.id.btn_share_weibo);

        rlShareRoot.setOnClickListener(this);
        wechat.setOnClickListener(this);
        friend.setOnClickListener(this);
        qq.setOnClickListener(this);
        weibo.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // A tap on the root background outside the buttons closes the sheet.
        if (viewId == R.id.rl_share_root) {
            if (isShowing()) {
                dismiss();
            }
        } else if (viewId == R.id.btn_share_wechat) {
            // Checked before the analytics event, so a missing app yields only a toast and the
            // popup stays open.
            if (api != null && !api.isWXAppInstalled()) {
                ToastUtils.showToastMessage(getContext(),
                        getContext().getString(R.string.install_weixin));
                return;
            }
            SensorDataAnalytics.sendSensorEvent("花生米", "分享", "微信");
            Platform.ShareParams wechatParams = new Platform.ShareParams();
            wechatParams.setTitle(mContext.getResources().getText(R.string.share_name)
                    .toString());
            // After showPop, isShareImg is false, so the type is SHARE_WEBPAGE with title, text
            // and link, plus the local image as the thumbnail when it can be read.
            wechatParams.setShareType(isShareImg ? Platform.SHARE_IMAGE : Platform.SHARE_WEBPAGE);
            if (isShareImg) {
                wechatParams.setImageUrl(url);
            } else {
                // When hasQ() is true the permission check is skipped; otherwise the image path is
                // set only if READ_EXTERNAL_STORAGE is granted, and the share goes ahead without
                // it when it is not.
                if (BuildConfig.hasQ() || AndPermission.hasPermissions(mContext, "android.permission.READ_EXTERNAL_STORAGE")) {
                    wechatParams.setImagePath(IMAGE_PATH + File.separator + IMAGE_NAME);
                }
                wechatParams.setText(shareText);
                wechatParams.setUrl(url);
            }
            Platform wechatPlat = ShareSDK.getPlatform(Wechat.NAME);
            wechatPlat.setPlatformActionListener(this);
            wechatPlat.share(wechatParams);
            // Makes this object the receiver of the result code WXEntryActivity later gets, which
            // onLoginResult maps to a Handler message.
            WXEntryActivity.setOnLoginResultListener(this);
            dismiss();
        } else if (viewId == R.id.btn_share_friend) {
            if (api != null && !api.isWXAppInstalled()) {
                ToastUtils.showToastMessage(getContext(),
                        getContext().getString(R.string.install_weixin));
                return;
            }
            SensorDataAnalytics.sendSensorEvent("花生米", "分享", "朋友圈");
            Platform.ShareParams friendParams = new Platform.ShareParams();
            friendParams.setTitle(mContext.getResources().getText(R.string.share_name)
                    .toString());
            friendParams.setShareType(isShareImg ? Platform.SHARE_IMAGE : Platform.SHARE_WEBPAGE);
            if (isShareImg) {
                friendParams.setImageUrl(url);
            } else {
                if (BuildConfig.hasQ() || AndPermission.hasPermissions(mContext, "android.permission.READ_EXTERNAL_STORAGE")) {
                    friendParams.setImagePath(IMAGE_PATH + File.separator + IMAGE_NAME);
                }
                friendParams.setText(shareText);
                friendParams.setUrl(url);
            }
            // Same flow as the Wechat branch, but it targets the WechatMoments platform.
            Platform friendPlat = ShareSDK.getPlatform(WechatMoments.NAME);
            friendPlat.setPlatformActionListener(this);
            friendPlat.share(friendParams);
            WXEntryActivity.setOnLoginResultListener(this);
            dismiss();
        } else if (viewId == R.id.btn_share_qq) {
            Platform qq = ShareSDK.getPlatform(QQ.NAME);
            // isClientValid gates the QQ share; when it is false only a toast is shown and the
            // popup stays open.
            if (qq != null && qq.isClientValid()) {
                SensorDataAnalytics.sendSensorEvent("花生米", "分享", "QQ");
                Platform.ShareParams qzoneParams = new Platform.ShareParams();
                if (isShareImg) {
                    qzoneParams.setImageUrl(url);
                } else {
                    // This branch sets no share type; the link goes on the title, and the share
                    // name is sent as the site.
                    qzoneParams.setTitleUrl(url); // 标题的超链接
                    qzoneParams.setText(shareText);
                    if (BuildConfig.hasQ() || AndPermission.hasPermissions(mContext, "android.permission.READ_EXTERNAL_STORAGE")) {
                        qzoneParams.setImagePath(IMAGE_PATH + File.separator + IMAGE_NAME);
                    }
                }
                qzoneParams.setSite(mContext.getResources().getText(R.string.share_name)
                        .toString());
                // Looks up the QQ platform a second time; the listener and the share go through
                // this second instance.
                Platform qzone = ShareSDK.getPlatform(QQ.NAME);
                qzone.setPlatformActionListener(this);
                qzone.share(qzoneParams);
                dismiss();
            } else {
                ToastUtils.showToastMessage(getContext(),
                        getContext().getString(R.string.install_qq_client));
            }
        } else if (viewId == R.id.btn_share_weibo) {
            // No installed-app check here, so the event is recorded and the share starts on every
            // tap.
            SensorDataAnalytics.sendSensorEvent("花生米", "分享", "微博");
            Platform.ShareParams sina = new Platform.ShareParams();
            sina.setTitle(mContext.getResources().getText(R.string.share_name).toString());
            sina.setShareType(isShareImg ? Platform.SHARE_IMAGE : Platform.SHARE_WEBPAGE);
            if (isShareImg) {
                sina.setImageUrl(url);
            } else {
                if (BuildConfig.hasQ() || AndPermission.hasPermissions(mContext, "android.permission.READ_EXTERNAL_STORAGE")) {
                    sina.setImagePath(IMAGE_PATH + File.separator + IMAGE_NAME);
                }
                // No separate link field is set for Weibo, so the link is appended directly to the
                // text: text "Try " with url "u" posts "Try u".
                sina.setText(shareText + url);
            }
            Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
            weibo.setPlatformActionListener(this);
            weibo.share(sina);
            dismiss();
        }
    }

    public void showPop(View anchor, String shareText, String shareUrl) {
        this.shareText = shareText;
        this.url = shareUrl;
        // Always clears isShareImg, so shares started through showPop take the text-and-link
        // branches.
        this.isShareImg = false;
        show(anchor);
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
        // Each ShareSDK callback sends nothing when no Handler is held.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_SHARE_SUCCESS);
        }
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_SHARE_FAIL);
        }
    }

    @Override
    public void onCancel(Platform platform, int action) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_SHARE_CANCEL);
        }
    }

    @Override
    public void onLoginResult(int code, String result) {
        // Only four codes are mapped: unsupported and auth-denied become MSG_SHARE_FAIL, user
        // cancel becomes MSG_SHARE_CANCEL, and OK becomes MSG_SHARE_SUCCESS. Any other code sends
        // no message.
        switch (code) {
            case BaseResp.ErrCode.ERR_UNSUPPORT:
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_SHARE_FAIL);
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_SHARE_CANCEL);
                }
                break;
            case BaseResp.ErrCode.ERR_OK:
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_SHARE_SUCCESS);
                }
                break;
        }
    }

    /**
     * 旧版页面的构造形式:分享结果的 Handler 由 showPop 给出
     */
    public SharePop(Context context) {
        // Creates a Handler on the calling thread's Looper so the constructor's image copy has
        // somewhere to be posted; the four-argument showPop can later replace it.
        this(context, new Handler());
    }

    public void showPop(View anchor, String shareText, String shareUrl, Handler handler) {
        // Replacing mHandler redirects all later result messages, but the image copy was already
        // posted to the earlier Handler.
        this.mHandler = handler;
        showPop(anchor, shareText, shareUrl);
    }
}
