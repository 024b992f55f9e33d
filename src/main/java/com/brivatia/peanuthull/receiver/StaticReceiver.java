/*
 * Handles the broadcast fired when a push notification from PushIntentService is tapped, reading
 * the url, target and page extras that getDefaultIntent stored under the shared constant keys. A
 * non-empty url with target "_blank" is passed to UIUtils.redirectURL. Any other case that has a
 * url or a page is broadcast again inside the app, and with neither a url nor a page nothing
 * happens.
 */
package com.brivatia.peanuthull.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brivatia.peanuthull.constant.Constants;
import com.brivatia.peanuthull.service.PushIntentService;
import com.brivatia.peanuthull.utils.UIUtils;

public class StaticReceiver extends BroadcastReceiver {

    private static final String TAG = StaticReceiver.class.getSimpleName();

    private static final String OPEN_OWNER = "_self";
    private static final String OPEN_BLANK = "_blank";

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getStringExtra(PushIntentService.PUSH_URL);
        String target = intent.getStringExtra(PushIntentService.TARGET);
        String page = intent.getStringExtra(PushIntentService.PAGE);

        if (!TextUtils.isEmpty(url)) {
            // Only an exact "_blank" leaves the default path: a target of "_self", "", null or any
            // other value ends in sendOwnerBroadcastUrl.
            if (!TextUtils.isEmpty(target) && TextUtils.equals(OPEN_OWNER, target)) {
                //自己打开
                sendOwnerBroadcastUrl(url, page, context);

            } else if (!TextUtils.isEmpty(target) && TextUtils.equals(OPEN_BLANK, target)) {
                //打开新窗口
                UIUtils.redirectURL(url, context);
            } else {
                //默认自己打开
                sendOwnerBroadcastUrl(url, page, context);
            }
        } else if (!TextUtils.isEmpty(page)) {
            //url为空时，直接切换界面
            sendOwnerBroadcastUrl(url, page, context);
        }
    }

    /**
     * 广播给打开的旧版 WebActivity，由它加载 url
     */
    private void sendOwnerBroadcastUrl(String url, String page, Context context) {
        Intent intent = new Intent(Constants.BROADCAST_PUSH_INFO);
        intent.putExtra("URL_INIT", url);
        // Setting the package limits delivery to receivers inside this app, so other apps never
        // see the url.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
