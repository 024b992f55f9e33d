package com.brivatia.peanuthull;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.utils.BaseWebViewCallBack;
import com.brivatia.peanuthull.utils.SPUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;

import static com.brivatia.peanuthull.AppTestSupport.idleFor;
import static com.brivatia.peanuthull.AppTestSupport.latestPopup;
import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older version's web screens: the page loads with the login's auth cookie and the page's calls are answered. */
@RunWith(RobolectricTestRunner.class)
public class OldWebTest {
    private static final String PAGE = "https://www.example/home";
    private static PeanuthullServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void loggedIn() {
        SPUtils.putString("auth_token", "a.token/secret", app);
        SPUtils.putString(LoginActivity.SP_ACCOUNT, "alice", app);
        SPUtils.putString(LoginActivity.SP_PASSWORD, "alice1234", app);
    }

    /** The prompt bridge: an order from the page opens the pay choice; Alipay asks the server, which answers unpaid. */
    @Test
    public void webActivityPaysAnOrderFromThePage() throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class).putExtra("URL_INIT", PAGE)).setup().get();
        WebView webView = web.findViewById(R.id.webview);
        assertLoadedWithCookie(webView);
        assertEquals("a.token/secret", shadowOf(webView).getLastAdditionalHttpHeaders().get(LoginActivity.PHMGR_AUTH));
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, PAGE, "setRefresh", "1", prompt());
        assertTrue(web.findViewById(R.id.swipe_refresh_layout).isEnabled());

        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, PAGE, "orderinfo", "{\"sn\":\"PH2000000001\",\"paymentid\":\"p1\"}", prompt());
        idleFor(100);
        assertTrue(latestPopup().isShowing());
        latestPopup().getContentView().findViewById(R.id.rl_ali_pay).performClick();
        waitFor(() -> app.getString(R.string.get_payinfo_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowLog.getLogsForTag("Peanuthull").stream().anyMatch(log -> log.msg.contains("\"UNPAID\"")));
    }

    @Test
    public void mainWebActivityOpensANewNavigationInTheOtherWebScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        Intent intent = new Intent(app, MainWebActivity.class).putExtra(MainWebActivity.URL_INIT, PAGE);
        MainWebActivity main = Robolectric.buildActivity(MainWebActivity.class, intent).setup().get();
        WebView webView = main.findViewById(R.id.webview);
        assertLoadedWithCookie(webView);

        bridge(webView).newWebNavigation("{\"url\":\"https://www.example/news\"}");
        Intent other = nextStarted();
        assertEquals(OtherWebActivity.class.getName(), other.getComponent().getClassName());
        assertEquals("https://www.example/news", other.getStringExtra(OtherWebActivity.LOAD_URL));
    }

    @Test
    public void otherWebActivitySendsALoginCallToTheLoginScreen() {
        Intent intent = new Intent(app, OtherWebActivity.class).putExtra(OtherWebActivity.LOAD_URL, PAGE);
        OtherWebActivity other = Robolectric.buildActivity(OtherWebActivity.class, intent).setup().get();
        WebView webView = other.findViewById(R.id.m_web_view);
        assertLoadedWithCookie(webView);

        bridge(webView).login("{\"account\":\"bob\"}");
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("bob", login.getStringExtra(LoginActivity.INTENT_LOGOUT));
        assertEquals("", SPUtils.getString("auth_token", "", app));
    }

    private static void assertLoadedWithCookie(WebView webView) {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(PAGE).contains("PHMGRAUTH=a.token/secret"));
    }

    private static BaseWebViewCallBack bridge(WebView webView) {
        return (BaseWebViewCallBack) shadowOf(webView).getJavascriptInterface("messageHandlers");
    }

    /** A prompt result whose answer goes nowhere, as the WebView's own receiver would take it. */
    private static JsPromptResult prompt() throws Exception {
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object ignore = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[]{receiver}, (proxy, method, args) -> null);
        return ReflectionHelpers.callConstructor(JsPromptResult.class, ClassParameter.from(receiver, ignore));
    }
}
