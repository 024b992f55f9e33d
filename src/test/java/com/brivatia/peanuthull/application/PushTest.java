/*
 * Runs the app's push and deep-link handling under Robolectric against one local server shared by
 * the whole class, driving it the way the Umeng SDK and a user would. A test fakes registration by
 * calling the SDK's callback service, hands messages to the handler the app set on PushAgent, then
 * fires the content intent of the notification that appears. Results are read from the server's
 * record of which user each token is bound to, from JsLog's list of every URL a WebView loaded
 * (jumps show up there as triggerClientEvent calls), and from the next started intent or badge
 * broadcast. The app keeps push flags in static fields and preferences, so freshStart resets them
 * before each test.
 */
package com.brivatia.peanuthull.application;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brivatia.peanuthull.AppTestSupport;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.ui.AddDeviceActivity;
import com.brivatia.peanuthull.ui.LoginActivity;
import com.brivatia.peanuthull.ui.MainWebActivity;
import com.brivatia.peanuthull.ui.OtherWebActivity;
import com.brivatia.peanuthull.ui.ScanActivity;
import com.brivatia.peanuthull.ui.SplashActivity;
import com.brivatia.peanuthull.utils.AppShortCutUtil;
import com.brivatia.peanuthull.utils.BaseWebViewCallBack;
import com.brivatia.peanuthull.utils.PushDeviceUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageCallbackHandlerService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.brivatia.peanuthull.AppTestSupport.idleFor;
import static com.brivatia.peanuthull.AppTestSupport.launchNext;
import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages through the Umeng SDK (registration, clicks, badge) and deep links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.JsLog.class)
public class PushTest {
    /**
     * Jump target used in most messages; the expected javascript strings embed it verbatim inside
     * single quotes, so it must contain no quote.
     */
    private static final String ORDERS = "https://m-console.example/orders";
    private static PeanuthullServer server;
    private final PeanuthullApplication app = (PeanuthullApplication) RuntimeEnvironment.getApplication();
    /**
     * Per-instance counter, and JUnit makes one instance per test, so msg_id numbering restarts at
     * uPush1 in each test and no two messages in one test share an id.
     */
    private int messages;

    /** Records every URL a WebView loads, so the page's events can be read in order. */
    @Implements(WebView.class)
    public static class JsLog extends ShadowWebView {
        /**
         * Static and spanning every WebView in the process, so it outlives a test and must be
         * cleared before the next one; lastLoaded and jumps read it without needing a WebView
         * instance.
         */
        static final List<String> LOADED = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void loadUrl(String url) {
            LOADED.add(url);
            // Delegates after recording so the shadow still tracks the last loaded URL, which
            // openMain and the pay tests read.
            super.loadUrl(url);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshStart() {
        SPUtils.putBoolean("app_first_start", false, app);
        // static state that earlier tests in this JVM leave behind
        PushDeviceUtils.doLoginSuccess = false;
        PushDeviceUtils.isSendDeviceToken = false;
        PushDeviceUtils.badgeCount = 0;
        PeanuthullApplication.isSavePage = false;
        // Without this, lastLoaded and jumps would count URLs that earlier tests loaded.
        JsLog.LOADED.clear();
    }

    @Test
    public void afterConsentTheDeviceTokenIsRegisteredBoundAtLoginAndUnboundAtLogout() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleFor(100);
        // Tapping agree on the latest popup is the consent that lets the push SDK start and
        // register.
        AppTestSupport.latestPopup().getContentView().findViewById(R.id.agree).performClick();
        umengRegistered("token-a");
        // An empty user means the server knows the token but binds it to nobody; an unknown token
        // gives null instead, as checked at the end of the retry test.
        waitFor(() -> "".equals(server.pushUser("token-a")));
        waitFor(() -> "token-a".equals(PushAgent.getInstance(app).getRegistrationId()));

        ((TextView) login.findViewById(R.id.et_account)).setText("alice");
        ((TextView) login.findViewById(R.id.et_password)).setText("alice1234");
        login.findViewById(R.id.btn_login).performClick();
        MainWebActivity main = launchNext(MainWebActivity.class);
        waitFor(() -> "10001".equals(server.pushUser("token-a")));

        bridge(main).logout("{}");
        waitFor(() -> "".equals(server.pushUser("token-a")));
    }

    @Test
    public void aTokenThatArrivesAfterLoginIsBoundWhenItComes() throws Exception {
        savedLogin();
        Robolectric.buildActivity(LoginActivity.class).setup();
        launchNext(MainWebActivity.class);
        umengRegistered("token-b");
        waitFor(() -> "10001".equals(server.pushUser("token-b")));
    }

    @Test
    public void aRefusedRegistrationIsTriedTwiceMoreThenGivenUp() throws Exception {
        consented();
        server.failPushRegistrations(2);
        umengRegistered("token-c");
        waitFor(() -> "token-c".equals(SPUtils.getString("PUSH_DEVICE_TOKEN", "", app)));
        assertEquals("", server.pushUser("token-c"));

        server.failPushRegistrations(3);
        umengRegistered("token-d");
        // The final failure has no other visible effect, so the test waits for the log line the
        // app writes when it gives up.
        waitFor(() -> ShadowLog.getLogsForTag("PushDeviceUtils").stream().anyMatch(log -> log.msg.startsWith("sendMessageToService>>> fail")));
        assertNull(server.pushUser("token-d"));
        assertEquals("token-c", SPUtils.getString("PUSH_DEVICE_TOKEN", "", app));
    }

    @Test
    public void aNotificationClickOnTheOpenMainPageFiresItsJump() throws Exception {
        savedLogin();
        openMain();
        click(deliver("{\"url\":\"" + ORDERS + "\",\"type\":\"online\"}"));
        assertEquals("javascript:triggerClientEvent('jumpPage',['online','" + ORDERS + "'])", lastLoaded());

        // without a url (even one only named in another field) a click jumps nowhere
        click(deliver("{\"type\":\"online\",\"urlname\":\"x\"}"));
        // Still one jump: the second message has no url field, and the urlname field must not be
        // taken for one.
        assertEquals(1, jumps());
    }

    @Test
    public void aClickOnAnotherScreenStartsTheMainPageWithTheJumpOfflineByDefault() throws Exception {
        savedLogin();
        Robolectric.buildActivity(OtherWebActivity.class, new Intent().putExtra(OtherWebActivity.LOAD_URL, ORDERS)).setup();
        click(deliver("{\"url\":\"" + ORDERS + "\"}"));
        MainWebActivity main = launchNext(MainWebActivity.class);
        bridge(main).pageLoaded("{}");
        idleFor(100);
        assertTrue(JsLog.LOADED.contains("javascript:triggerClientEvent('jumpPage',['offline','" + ORDERS + "'])"));
    }

    @Test
    public void aUserSignedInWithoutASavedPasswordGetsTheJumps() throws Exception {
        consented();
        AppTestSupport.logIn("carol", "carol1234");
        Robolectric.buildActivity(MainWebActivity.class, new Intent().putExtra(MainWebActivity.URL_INIT, ORDERS)).setup();
        click(deliver("{\"url\":\"" + ORDERS + "\",\"type\":\"online\"}"));
        assertEquals("javascript:triggerClientEvent('jumpPage',['online','" + ORDERS + "'])", lastLoaded());
        click(deliver("{\"url\":\"phmgr://discovery\",\"type\":\"native\"}"));
        assertEquals(AddDeviceActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aClickWithTheMainPageUnderAnotherScreenFiresItsJumpThere() throws Exception {
        savedLogin();
        ActivityController<MainWebActivity> main = Robolectric.buildActivity(MainWebActivity.class,
                new Intent().putExtra(MainWebActivity.URL_INIT, ORDERS)).setup();
        Robolectric.buildActivity(OtherWebActivity.class, new Intent().putExtra(OtherWebActivity.LOAD_URL, ORDERS)).setup();
        click(deliver("{\"url\":\"" + ORDERS + "\",\"type\":\"online\"}"));
        main.newIntent(nextStarted());
        assertEquals("javascript:triggerClientEvent('jumpPage',['online','" + ORDERS + "'])", lastLoaded());
    }

    @Test
    public void aClickWhileLoggedOutIsKeptUntilTheUserLogsIn() throws Exception {
        consented();
        Robolectric.buildActivity(LoginActivity.class).setup();
        click(deliver("{\"url\":\"" + ORDERS + "\",\"type\":\"online\"}"));
        MainWebActivity first = launchNext(MainWebActivity.class);
        bridge(first).pageLoaded("{}");
        idleFor(100);
        assertEquals(0, jumps());

        // The page's login call leads to LoginActivity, where the user signs in by hand.
        bridge(first).login("{}");
        LoginActivity login = launchNext(LoginActivity.class);
        ((TextView) login.findViewById(R.id.et_account)).setText("alice");
        ((TextView) login.findViewById(R.id.et_password)).setText("alice1234");
        login.findViewById(R.id.btn_login).performClick();
        MainWebActivity main = launchNext(MainWebActivity.class);
        bridge(main).pageLoaded("{}");
        idleFor(100);
        assertTrue(JsLog.LOADED.contains("javascript:triggerClientEvent('jumpPage',['online','" + ORDERS + "'])"));
    }

    @Test
    public void qrcodeAndDiscoveryTargetsOpenTheScannerAndTheAddDeviceScreen() throws Exception {
        savedLogin();
        MainWebActivity main = openMain();
        click(deliver("{\"url\":\"phmgr://qrcode\",\"type\":\"native\"}"));
        assertEquals(ScanActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Brings the main page back to the resumed state after ScanActivity was started over it,
        // before the second click.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        click(deliver("{\"url\":\"phmgr://discovery\",\"type\":\"native\"}"));
        assertEquals(AddDeviceActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(0, jumps());
    }

    @Test
    public void withNoScreenOpenTheClickStartsTheAppAndKeepsTheJump() throws Exception {
        consented();
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        click(deliver("{\"url\":\"" + ORDERS + "\",\"type\":\"online\"}"));
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(ORDERS, PushDeviceUtils.getPushParams(app).getJumpPage());
        assertEquals("online", PushDeviceUtils.getPushParams(app).getAction());
    }

    @Test
    public void aVendorChannelClickReachesTheMainPageThroughTheSplash() throws Exception {
        savedLogin();
        JSONObject body = message("{\"url\":\"" + ORDERS + "\",\"type\":\"online\"}");
        Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("body", body.toString())).setup();
        MainWebActivity main = launchNext(MainWebActivity.class);
        bridge(main).pageLoaded("{}");
        idleFor(100);
        assertTrue(JsLog.LOADED.contains("javascript:triggerClientEvent('jumpPage',['online','" + ORDERS + "'])"));
    }

    @Test
    public void eachNotificationRaisesTheLauncherBadgeUntilAScreenResumes() throws Exception {
        consented();
        deliver("{\"url\":\"" + ORDERS + "\"}");
        assertEquals(1, lastBadge());
        deliver("{\"url\":\"" + ORDERS + "\"}");
        assertEquals(2, lastBadge());
        Robolectric.buildActivity(OtherWebActivity.class, new Intent().putExtra(OtherWebActivity.LOAD_URL, ORDERS)).setup();
        assertEquals(0, lastBadge());
    }

    @Test
    public void aMainDeepLinkOpensItsPageAfterLoginAndTheLinkInfoReachesThePage() throws Exception {
        savedLogin();
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("peanuthull://link/main?type=online&message=" + Uri.encode(ORDERS)))).setup();
        launchNext(LoginActivity.class);
        MainWebActivity main = launchNext(MainWebActivity.class);
        bridge(main).pageLoaded("{}");
        idleFor(100);
        assertTrue(JsLog.LOADED.contains("javascript:triggerClientEvent('jumpPage',['online','" + ORDERS + "'])"));
        JSONObject info = new JSONObject(SPUtils.getString("source", "", app));
        assertEquals("online", info.getString("type"));
        assertEquals(ORDERS, info.getString("message"));
        // Escapes the stored JSON for a single-quoted JS string; backslashes go first, otherwise
        // the backslashes added before quotes would themselves be doubled, e.g. {"type":"online"}
        // must become {\"type\":\"online\"}.
        String escaped = SPUtils.getString("source", "", app).replace("\\", "\\\\").replace("\"", "\\\"");
        assertEquals("javascript:triggerClientEvent('setlinkinfo',['" + escaped + "'])", lastLoaded());
    }

    @Test
    public void deepLinksRouteByPath() throws Exception {
        assertEquals("native phmgr://qrcode", link("/qrcode?from=poster"));
        assertEquals("{\"from\":\"poster\"}", SPUtils.getString("source", "", app));
        assertEquals("native phmgr://discovery", link("/discovery"));
        assertEquals("{}", SPUtils.getString("source", "", app));
        assertEquals(" ", link("/main?type=online"));
        assertEquals(" ", link("/other?from=mail"));
        assertEquals("{\"from\":\"mail\"}", SPUtils.getString("source", "", app));
    }

    /** Opens the splash with the deep link; returns the stored jump as "action page" and clears it. */
    private String link(String pathAndQuery) {
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("peanuthull://link" + pathAndQuery))).setup();
        String jump = PushDeviceUtils.getPushParams(app).getAction() + " " + PushDeviceUtils.getPushParams(app).getJumpPage();
        PushDeviceUtils.removePushParams(app);
        return jump;
    }

    /** Consent stored and the app's SDKs started with it, as on a start after consent. */
    private void consented() {
        // Stored before initSDK so the startup sees the consent.
        SPUtils.putBoolean("REQUEST_POLICY_PERMISSION", true, app);
        app.initSDK();
    }

    /** Consent and a saved account and password, as an earlier login leaves them. */
    private void savedLogin() {
        consented();
        SPUtils.putString(LoginActivity.SP_ACCOUNT, "alice", app);
        SPUtils.putString(LoginActivity.SP_PASSWORD, "alice1234", app);
    }

    private MainWebActivity openMain() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        MainWebActivity main = launchNext(MainWebActivity.class);
        WebView web = main.findViewById(R.id.webview);
        // Waits for the first page load so any jump URL the test checks is loaded after it.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return main;
    }

    /**
     * Umeng's answer to the registration: the token can't come from Umeng's servers here, so the
     * SDK's register-callback intent goes to the SDK's callback service as its job would (a(Intent)
     * is the service's obfuscated onHandleWork); the SDK stores the token and calls the app's callback.
     */
    private static void umengRegistered(String token) throws Exception {
        UmengMessageCallbackHandlerService service = Robolectric.buildService(UmengMessageCallbackHandlerService.class).create().get();
        Method onHandleWork = UmengMessageCallbackHandlerService.class.getDeclaredMethod("a", Intent.class);
        // The method is not public, so it must be made accessible before invoke.
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, new Intent("com.umeng.messge.registercallback.action")
                .putExtra("registration_id", token).putExtra("status", true));
    }

    /**
     * Wraps the app's own JSON in the custom field of a notification-type message.
     */
    private JSONObject message(String custom) throws Exception {
        JSONObject body = new JSONObject().put("ticker", "Peanuthull").put("title", "Peanuthull").put("text", "News")
                .put("after_open", "go_custom").put("custom", custom);
        // Pre-increment, so the first message in a test gets the id uPush1.
        return new JSONObject().put("msg_id", "uPush" + ++messages).put("display_type", "notification").put("body", body);
    }

    /** A push message as Umeng's channel hands it to the message handler the app set; returns the notification shown. */
    private Notification deliver(String custom) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Snapshot taken before delivery so the diff below leaves only what this message showed.
        List<Notification> before = shadowOf(manager).getAllNotifications();
        PushAgent.getInstance(app).getMessageHandler().handleMessage(app, new UMessage(message(custom)));
        idleFor(100);
        List<Notification> shown = new ArrayList<>(shadowOf(manager).getAllNotifications());
        shown.removeAll(before);
        // Fails if the handler showed no notification or more than one.
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private static void click(Notification notification) throws Exception {
        // Sends the content intent as a tap would, then idles so the app's handling of it runs.
        notification.contentIntent.send();
        idleFor(100);
    }

    private int lastBadge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks the broadcasts newest first and returns the first badge update; -1 means none was
        // sent or it had no badge_count extra.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (AppShortCutUtil.ACTION_BADGE_COUNT_UPDATE.equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    private static BaseWebViewCallBack bridge(MainWebActivity main) {
        // Returns the object the app registered on the WebView under messageHandlers, the one the
        // page's script calls.
        return (BaseWebViewCallBack) shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("messageHandlers");
    }

    private static String lastLoaded() {
        // Idles first so URLs still queued are recorded; throws if nothing was loaded.
        idleFor(100);
        return JsLog.LOADED.get(JsLog.LOADED.size() - 1);
    }

    private static int jumps() {
        // Counts every jump, whatever its action or page.
        return (int) JsLog.LOADED.stream().filter(url -> url.contains("'jumpPage'")).count();
    }
}
