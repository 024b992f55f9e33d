/*
 * Configures Android WebViews for the app's web pages and builds the URLs that carry a user's
 * login into them. loadSetting applies the settings, prefixes the user agent and can expose a
 * JavaScript bridge object. ApplyDefaultWebChromeClient shows JS dialogs natively and posts
 * titles, file-chooser requests and load completion to a Handler as messages. loginClientUrl picks
 * a token-login URL when an access token is stored, otherwise an account/password login URL,
 * otherwise the target unchanged. redirectURL first runs loginClientWithToken so that an expired
 * token is refreshed before that choice, and canGoBack with urlEquals decides whether back
 * navigation stays inside the WebView.
 */
package com.brivatia.peanuthull.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.bean.UploadFileParams;
import com.brivatia.peanuthull.constant.WebViewConfig;
import com.brivatia.peanuthull.dialog.BaseDialog;
import com.brivatia.peanuthull.rxjava.TokenExpireDialog;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewUtils {

    private static final String TAG = WebViewUtils.class.getSimpleName();
    private static final String MESSAGE = "message";
    private static final String PAGE_LOADED = "pageLoaded";
    private static final String SET_REFRESH = "setRefresh";
    private static final String SESSION_TIME_OUT = "sesstimeout";
    private static final String SOFT_WARE_UPGRADE = "softwareupgrade";
    private static final String COPY = "copy";
    private static final String LOGOUT = "logout";
    private static final String ADD_DEVICE_MODULE = "addDeviceModule";
    private static final String SCAN_QRCODE = "scanQrcode";
    private static final String CLOSE_PAGE = "closePage";
    private static final String WECHAT = "wechat";
    private static final String OPEN_URL = "openurl";
    private static final String REGISTER = "register";
    private static final String NEW_WEB_NAVIGATION = "newWebNavigation";
    private static final String CLOSE_WEB_NAVIGATION = "closeWebNavigation";
    private static final String CLOSE_WINDOW = "closeWindow";
    private static final String CHANGE_SKIN = "changeSkin";
    private static final String SKIN_FOLLOW_SYSTEM = "skinFollowSystem";
    private static final String LIVING_VERIFY = "livingverify";
    private static final String OFFLINE = "getofflinesource";
    private static final String ACCOUNT = "account";
    private static final String BIND_WEIXIN = "bindWeiXin";
    private static final String SHARE = "shareUrl";
    private static final String CALL_TEL = "calltel";
    private static final String LOGIN = "login";
    private static final String FILE_ORG = "fileorg";
    private static final String FILE_ID_CARD_FRONT = "fileidcardfront";
    private static final String FILE_ID_CARD_BACK = "fileidcardback";
    private static final String AUTHENTICATION_SUCCESS = "realnamesuccess";
    private static final String PARAMS = "params";
    private static final String ORDERINFO = "orderinfo";
    private static final String SEND_CLIENT_LOG = "sendClientLog";
    private static final String SET_RETURN_URL = "setreturnurl";

    private static final boolean isSupportJSPrompt = false;
    /**
     * Value emitted by loginClientWithToken when no refresh is needed; redirectURL ignores the
     * emitted value and reacts only to the fact that something was emitted.
     */
    private static final String TOKEN_INFO_SUCCESS = "TOKEN_INFO_SUCCESS";

    /**
     * From Android P, WebViews in different processes of one app need distinct data directories,
     * so the suffix is the current process name. The platform call must run before any WebView is
     * used in the process, and any exception is only printed.
     */
    public static void setDataSuffix(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WebView.setDataDirectorySuffix(getProcessName(context, android.os.Process.myPid()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the running processes for a matching pid. If the ActivityManager, its process list or
     * a match is missing, it returns the current time in milliseconds as a string, so the caller
     * still gets a suffix, but one that differs on every call.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        if (am == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
        if (processInfoList == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Registers the bridge under the JavaScript name messageHandlers, so page scripts reach the
     * callback's exposed methods as window.messageHandlers.
     */
    public static void loadSetting(WebView mWebView, BaseWebViewCallBack webViewCallBack) {
        loadSetting(mWebView, webViewCallBack, "messageHandlers");
    }

    public static void loadSetting(WebView mWebView, BaseWebViewCallBack webViewCallBack, String interfacesName) {
        // Settings are applied before the interface is added, and the injected object becomes
        // visible to scripts only from the next page load.
        loadSetting(mWebView);
        mWebView.addJavascriptInterface(webViewCallBack, interfacesName);
    }

    public static void loadSetting(WebView mWebView) {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        // The web database path and the AppCache path both point at the application's cache
        // directory.
        String dbPath = mWebView.getContext().getApplicationContext().getCacheDir().getAbsolutePath();
        mWebView.getSettings().setDatabasePath(dbPath);
        mWebView.getSettings().setAppCachePath(dbPath);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        // The WebView itself may load local files, but pages loaded from file URLs may not read
        // other files or other origins.
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        // The user agent becomes "phmgr/<version> (Android)" followed by the default string with
        // no space between them; for example, version 2.1 gives "phmgr/2.1 (Android)Mozilla/5.0
        // ...". If the version lookup throws, the default user agent is kept.
        try {
            String versionName = UIUtils.getVersionName(mWebView.getContext());
            String userAgent = mWebView.getSettings().getUserAgentString();
            mWebView.getSettings().setUserAgentString("phmgr/" + versionName + " (Android)" + userAgent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new map on each call, holding the access token under the header name "token", or
     * an empty map when no token is stored, so callers never send an empty token header.
     */
    public static Map<String, String> getHeader() {
        Map<String, String> headerMap = new HashMap<>();
        String mToken = RefreshTokenUtils.getInstance().getAccessToken();
        if (!TextUtils.isEmpty(mToken)) {
            headerMap.put("token", mToken);
        }
        return headerMap;
    }

    /**
     * 是否直接获取客户端登录url
     *
     * @param targetUrl       链接地址
     * @param account         用户名
     * @param encryptPassword 用户密码
     */
    public static String loginClientUrl(String targetUrl, String account, String encryptPassword) {
        String mToken = RefreshTokenUtils.getInstance().getAccessToken();
        if (TextUtils.isEmpty(targetUrl)) {
            return targetUrl;
        }

        // A stored token takes precedence over account and password. For example, a token together
        // with credentials gives the token-login URL, credentials alone give the loginUrl form,
        // and with neither the target comes back unchanged.
        if (!TextUtils.isEmpty(mToken)) {
            return loginTokenUrl(targetUrl, mToken);
        } else if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(encryptPassword)) {
            return loginUrl(targetUrl, account, encryptPassword);
        }
        return targetUrl;
    }


    /**
     * Chrome client that shows JS dialogs natively and posts page events to an optional Handler.
     * With the no-argument constructor mHandler is null, so titles, file choosers and load
     * completion are not forwarded, and prompts fall back to default handling.
     */
    public static class ApplyDefaultWebChromeClient extends WebChromeClient {
        private Handler mHandler;

        public ApplyDefaultWebChromeClient() {
        }

        public ApplyDefaultWebChromeClient(Handler handler) {
            mHandler = handler;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // The two buttons map to result.confirm and result.cancel. Returning true tells
            // WebView that the answer will arrive through one of those calls.
            new BaseDialog(view.getContext())
                    .setCommonTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> result.confirm())
                    .setNegativeButton(R.string.cancel, (dialog, which) -> result.cancel())
                    .show();
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Not cancelable, so the only way out is the positive button, which always calls
            // result.confirm and lets the page's alert call return.
            new AlertDialog.Builder(view.getContext())
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> result.confirm()).show();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Titles that are empty or that are only an http or https address are not forwarded to
            // the handler.
            if (!TextUtils.isEmpty(title)
                    && !title.startsWith("https://")
                    && !title.startsWith("http://")
                    && mHandler != null) {
                Message.obtain(mHandler, WebViewConfig.MSG_GET_RECEIVER_TITLE, title).sendToTarget();
            }
        }

        /**
         * Legacy single-file chooser hook: the ValueCallback goes to the handler, whose owner must
         * answer it with the chosen file.
         */
        @Override
        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            if (mHandler != null) {
                Message.obtain(mHandler, WebViewConfig.MSG_OPEN_GRALLY, uploadFile).sendToTarget();
            }
        }

        /**
         * The callback and the chooser parameters travel together in one UploadFileParams message.
         * Returning true tells WebView that this client will answer filePathCallback, here through
         * the handler's owner.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Log.i("onShowFileChooser", "onShowFileChooser");
            if (mHandler != null) {
                UploadFileParams uploadFileParams = new UploadFileParams();
                uploadFileParams.setFileChooserParams(fileChooserParams);
                uploadFileParams.setFilePathCallback(filePathCallback);
                Message.obtain(mHandler, WebViewConfig.MSG_OPEN_MULT_GRALLY, uploadFileParams).sendToTarget();
            }
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            LogUtils.i("onProgressChanged", "onProgressChanged newProgress: " + newProgress);
            super.onProgressChanged(view, newProgress);
            // Only a progress of exactly 100 posts MSG_LOAD_COMPLETE; intermediate values are only
            // logged.
            if (newProgress == 100 && mHandler != null) {
                mHandler.sendEmptyMessage(WebViewConfig.MSG_LOAD_COMPLETE);
            }
        }

        /**
         * 拦截JS的Prompt消息：有Handler时一律取消并返回true，否则交给默认处理
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            LogUtils.i(TAG, "onJsPrompt message: " + message + "  defaultValue: " + defaultValue);
            // 判断拦截 JS 的 Prompt 消息：即拦截 JS 里弹出的输入框；并判断拦截的消息是否是规定好的前缀
            if (mHandler != null) {
                // While a handler is attached, every prompt is cancelled, whether it names a
                // listed bridge command or not. As a result, window.prompt in the page returns
                // null and no input dialog appears.
                switch (message) {
                    case MESSAGE: // 与JS约定协议的前缀
                    case REGISTER://用户注册
                    case OPEN_URL:
                    case NEW_WEB_NAVIGATION:
                    case CLOSE_WEB_NAVIGATION:
                    case SOFT_WARE_UPGRADE: // 客户端升级
                    case SESSION_TIME_OUT: //session过期
                    case PAGE_LOADED://页面加载完成
                    case COPY: // 剪切信息
                    case LOGOUT: //退出登录
                    case ADD_DEVICE_MODULE://添加设备
                    case SCAN_QRCODE://扫码
                    case CLOSE_PAGE://关闭页面
                    case CLOSE_WINDOW://关闭webview
                    case WECHAT://微信相关或支付
                    case LIVING_VERIFY: // 活体认证
                    case CHANGE_SKIN:
                    case SKIN_FOLLOW_SYSTEM:
                    case ORDERINFO:
                    case PARAMS:
                    case CALL_TEL:
                    case OFFLINE:
                    case FILE_ID_CARD_FRONT:
                    case FILE_ID_CARD_BACK:
                    case FILE_ORG:
                    case LOGIN:
                    case SHARE:
                    case BIND_WEIXIN:
                    case AUTHENTICATION_SUCCESS:
                    case SEND_CLIENT_LOG: // H5反馈日志
                    case SET_RETURN_URL:
                        result.cancel(); // 返回给 JS
                        return true;
                    default:
                        result.cancel();
                        return true;
                }

            }
            // Without a handler, the platform's default prompt handling applies.
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }

    /**
     * Decides whether Back should navigate inside the WebView. It returns false when the current
     * entry equals contentUrl, ignoring a trailing slash, or starts with it. It returns true only
     * when a previous entry exists, differs from startUrl after its line breaks are removed, and
     * WebView.canGoBack agrees. For example, with history [start, a, b] and the current entry at
     * b, the result is true; at a it is false, because the previous entry is start.
     */
    public static boolean canGoBack(WebView webView, String startUrl, String contentUrl) {
        if (webView == null) {
            return false;
        }
        // Reads a snapshot copy of the history, so navigation happening meanwhile does not change
        // the list being inspected.
        WebBackForwardList list = webView.copyBackForwardList();
        if (list == null || list.getCurrentIndex() == -1) {
            return false;
        }
        boolean canGoBack = false;
        final int currentIndex = list.getCurrentIndex();
        String currentUrl = "";
        if (list.getItemAtIndex(currentIndex) != null) {
            currentUrl = list.getItemAtIndex(currentIndex).getUrl();
        }
        String pastUrl = "";
        //返回上一页
        if (list.getItemAtIndex(currentIndex - 1) != null) {
            pastUrl = list.getItemAtIndex(currentIndex - 1).getUrl();
        }

        if (!TextUtils.isEmpty(startUrl)) {
            // CR and LF are removed so that a start URL containing line breaks still matches its
            // history entry.
            startUrl = startUrl.replaceAll("[\r\n]", "");
        }
        if (!TextUtils.isEmpty(currentUrl) && (urlEquals(contentUrl, currentUrl) || currentUrl.startsWith(contentUrl))) {
            canGoBack = false;
        } else if (!TextUtils.isEmpty(pastUrl) && !pastUrl.equals(startUrl) && webView.canGoBack()) {
            canGoBack = true;
        }
        return canGoBack;
    }

    /**
     * 判断两个url是否相同
     *
     * @param url1 地址1
     * @param url2 地址2
     * @return true：相等；false：不等
     */
    public static boolean urlEquals(String url1, String url2) {
        // Compares the two strings after dropping at most one trailing slash from each. For
        // example, "a/b/" equals "a/b", but "a//" does not equal "a". Null or empty on either side
        // is never equal.
        if (url1 == null || TextUtils.isEmpty(url1)
                || url2 == null || TextUtils.isEmpty(url2)) {
            return false;
        }
        //去掉"/"后再比较
        if (url1.endsWith("/")) {
            url1 = url1.substring(0, url1.length() - 1);
        }
        if (url2.endsWith("/")) {
            url2 = url2.substring(0, url2.length() - 1);
        }
        return url1.equals(url2);
    }

    /**
     * Returns null for an empty target, so callers must allow for a missing Disposable. Otherwise
     * it waits for loginClientWithToken. On success it opens the URL from loginClientUrl; if the
     * refresh fails, it opens the loginUrl form instead, which is the plain target when account or
     * password is empty.
     */
    public static Disposable redirectURL(String targetUrl, BaseActivity baseActivity, String encryptAccount, String encryptPassWord) {
        if (TextUtils.isEmpty(targetUrl)) {
            return null;
        }
        return loginClientWithToken().subscribe(tokenResult -> UIUtils.redirectURL(loginClientUrl(targetUrl, encryptAccount, encryptPassWord), baseActivity),
                throwable -> UIUtils.redirectURL(loginUrl(targetUrl, encryptAccount, encryptPassWord), baseActivity));
    }

    /**
     * Emits TOKEN_INFO_SUCCESS at once when no token is stored or the stored token has not
     * expired. Only an existing, expired token makes the refresh flow's Flowable the result.
     */
    public static Flowable<String> loginClientWithToken() {
        if (!TextUtils.isEmpty(RefreshTokenUtils.getInstance().getAccessToken())) {
            if (RefreshTokenUtils.getInstance().isTokenExpires()) {
                return RefreshTokenUtils.getInstance().onRefreshToken();
            }
        }
        return Flowable.just(TOKEN_INFO_SUCCESS);
    }

    /**
     * Shows the token-expiry dialog and only logs what it emits; the caller owns the returned
     * Disposable.
     */
    public static Disposable showExpireDialog(BaseActivity baseActivity) {
        return TokenExpireDialog.showTokenExpireDialog(baseActivity)
                .subscribe(result -> LogUtils.i(TAG, "showExpireDialog" + result));
    }

    /**
     * 拼接客户端登录url
     *
     * @param targetUrl       链接地址
     * @param account         用户名
     * @param encryptPassword 用户密码
     */
    public static String loginUrl(String targetUrl, String account, String encryptPassword) {
        String mUrl = targetUrl;
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(encryptPassword)) {
            // The target is Base64-encoded without line wrapping and then URL-encoded, because
            // Base64 output can contain +, / and =. The password is passed through MD5, while the
            // account is inserted exactly as given.
            int flags = Base64.NO_WRAP;
            byte[] input = mUrl.getBytes(StandardCharsets.UTF_8);
            String encode = Base64.encodeToString(input, 0, input.length, flags);
            encode = encode.replaceAll("[\n\r]", "");
            // 拼接登录状态url
            mUrl = URL.LOGIN_CLIENT_DOMAIN + "?" + ACCOUNT + "=" + account
                    + "&" + "password" + "=" + MD5.getMd5(encryptPassword)
                    + "&" + "redirect" + "=" + URLEncode(encode);
        }
        return mUrl;
    }

    /**
     * The target is URL-encoded as the url parameter and the token is appended as is; an empty
     * token returns the target unchanged.
     */
    private static String loginTokenUrl(String targetUrl, String accessToken) {
        if (!TextUtils.isEmpty(accessToken)) {
            String redirectUrl = URLEncode(targetUrl);
            return "https://login.service.example/login/token-login?" + "url" + "=" + redirectUrl + "&" + "token" + "=" + accessToken;
        }
        return targetUrl;
    }

    /**
     * On UnsupportedEncodingException the input is returned unencoded; Java requires every
     * platform to support UTF-8, so that branch does not occur in practice.
     */
    private static String URLEncode(String url) {
        try {
            url = URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return url;
    }

    /**
     * Same query shape as loginUrl, but the URL is built even when the username or password is
     * empty, and it falls back to the plain url only if UTF-8 encoding throws.
     */
    public static String prepareLogin(String username, String password, String url) {
        String accountUrl;
        try {
            int flags = Base64.NO_WRAP;
            /* 生成auth参数 */
            byte[] input = url.getBytes("UTF-8");
            String encode = Base64.encodeToString(input, 0, input.length, flags);
            encode = encode.replaceAll("[\n\r]", "");
            password = MD5.getMd5(password);
            accountUrl = URL.LOGIN_CLIENT_DOMAIN + "?" + ACCOUNT + "=" + username + "&" + "password"
                    + "=" + password + "&" + "redirect" + "=" + URLEncode(encode);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return url;
        }
        return accountUrl;
    }
}
