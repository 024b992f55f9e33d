/*
 * Robolectric tests of the older WebView screens (WebActivity, MainWebActivity and
 * OtherWebActivity), run while logged in, against a server started once for the whole class. The
 * page's two ways into native code are called directly: prompts through the WebChromeClient's
 * onJsPrompt with a dummy JsPromptResult, and the JavaScript interface registered as
 * "messageHandlers" through bridge(). The checks cover the auth cookie and headers set on loads of
 * the home site, the activities or popups that page calls start, toasts, log lines, and what is
 * withheld from pages on another host. Every test starts from the same stored token, account and
 * password set in loggedIn.
 */
package com.brivatia.peanuthull;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.utils.BaseWebViewCallBack;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.URL;
import com.brivatia.peanuthull.view.SwipeRefreshLayoutZ;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;

import static com.brivatia.peanuthull.AppTestSupport.idleFor;
import static com.brivatia.peanuthull.AppTestSupport.latestPopup;
import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.toastText;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older version's web screens: the page loads with the login's auth cookie and the page's calls are answered. */
@RunWith(RobolectricTestRunner.class)
public class OldWebTest {
    /**
     * The site the screens are opened on; the cookie and header checks are made against this URL.
     */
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

    /**
     * Runs before every test, so a test that removes a value (such as the password) only changes
     * its own run.
     */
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
        // Apart from the cookie, the token is also sent as an extra HTTP header with the first
        // load.
        assertEquals("a.token/secret", shadowOf(webView).getLastAdditionalHttpHeaders().get(LoginActivity.PHMGR_AUTH));
        // The "setRefresh" prompt with "1" is expected to enable pull-to-refresh on the swipe
        // layout.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, PAGE, "setRefresh", "1", prompt());
        assertTrue(web.findViewById(R.id.swipe_refresh_layout).isEnabled());

        // The order info prompt opens the payment popup; idling lets the posted show run before
        // the isShowing check.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, PAGE, "orderinfo", "{\"sn\":\"PH2000000001\",\"paymentid\":\"p1\"}", prompt());
        idleFor(100);
        assertTrue(latestPopup().isShowing());
        latestPopup().getContentView().findViewById(R.id.rl_ali_pay).performClick();
        // The server answers this order as unpaid, which the screen treats as a failure to get
        // payment info; the log line with "UNPAID" under the "Peanuthull" tag confirms that the
        // answer came from the server.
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

        // A new navigation from the main page must open the URL in OtherWebActivity, passed as
        // LOAD_URL, rather than in the same WebView.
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

        // The login call must start the login screen with the account under INTENT_LOGOUT and
        // clear the stored token, which loggedIn had set.
        bridge(webView).login("{\"account\":\"bob\"}");
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("bob", login.getStringExtra(LoginActivity.INTENT_LOGOUT));
        assertEquals("", SPUtils.getString("auth_token", "", app));
    }

    /** A signed-in user without a stored password (as after a WeChat login) is asked to sign in, and the loading dialog goes. */
    @Test
    public void webActivityAliPayWithoutAStoredPasswordAsksToSignIn() throws Exception {
        // Without a stored password the Alipay step cannot proceed, so it asks the user to sign in
        // and must also close the loading dialog it had shown.
        SPUtils.remove(LoginActivity.SP_PASSWORD, app);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class).putExtra("URL_INIT", PAGE)).setup().get();
        WebView webView = web.findViewById(R.id.webview);
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, PAGE, "orderinfo", "{\"sn\":\"PH2000000001\",\"paymentid\":\"p1\"}", prompt());
        idleFor(100);
        latestPopup().getContentView().findViewById(R.id.rl_ali_pay).performClick();
        waitFor(() -> app.getString(R.string.login_prepare).equals(toastText()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The login token and the prompt bridge stay with the site the screen was opened at; a link to another site gets neither. */
    @Test
    public void webScreensKeepTheLoginOnTheirOwnSite() throws Exception {
        // A different host from PAGE, used to check that nothing tied to the login leaks to it.
        String other = "https://news.example/today";
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class).putExtra("URL_INIT", PAGE)).setup().get();
        WebView webView = web.findViewById(R.id.webview);
        // The link is loaded without extra headers (null) and gets no cookie, so the token is not
        // sent to the other host.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, other);
        assertEquals(other, shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(webView).getLastAdditionalHttpHeaders());
        assertNull(CookieManager.getInstance().getCookie(other));
        // A prompt coming from the other host must be ignored; idling and then seeing no started
        // activity shows that it had no effect.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, other, "addDeviceModule", "", prompt());
        idleFor(100);
        assertNull(shadowOf(app).getNextStartedActivity());

        // OtherWebActivity must keep the same rule for its own WebView.
        OtherWebActivity otherWeb = Robolectric.buildActivity(OtherWebActivity.class,
                new Intent(app, OtherWebActivity.class).putExtra(OtherWebActivity.LOAD_URL, PAGE)).setup().get();
        WebView otherView = otherWeb.findViewById(R.id.m_web_view);
        shadowOf(otherView).getWebViewClient().shouldOverrideUrlLoading(otherView, other);
        assertEquals(other, shadowOf(otherView).getLastLoadedUrl());
        assertNull(CookieManager.getInstance().getCookie(other));
    }

    /** openurl signs in through the login service only for the login service's own sites; any other address opens as it is. */
    @Test
    public void openUrlSignsInOnlyOnTheLoginServiceSites() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        MainWebActivity main = Robolectric.buildActivity(MainWebActivity.class,
                new Intent(app, MainWebActivity.class).putExtra(MainWebActivity.URL_INIT, PAGE)).setup().get();
        // An ordinary address is opened with its URL unchanged as the intent data.
        bridge(main.findViewById(R.id.webview)).openurl("{\"url\":\"https://www.example/news\"}");
        assertEquals("https://www.example/news", nextStarted().getDataString());
        // An address on the login service's site is instead opened through LOGIN_CLIENT_DOMAIN
        // with a query string appended.
        bridge(main.findViewById(R.id.webview)).openurl("{\"url\":\"https://console.service.example/\"}");
        assertTrue(nextStarted().getDataString().startsWith(URL.LOGIN_CLIENT_DOMAIN + "?"));

        OtherWebActivity other = Robolectric.buildActivity(OtherWebActivity.class,
                new Intent(app, OtherWebActivity.class).putExtra(OtherWebActivity.LOAD_URL, PAGE)).setup().get();
        bridge(other.findViewById(R.id.m_web_view)).openurl("{\"url\":\"https://www.example/news\"}");
        assertEquals("https://www.example/news", nextStarted().getDataString());
    }

    /** After the page reports a real-name success, the screen still takes the page's next call. */
    @Test
    public void otherWebActivityTakesCallsAfterARealNameSuccess() {
        OtherWebActivity other = Robolectric.buildActivity(OtherWebActivity.class,
                new Intent(app, OtherWebActivity.class).putExtra(OtherWebActivity.LOAD_URL, PAGE)).setup().get();
        WebView webView = other.findViewById(R.id.m_web_view);
        // After the real-name success call, the same bridge must still answer the login call
        // below.
        bridge(webView).realnamesuccess("{}");
        idleFor(100);
        bridge(webView).login("{\"account\":\"bob\"}");
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** A business licence that can't be read shows the failure text with the reason. */
    @Test
    public void otherWebActivityShowsWhyALicenceWasNotRead() {
        OtherWebActivity other = Robolectric.buildActivity(OtherWebActivity.class,
                new Intent(app, OtherWebActivity.class).putExtra(OtherWebActivity.LOAD_URL, PAGE)).setup().get();
        // onActivityResult is called through reflection with request code 3, RESULT_OK and an
        // intent that carries no data, so the screen has nothing to read and must show the failure
        // text followed by a reason.
        ReflectionHelpers.callInstanceMethod(other, "onActivityResult", ClassParameter.from(int.class, 3),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent()));
        waitFor(() -> String.valueOf(toastText()).startsWith(app.getString(R.string.identify_business_license_failed)));
    }

    /** A pull down that follows a sideways swipe still starts the refresh. */
    @Test
    public void webActivityPullsToRefreshAfterASidewaysSwipe() throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class).putExtra("URL_INIT", PAGE)).setup().get();
        WebView webView = web.findViewById(R.id.webview);
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, PAGE, "setRefresh", "1", prompt());
        SwipeRefreshLayoutZ swipe = web.findViewById(R.id.swipe_refresh_layout);
        // A first gesture moves 300 px sideways and only 5 px down and then lifts; a second
        // gesture then drags 300 px straight down from y=100 to y=400.
        long t = SystemClock.uptimeMillis();
        swipe.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        swipe.onInterceptTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400, 505, 0));
        swipe.onInterceptTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400, 505, 0));
        swipe.onInterceptTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // True means the layout intercepts the downward drag and takes it as a refresh pull, so
        // nothing left over from the sideways swipe blocks it.
        assertTrue(swipe.onInterceptTouchEvent(MotionEvent.obtain(t + 100, t + 120, MotionEvent.ACTION_MOVE, 100, 400, 0)));
    }

    private static void assertLoadedWithCookie(WebView webView) {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // The auth cookie set for the home page must carry the token that loggedIn stored.
        assertTrue(CookieManager.getInstance().getCookie(PAGE).contains("PHMGRAUTH=a.token/secret"));
    }

    private static BaseWebViewCallBack bridge(WebView webView) {
        // Gets the object the screen registered under "messageHandlers", so that page calls can be
        // made on it directly.
        return (BaseWebViewCallBack) shadowOf(webView).getJavascriptInterface("messageHandlers");
    }

    /** A prompt result whose answer goes nowhere, as the WebView's own receiver would take it. */
    private static JsPromptResult prompt() throws Exception {
        // JsResult's inner ResultReceiver interface is reached by name, and a proxy that returns
        // null for every method is passed in as the receiver, so confirming or cancelling the
        // result does nothing.
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object ignore = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[]{receiver}, (proxy, method, args) -> null);
        return ReflectionHelpers.callConstructor(JsPromptResult.class, ClassParameter.from(receiver, ignore));
    }
}
