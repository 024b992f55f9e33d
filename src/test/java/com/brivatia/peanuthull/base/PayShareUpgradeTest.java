/*
 * Exercises the main page's payment, sharing and upgrade flows by calling its JavaScript bridge
 * directly, as the page would, against a shared local server and Robolectric's package manager,
 * content resolver and notification manager. Before each test openMainPage stores consent, starts
 * the SDKs, signs in and opens the main page on the web package file, with the server set back to
 * unpaid. Outcomes are read from toasts, the popups the bridge shows, the next started intent and
 * the WebView's last loaded URL. Other apps are stood up as installed package records, and private
 * SDK or app members are reached by reflection.
 */
package com.brivatia.peanuthull.base;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivatia.peanuthull.AppTestSupport;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.alipay.PayResult;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.bean.AliPayResult;
import com.brivatia.peanuthull.receiver.DownloadManagerReceiver;
import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.service.DownloadService;
import com.brivatia.peanuthull.ui.MainWebActivity;
import com.brivatia.peanuthull.utils.BaseWebViewCallBack;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.WebPackageUtils;
import com.brivatia.peanuthull.wrapper.PayCallBackWrapper;
import com.brivatia.peanuthull.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main page's pay, share and upgrade jobs, started from its bridge object. */
@RunWith(RobolectricTestRunner.class)
public class PayShareUpgradeTest {
    /**
     * Carries both sn and paymentid; dropping paymentid makes the bridge show get_payinfo_error
     * without a popup.
     */
    private static final String ORDER = "{\"sn\":\"SN-PAY-1\",\"paymentid\":\"P-77\"}";
    /**
     * Android's RSA cipher reports its block size; the JDK's reports 0, on which the Alipay SDK's
     * request encryption loops for ever. This gives the SDK an Android-like one (Bouncy Castle's).
     */
    private static final Provider ANDROID_RSA = new Provider("AndroidRsa", "1", "RSA cipher as on Android") {
        {
            // Maps that transformation to Bouncy Castle's PKCS1 cipher class.
            put("Cipher.RSA/ECB/PKCS1Padding", "org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi$PKCS1v1_5Padding");
        }
    };
    private static PeanuthullServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private WebView webView;
    private BaseWebViewCallBack bridge;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.startServer();
        // Inserted at position 1 so the lookup finds it before the JDK's own RSA cipher.
        Security.insertProviderAt(ANDROID_RSA, 1);
    }

    @AfterClass
    public static void stopServer() {
        // Removed after the class so other test classes in this JVM get the JDK cipher back.
        Security.removeProvider(ANDROID_RSA.getName());
        server.stop();
    }

    @Before
    public void openMainPage() {
        // The server is shared, so a paid state one test set would otherwise leak into the next.
        server.setPaid(false);
        SPUtils.putBoolean("app_first_start", false, app);
        SPUtils.putBoolean("REQUEST_POLICY_PERMISSION", true, app);
        ((PeanuthullApplication) app).initSDK();
        AppTestSupport.logIn("alice", "alice1234");
        Intent intent = new Intent(app, MainWebActivity.class).putExtra(MainWebActivity.URL_INIT, WebPackageUtils.getSDFileUrl(app));
        MainWebActivity main = Robolectric.buildActivity(MainWebActivity.class, intent).setup().get();
        webView = main.findViewById(R.id.webview);
        // The same messageHandlers object the page's script calls.
        bridge = (BaseWebViewCallBack) shadowOf(webView).getJavascriptInterface("messageHandlers");
    }

    @Test
    public void aWeChatLoginResultShowsTheMessageOfItsOwnCode() {
        BaseActivity screen = (BaseActivity) webView.getContext();
        assertEquals(app.getString(R.string.login_fail), toastAfter(() -> screen.handleWeChatLoginResult(1)));
        assertEquals(app.getString(R.string.wechat_verify_fail), toastAfter(() -> screen.handleWeChatLoginResult(401)));
    }

    /** Runs the action and waits for the toast it shows. */
    private static String toastAfter(Runnable action) {
        // Counting first makes the wait end on a new toast, not one shown earlier; the text is
        // read from R.id.toast_text, so the toast must use the app's own layout.
        int before = ShadowToast.shownToastCount();
        action.run();
        waitFor(() -> ShadowToast.shownToastCount() > before);
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /**
     * Idles so the bridge call can show its popup, then requires the latest popup to be showing.
     */
    private PopupWindow popupAfter(Runnable bridgeCall) {
        bridgeCall.run();
        AppTestSupport.idleFor(100);
        PopupWindow popup = AppTestSupport.latestPopup();
        assertTrue(popup.isShowing());
        return popup;
    }

    private String tap(PopupWindow popup, int id) {
        return toastAfter(() -> popup.getContentView().findViewById(id).performClick());
    }

    /**
     * WeChat as the opensdk finds it: WeChat's signing certificate (the SDK's own copy), an open-SDK
     * level with pay, and its shared preference naming its pay screen.
     */
    private void installWeChat() throws Exception {
        // Reads the SDK's own signature constant so the fake package's certificate matches what
        // the SDK checks.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        shadowOf(app.getPackageManager()).installPackage(wechat);
        RoboCursor preference = new RoboCursor();
        preference.setColumnNames(Arrays.asList("_id", "key", "type", "value"));
        // One preference row naming the pay entry class, served from the URI the SDK queries.
        preference.setResults(new Object[][]{{1, "_wxapp_pay_entry_classname_", 3, "com.tencent.mm.plugin.base.stub.WXPayEntryActivity"}});
        shadowOf(app.getContentResolver()).setCursor(android.net.Uri.parse("content://com.tencent.mm.sdk.plugin.provider/sharedpref"), preference);
    }

    @Test
    public void payFromThePageEndsUnpaidWithTheAppsMessage() throws Exception {
        String failed = app.getString(R.string.get_pay_ment_fail);
        assertEquals(failed, tap(popupAfter(() -> bridge.params(ORDER)), R.id.rl_ali_pay));
        installWeChat();
        assertEquals(failed, tap(popupAfter(() -> bridge.orderinfo(ORDER)), R.id.rl_weixin_pay));
    }

    @Test
    public void payNeedsBothFieldsAndWeChatPayNeedsWeChat() {
        assertEquals(app.getString(R.string.get_payinfo_error), toastAfter(() -> bridge.params("{\"sn\":\"SN-PAY-1\"}")));
        assertEquals(app.getString(R.string.current_version_no_support_wechat_pay),
                tap(popupAfter(() -> bridge.params(ORDER)), R.id.rl_weixin_pay));
    }

    @Test
    public void aPaidOrderGoesToTheAlipaySdkWhoseAnswerWithoutAlipayIsAFailure() {
        server.setPaid(true);
        AppTestSupport.idleFor(3000);
        assertEquals(app.getString(R.string.pay_fail), tap(popupAfter(() -> bridge.params(ORDER)), R.id.rl_ali_pay));
    }

    @Test
    public void alipayResultStatusDecidesTheOutcome() throws Exception {
        Class<?> task = Class.forName("com.brivatia.peanuthull.utils.AliPayUtils$AliPayTask");
        Constructor<?> create = task.getDeclaredConstructor();
        create.setAccessible(true);
        Method onPostExecute = task.getDeclaredMethod("onPostExecute", AliPayResult.class);
        onPostExecute.setAccessible(true);
        String[][] cases = {{"9000", "success"}, {"8000", "4"}, {"6001", "3"}, {"4000", "5"}, {"", "5"}};
        for (String[] c : cases) {
            AtomicReference<String> outcome = new AtomicReference<>();
            AliPayResult result = new AliPayResult();
            // Builds the status from the brace-delimited string form PayResult parses; only the
            // status reaches the callback.
            result.setResult(new PayResult("resultStatus={" + c[0] + "};memo={};result={\"alipay_trade_app_pay_response\":{}}").getResultStatus());
            result.setCallBack(new PayCallBackWrapper() {
                @Override
                public void onSuccess() {
                    outcome.set("success");
                }

                @Override
                public void onError(int code) {
                    outcome.set(String.valueOf(code));
                }
            });
            onPostExecute.invoke((AsyncTask<?, ?, ?>) create.newInstance(), result);
            // c[0] is the assertion message, so a failure names the status that broke.
            assertEquals(c[0], c[1], outcome.get());
        }
    }

    @Test
    public void wechatPayGoesToWeChatAndItsAnswerComesBackThroughWXPayEntryActivity() throws Exception {
        server.setPaid(true);
        installWeChat();
        // performClick returns true only if a click listener was set.
        assertTrue(popupAfter(() -> bridge.params(ORDER)).getContentView().findViewById(R.id.rl_weixin_pay).performClick());
        Intent toWeChat = nextStarted();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertEquals("prepay-SN-PAY-1", toWeChat.getStringExtra("_wxapi_payreq_prepayid"));
        int[][] cases = {{0, R.string.pay_success}, {-2, R.string.pay_cancel}, {-1, R.string.pay_fail}};
        for (int[] c : cases) {
            PayResp resp = new PayResp();
            resp.errCode = c[0];
            MMessageActV2.Args args = new MMessageActV2.Args();
            args.targetPkgName = app.getPackageName();
            args.targetClassName = WXPayEntryActivity.class.getName();
            args.bundle = new Bundle();
            resp.toBundle(args.bundle);
            // Sends the response to WXPayEntryActivity the way WeChat's reply would arrive.
            MMessageActV2.send(app, args);
            // Adds the token extra before WXPayEntryActivity reads the intent.
            Intent fromWeChat = nextStarted().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
            assertEquals(app.getString(c[1]), toastAfter(() -> Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat).setup()));
        }
    }

    @Test
    public void aSharedLinkGoesToTheChosenAppAndReachesThePageAsShareSuccess() {
        // A bare package record is enough for the QQ choice to count as installed.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
        PopupWindow share = popupAfter(() -> bridge.shareUrl("{\"title\":\"My stick\",\"url\":\"https://share.example/s/1\"}"));
        share.getContentView().findViewById(R.id.btn_share_qq).performClick();
        Intent send = nextStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.tencent.mobileqq", send.getPackage());
        // The shared text is the title and the url joined by one space.
        assertEquals("My stick https://share.example/s/1", send.getStringExtra(Intent.EXTRA_TEXT));
        Platform platform = ShareSDK.getPlatform(QQ.NAME);
        // Calling the listener's onComplete stands for the share finishing, which must reach the
        // page as shareSuccess.
        platform.getPlatformActionListener().onComplete(platform, 9, new HashMap<>());
        AppTestSupport.idleFor(100);
        assertEquals("javascript:triggerClientEvent('shareSuccess')", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aFailedOrCancelledShareIsToldToTheUser() {
        String link = "{\"title\":\"My stick\",\"url\":\"https://share.example/s/1\"}";
        assertEquals(app.getString(R.string.install_qq_client), tap(popupAfter(() -> bridge.shareUrl(link)), R.id.btn_share_qq));
        assertEquals(app.getString(R.string.share_fail), tap(AppTestSupport.latestPopup(), R.id.btn_share_weibo));
        Platform platform = ShareSDK.getPlatform(SinaWeibo.NAME);
        assertEquals(app.getString(R.string.share_cancel), toastAfter(() -> platform.getPlatformActionListener().onCancel(platform, 9)));
        assertEquals(app.getString(R.string.share_fail), toastAfter(() -> bridge.shareUrl("{\"url\":\"https://share.example/s/1\"}")));
    }

    /**
     * Checks an install view of the downloaded file through the app's file provider, and that the
     * file holds exactly what the server served.
     */
    private void assertInstalls(Intent install) throws Exception {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.brivatia.peanuthull.fileprovider/external_files/peanuthull.apk", install.getDataString());
        File apk = new File(app.getExternalFilesDir(null), "peanuthull.apk");
        assertEquals("peanuthull upgrade package (stand-in)", new String(Files.readAllBytes(apk.toPath())));
    }

    /** DownloadManager keeps its service binding for the process, so both cases run in one test. */
    @Test
    public void upgradeDownloadsTheApkAndStartsItsInstallAfterTheInstallPermission() throws Exception {
        // Points binds of DownloadService at a real service's binder, which the upgrade download
        // uses.
        Intent bind = new Intent(app, DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, DownloadService.class),
                Robolectric.buildService(DownloadService.class).create().get().onBind(bind));
        // Download host comes from the peanuthull.api system property.
        String upgrade = "{\"downloadurl\":\"https://" + System.getProperty("peanuthull.api") + "/download/peanuthull.apk\"}";
        // With install permission granted, the install starts as soon as the download ends.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        bridge.upgradeapp(upgrade);
        assertInstalls(nextStarted());

        // Without it, the unknown-sources settings screen opens first; the finished notification
        // at 100 percent carries the intent that, once received, starts the install and clears the
        // notification.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        bridge.upgradeapp(upgrade);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted().getAction());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification done = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(100, done.extras.getInt(Notification.EXTRA_PROGRESS));
        new DownloadManagerReceiver().onReceive(app, shadowOf(done.contentIntent).getSavedIntent());
        assertInstalls(nextStarted());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
