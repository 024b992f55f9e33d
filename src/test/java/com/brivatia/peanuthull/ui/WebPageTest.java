/*
 * Tests MainWebActivity and OtherWebActivity under Robolectric with alice logged in. It covers
 * loading from the offline package or the remote URL, every JavaScript bridge call, the back key,
 * and token expiry. openMain or openOther creates a screen and stores its WebView in the shared
 * web field. js() fetches that WebView's messageHandlers object, so bridge calls always reach the
 * most recently opened screen. Replies to the page are read by lastJs as the last loaded URL, and
 * started screens are read by started; both run the main looper first. One PeanuthullServer serves
 * all tests of the class.
 */
package com.brivatia.peanuthull.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivatia.peanuthull.AppTestSupport;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.bean.PushParams;
import com.brivatia.peanuthull.dialog.BaseDialog;
import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.utils.BaseWebViewCallBack;
import com.brivatia.peanuthull.utils.PushDeviceUtils;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.WebPackageUtils;
import com.brivatia.peanuthull.utils.WebViewUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static com.brivatia.peanuthull.AppTestSupport.launchNext;
import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main and other web pages: the offline package, the JavaScript bridge, the back key, token expiry. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * The remote page that most tests pass as URL_INIT; openMain waits until exactly this URL has
     * loaded.
     */
    private static final String REMOTE = "https://m-console.example";
    private static PeanuthullServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the latest main screen, kept so tests can pause, resume or send a new intent
     * to it.
     */
    private ActivityController<MainWebActivity> main;
    /**
     * WebView of the latest screen, main or other. js, lastJs and the history checks all read it,
     * so opening another screen redirects them.
     */
    private WebView web;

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
        SPUtils.putBoolean("app_first_start", false, app);
        SPUtils.putBoolean("REQUEST_POLICY_PERMISSION", true, app);
        // Each test begins logged in as alice, so a token is present unless a test clears it.
        AppTestSupport.logIn("alice", "alice1234");
    }

    @Test
    public void theMainPageLoadsFromTheDownloadedPackageWithTheToken() throws Exception {
        // The package is checked once per process: undo what earlier tests in this JVM left.
        for (String flag : new String[]{"isCheckWebPackage", "interruptUnZip", "needUnZip"}) {
            set(WebPackageUtils.class, flag, false);
        }
        set(WebPackageUtils.class, "unZipSuccess", true);
        // Once the flags are reset, the splash screen checks the package again. ZIP_SUCCESS is
        // awaited before continuing to login, so the main page finds the unpacked files.
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> SPUtils.getBoolean("ZIP_SUCCESS", false, app));
        launchNext(LoginActivity.class);
        web = launchNext(MainWebActivity.class).findViewById(R.id.webview);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL must be a local index.html that exists on disk. The access token goes in the
        // token header of that load.
        assertTrue(url, url.startsWith("file:///") && url.endsWith("/web/mobile/index.html"));
        assertTrue(new File(url.substring("file://".length())).isFile());
        assertEquals(RefreshTokenUtils.getInstance().getAccessToken(), shadowOf(web).getLastAdditionalHttpHeaders().get("token"));

        // The reply carries the package version, as a triggerClientEvent call loaded into the
        // WebView.
        js().getofflinesource("{}");
        assertEquals("javascript:triggerClientEvent('offlinesource',['1.0.1'])", lastJs());
    }

    @Test
    public void withNoPackageTheRemotePageLoadsWithTheTokenRefreshedFirst() {
        String old = RefreshTokenUtils.getInstance().getAccessToken();
        // An expiry time of 0 makes the stored token count as expired, so opening the page first
        // refreshes it.
        SPUtils.putLong("refresh_expires_data", 0, app);
        openMain(WebPackageUtils.getSDFileUrl(app));
        // Given the package URL with no package on disk, the screen loads REMOTE instead. Its
        // token header carries the new token, not the old one.
        assertEquals(REMOTE, shadowOf(web).getLastLoadedUrl());
        String sent = shadowOf(web).getLastAdditionalHttpHeaders().get("token");
        assertNotEquals(old, sent);
        assertEquals(RefreshTokenUtils.getInstance().getAccessToken(), sent);
    }

    @Test
    public void whenTheRefreshFailsTheExpiryDialogLogsOut() {
        SPUtils.putLong("refresh_expires_data", 0, app);
        // A refresh token the server rejects makes the refresh fail, so the expiry dialog appears.
        RefreshTokenUtils.getInstance().setRefreshToken("revoked");
        main = Robolectric.buildActivity(MainWebActivity.class, new Intent().putExtra(MainWebActivity.URL_INIT, REMOTE)).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.token_expire_tips), ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        // Nothing is loaded while the dialog is up. Confirming clears the token, sets LOGOUT and
        // returns to login.
        assertNull(shadowOf((WebView) main.get().findViewById(R.id.webview)).getLastLoadedUrl());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("", RefreshTokenUtils.getInstance().getAccessToken());
        assertTrue(SPUtils.getBoolean("LOGOUT", false, app));
        assertLogin(nextStarted());
    }

    @Test
    public void theBridgeOpensEachScreenOnePerResume() {
        openMain(REMOTE);
        js().newWebNavigation("{\"url\":\"https://m-console.example/devices\"}");
        Intent other = started(OtherWebActivity.class);
        assertEquals("https://m-console.example/devices", other.getStringExtra(OtherWebActivity.LOAD_URL));
        js().register("{}");
        // A second screen call within the same resume is dropped, and nothing is started. That is
        // why each later call first pauses and resumes the main screen.
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        main.pause().resume();
        js().register("{}");
        // register opens RegisterActivity with is_from_login false.
        assertFalse(started(RegisterActivity.class).getBooleanExtra("is_from_login", true));
        main.pause().resume();
        js().scanQrcode("{}");
        started(ScanActivity.class);
        // scanQrcode stores the current page as close_page_url, which the back key uses later
        // through closePage.
        assertEquals(REMOTE, SPUtils.getString("close_page_url", "", app));
        main.pause().resume();
        js().addDeviceModule("{}");
        started(AddDeviceActivity.class);
        main.pause().resume();
        js().login("{\"account\":\"alice\"}");
        // login passes the account under com.brivatia.login.inetnt_logout and finishes the main
        // screen.
        assertEquals("alice", assertLogin(nextStarted()).getStringExtra("com.brivatia.login.inetnt_logout"));
        assertTrue(main.get().isFinishing());

        openMain(REMOTE);
        // sesstimeout hands the page URL to login but keeps the token. logout, below, clears it
        // and sets LOGOUT.
        js().sesstimeout("{\"url\":\"https://m-console.example/x\"}");
        assertEquals("https://m-console.example/x", assertLogin(nextStarted()).getStringExtra("com.brivatia.login.intent_login_params"));
        assertNotEquals("", RefreshTokenUtils.getInstance().getAccessToken());
        openMain(REMOTE);
        js().logout("{}");
        assertLogin(nextStarted());
        assertEquals("", RefreshTokenUtils.getInstance().getAccessToken());
        assertTrue(SPUtils.getBoolean("LOGOUT", false, app));
    }

    @Test
    public void theBridgeReachesToastClipboardDiallerBrowserAndWeChat() throws Exception {
        openMain(REMOTE);
        js().message("{\"message\":\"Saved\"}");
        // Toast and clipboard work is posted to the main thread, so the looper is run before
        // checking.
        idle();
        assertEquals("Saved", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        js().copy("{\"text\":\"SN-42\"}");
        idle();
        assertEquals("SN-42", clipboard());
        js().calltel("{\"tel\":\"95105\"}");
        // started(null) skips the class check, because these intents are meant for other apps.
        assertEquals("tel:95105", started(null).getDataString());
        js().openurl("{\"url\":\"https://m-console.example/bill\"}");
        // With a token present, openurl wraps the target in a token-login link: the URL-encoded
        // target goes in url, followed by the access token.
        assertEquals("https://login.service.example/login/token-login?url=" + URLEncoder.encode("https://m-console.example/bill", "utf-8")
                + "&token=" + RefreshTokenUtils.getInstance().getAccessToken(), started(null).getDataString());
        js().wechat("{}");
        idle();
        // WeChat is not installed in this test, so wechat only shows the install toast.
        assertEquals(app.getString(R.string.install_weixin),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        // Binding WeChat is refused while another account's password is saved.
        SPUtils.putString("com.brivatia.login.username", "alice", app);
        SPUtils.putString("com.brivatia.login.password", "alice1234", app);
        js().bindWeiXin("{\"account\":\"13800000000\"}");
        idle();
        // The refusal is shown as a dialog, not a toast, and is read from its tv_message.
        assertEquals(app.getString(R.string.sn_can_not_bind), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
    }

    @Test
    public void withoutATokenOpenurlLogsInByPasswordAndTheRedirectSurvivesTheQuery() {
        // The query holds non-ASCII characters, to show that the redirect carries them through
        // unchanged.
        String target = "https://m-console.example/order?q=\u82b1\u751f\u58f3";
        SPUtils.putString("com.brivatia.login.username", "alice", app);
        SPUtils.putString("com.brivatia.login.password", "alice1234", app);
        openMain(REMOTE);
        // Cleared after the page is open, so openurl runs without a token and falls back to the
        // saved user name and password.
        RefreshTokenUtils.getInstance().clearAccessToken();
        js().openurl("{\"url\":\"" + target + "\"}");
        // After Base64 decoding, the redirect parameter gives back exactly the target.
        assertEquals(target, redirectOf(started(null).getDataString()));
        // The older pages build the same link with prepareLogin.
        assertEquals(target, redirectOf(WebViewUtils.prepareLogin("alice", "alice1234", target)));
    }

    /**
     * Takes the redirect query parameter, Base64-decodes it with NO_WRAP and reads the bytes as
     * UTF-8.
     */
    private static String redirectOf(String loginUrl) {
        return new String(Base64.decode(Uri.parse(loginUrl).getQueryParameter("redirect"), Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    @Test
    public void bindWeiXinAsksBeforeMovingAWeChatUserBoundToAnotherAccount() throws Exception {
        AppTestSupport.installWeChat();
        // Bob is logged in, but WeChat answers with the code that belongs to alice's account,
        // which triggers the move prompt.
        AppTestSupport.logIn("bob", "bob12345");
        SPUtils.putString("com.brivatia.login.username", "bob", app);
        SPUtils.putString("com.brivatia.login.password", "bob12345", app);
        openMain(REMOTE);
        js().bindWeiXin("{\"account\":\"bob\"}");
        assertEquals("com.tencent.mm", started(null).getComponent().getPackageName());
        AppTestSupport.answerWeChat(0, "wx-alice");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BaseDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.confirm_bind_wechat_tips), ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        // No reload happens while the prompt is up; confirming reloads the page exactly once.
        assertEquals(0, shadowOf(web).getReloadInvocations());
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> shadowOf(web).getReloadInvocations() == 1);
    }

    @Test
    public void theSkinFollowsThePageOrTheSystem() {
        openMain(REMOTE);
        // dark sets the skin named dark and stores theme model 1. white, at the end, returns to
        // the default skin with an empty name and model 0.
        js().changeSkin("{\"skin\":\"dark\"}");
        idle();
        assertEquals("dark", skin.support.SkinCompatManager.getInstance().getCurSkinName());
        assertEquals(1, SPUtils.getInt("app_theme_model", 0, app));
        // follow 0 turns off following the system and reports skinSystemDark. follow 1 turns it on
        // and reports skinSystemLight.
        js().skinFollowSystem("{\"follow\":\"0\"}");
        assertEquals("javascript:triggerClientEvent('skinSystemDark')", lastJs());
        assertFalse(SPUtils.getBoolean("follow_system_theme", true, app));
        js().skinFollowSystem("{\"follow\":\"1\"}");
        assertEquals("javascript:triggerClientEvent('skinSystemLight')", lastJs());
        assertTrue(SPUtils.getBoolean("follow_system_theme", false, app));
        js().changeSkin("{\"skin\":\"white\"}");
        idle();
        assertEquals("", skin.support.SkinCompatManager.getInstance().getCurSkinName());
        assertEquals(0, SPUtils.getInt("app_theme_model", 1, app));
    }

    @Test
    public void sendClientLogOffersTheLogByMailOrCopy() throws Exception {
        // No logcat runs here: the test puts a captured line where LogManager's reader puts them.
        set(((PeanuthullApplication) app).getLogManager(), "m_sunlogin_log", new ArrayList<>(Collections.singletonList("I/Peanuthull: loaded")));
        openMain(REMOTE);
        js().sendClientLog("{}");
        idle();
        PopupWindow popup = AppTestSupport.latestPopup();
        assertTrue(popup.isShowing());
        // The popup text is each captured line followed by a newline. Mail sends it as EXTRA_TEXT
        // with ACTION_SENDTO, and copy puts it on the clipboard.
        String log = "I/Peanuthull: loaded\n";
        popup.getContentView().findViewById(R.id.rl_email).performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(log, mail.getStringExtra(Intent.EXTRA_TEXT));
        popup.getContentView().findViewById(R.id.rl_copy).performClick();
        assertEquals(log, clipboard());
        // The first back press only closes the popup and leaves the screen open.
        main.get().onBackPressed();
        assertFalse(popup.isShowing());
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void pageLoadedSendsTheTokenThePendingJumpAndTheLinkInfoOnce() {
        SPUtils.putBoolean("follow_system_theme", false, app);
        SPUtils.putString("com.brivatia.login.username", "alice", app);
        SPUtils.putString("com.brivatia.login.password", "alice1234", app);
        // Marks a finished login, so pageLoaded sends the stored login result as setAuthToken.
        PeanuthullApplication.isLoginSuccess = true;
        openMain(REMOTE);
        js().pageLoaded("{}");
        // Double quotes in the login result are escaped so they stay inside the JavaScript string
        // literal.
        assertEquals("javascript:triggerClientEvent('setAuthToken',['" + RefreshTokenUtils.getInstance().getLoginResult().replace("\"", "\\\"") + "'])", lastJs());

        PushParams push = new PushParams();
        push.setAction("open");
        push.setJumpPage("phmgr://devices");
        PushDeviceUtils.setPushParams(app, push);
        // Push params saved meanwhile are picked up on the next intent. The following pageLoaded
        // then sends jumpPage with the action and the page.
        main.newIntent(new Intent());
        js().pageLoaded("{}");
        assertEquals("javascript:triggerClientEvent('jumpPage',['open','phmgr://devices'])", lastJs());

        // A saved source is sent as setlinkinfo. With the source removed and follow_system_theme
        // on, the last call becomes skinSystemLight.
        SPUtils.putString("source", "campaign", app);
        js().pageLoaded("{}");
        assertEquals("javascript:triggerClientEvent('setlinkinfo',['campaign'])", lastJs());
        SPUtils.remove("source", app);
        SPUtils.putBoolean("follow_system_theme", true, app);
        js().pageLoaded("{}");
        assertEquals("javascript:triggerClientEvent('skinSystemLight')", lastJs());
    }

    @Test
    public void theOtherPageShowsItsTitleReloadsTheMainPageAndClosesItself() {
        openMain(REMOTE);
        WebView mainWeb = web;
        OtherWebActivity other = openOther();
        // web now points to the other screen's WebView, so the main one is held in mainWeb for the
        // reload check.
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onReceivedTitle(web, "Real name");
        idle();
        assertEquals("Real name", ((TextView) other.findViewById(R.id.tv_web_title)).getText().toString());

        // realnamesuccess reloads the main screen's WebView once, while the other screen stays
        // open.
        js().realnamesuccess("{}");
        idle();
        assertEquals(1, shadowOf(mainWeb).getReloadInvocations());
        // The page stays, so its next call still runs.
        js().addDeviceModule("{}");
        started(AddDeviceActivity.class);
        // From the other screen, this link is handed to an outside app as ACTION_VIEW.
        js().newWebNavigation("{\"url\":\"https://example.org/help\"}");
        Intent browser = started(null);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/help", browser.getDataString());

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // The intent that createIntent returns is started for a result as it is.
        chrome.onShowFileChooser(web, uris -> { }, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return pick; }
        });
        idle();
        assertEquals(pick, shadowOf(other).getNextStartedActivityForResult().intent);
        // The single-file chooser of older WebViews: the picked file goes back to the page.
        AtomicReference<Uri> chosen = new AtomicReference<>();
        chrome.openFileChooser(chosen::set, "*/*", "");
        idle();
        Intent request = shadowOf(other).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/1");
        // Returning RESULT_OK with data hands that URI to the callback given to openFileChooser.
        shadowOf(other).receiveResult(request, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, chosen.get());

        // closeWindow finishes the other screen.
        js().closeWindow("{}");
        idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void theMainBackKeyFollowsTheReturnUrl() {
        openMain(REMOTE);
        // With no return URL set, back opens the exit dialog.
        main.get().onBackPressed();
        assertExitAsked();

        js().setreturnurl("{\"url\":\"https://m-console.example/home\"}");
        idle();
        main.get().onBackPressed();
        // Once a return URL is set, back loads it. After that page has started and history can go
        // back, back steps back in history instead.
        assertEquals("https://m-console.example/home", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://m-console.example/home", null);
        shadowOf(web).setCanGoBack(true);
        main.get().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // closeWebNavigation clears the return URL, so back asks to exit again.
        js().closeWebNavigation("{}");
        idle();
        main.get().onBackPressed();
        assertExitAsked();

        SPUtils.putString("close_page_url", "https://m-console.example/scan-from", app);
        // The value closePage makes back load the stored close_page_url. With that key removed,
        // the closePage call loads REMOTE.
        js().setreturnurl("{\"url\":\"closePage\"}");
        idle();
        main.get().onBackPressed();
        assertEquals("https://m-console.example/scan-from", shadowOf(web).getLastLoadedUrl());
        SPUtils.remove("close_page_url", app);
        js().closePage("{}");
        assertEquals(REMOTE, lastJs());

        // The value login makes back open login and finish the main screen.
        js().setreturnurl("{\"url\":\"login\"}");
        idle();
        main.get().onBackPressed();
        assertLogin(nextStarted());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void theOtherBackKeyWalksItsHistoryThenCloses() {
        openMain(REMOTE);
        OtherWebActivity other = openOther();
        for (String page : new String[]{"https://m-console.example/help", "https://m-console.example/a", "https://m-console.example/b"}) {
            shadowOf(web).pushEntryToHistory(page);
        }
        // With history to go back to, the first press steps back one page; the second closes the
        // screen.
        other.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        other.onBackPressed();
        assertTrue(other.isFinishing());

        other = openOther();
        // A set return URL takes precedence over history: back loads it. After closeWebNavigation,
        // back closes the screen.
        js().setreturnurl("{\"url\":\"https://m-console.example/a\"}");
        idle();
        other.onBackPressed();
        assertEquals("https://m-console.example/a", shadowOf(web).getLastLoadedUrl());
        js().closeWebNavigation("{}");
        idle();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    private void openMain(String url) {
        main = Robolectric.buildActivity(MainWebActivity.class, new Intent().putExtra(MainWebActivity.URL_INIT, url)).setup();
        web = main.get().findViewById(R.id.webview);
        // Waits for this exact URL, so a test continues only after the screen has started loading
        // its page.
        waitFor(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
    }

    private OtherWebActivity openOther() {
        OtherWebActivity other = Robolectric.buildActivity(OtherWebActivity.class,
                new Intent().putExtra(OtherWebActivity.LOAD_URL, "https://m-console.example/help")).setup().get();
        web = other.findViewById(R.id.m_web_view);
        // Any URL counts, since the other screen may load one other than LOAD_URL.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return other;
    }

    private BaseWebViewCallBack js() {
        // The bridge object registered under messageHandlers on the current web.
        return (BaseWebViewCallBack) shadowOf(web).getJavascriptInterface("messageHandlers");
    }

    private String lastJs() {
        // Bridge replies are posted, so the looper runs first. The JavaScript the app ran then
        // shows as the last loaded URL.
        idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    private Intent started(Class<?> screen) {
        idle();
        Intent intent = nextStarted();
        if (screen != null) {
            // A null screen skips this check.
            assertEquals(screen.getName(), intent.getComponent().getClassName());
        }
        return intent;
    }

    private Intent assertLogin(Intent intent) {
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Login must be started with LOGIN true, the flag for a logged-out start.
        assertTrue(intent.getBooleanExtra("LOGIN", false));
        return intent;
    }

    private void assertExitAsked() {
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.exit_message), ((TextView) exit.findViewById(R.id.tv_message)).getText().toString());
        assertTrue(exit.isShowing());
        // Dismissed so that a later exit check finds the new dialog showing, not this one.
        exit.dismiss();
    }

    private String clipboard() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets a private field: a static one when target is a class. */
    private static void set(Object target, String name, Object value) throws Exception {
        // A Class target means a static field, which is set with a null receiver.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target instanceof Class ? null : target, value);
    }
}
