/*
 * Robolectric tests that drive the older account screens (ad splash, login, register, phone
 * verification, account bind and account security) through real clicks, with network calls going
 * to a server started once for the whole class. Most tests type into EditTexts with type(), click
 * a button, and then check either the next started activity (nextStarted/launchNext), a toast, or
 * values stored through SPUtils and RefreshTokenUtils. The server's recorded SMS codes (codeFor)
 * carry the flow forward: a test waits until a code exists for a phone and then types that code
 * back. Flows that cover several screens chain them with launchNext, which builds the activity the
 * previous screen started.
 */
package com.brivatia.peanuthull;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;
import com.brivatia.peanuthull.utils.SPUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.brivatia.peanuthull.AppTestSupport.idleFor;
import static com.brivatia.peanuthull.AppTestSupport.launchNext;
import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.toastText;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older version's account screens, started directly, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OldAccountTest {
    /**
     * Static, so a single server serves every test in the class; it is started in startServer and
     * stopped in stopServer.
     */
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

    @Test
    public void theAdScreenShowsTheServersAdThenLogin() {
        // The skip button only becomes visible after the ad answer has been handled, so waiting
        // for it orders the drawable check after the image has been set.
        AdActivity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
        waitFor(() -> ad.findViewById(R.id.btn_skip).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) ad.findViewById(R.id.iv_ad)).getDrawable());
        // The splash is expected to have started the login screen after the ad.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Back on the splash before the ad answers: the late answer and the fallback open nothing. */
    @Test
    public void aSplashClosedBeforeItsAdArrivesOpensNothing() {
        ActivityController<AdActivity> ad;
        // The screen is created, backed out of and destroyed while this thread holds the server
        // object's lock, so any server work that waits on that lock is held back until the
        // activity is already destroyed.
        synchronized (server) {
            ad = Robolectric.buildActivity(AdActivity.class).setup();
            ad.get().onBackPressed();
            ad.pause().stop().destroy();
        }
        // Busy-waits one second of real time so the held-back network answer can come in, then
        // idles the looper 5 000 ms so that a delayed fallback would have been posted and run.
        long end = System.currentTimeMillis() + 1_000;
        waitFor(() -> System.currentTimeMillis() > end);
        idleFor(5_000);
        // Null means neither the late answer nor the fallback started any activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theLoginScreenLogsInAndOpensTheMainPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_account, "alice");
        type(login, R.id.et_password, "alice1234");
        login.findViewById(R.id.btn_login).performClick();
        Intent main = nextStarted();
        assertEquals(MainWebActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra(MainWebActivity.LOAD_MAIN_WEB, false));
        // The stored token must look like "a." followed by non-space text, a slash, "r" and
        // digits; for example "a.xyz/r12" matches, while an empty string does not.
        assertTrue(SPUtils.getString("auth_token", "", app).matches("a\\.\\S+/r\\d+"));
        assertEquals("alice1234", SPUtils.getString(LoginActivity.SP_PASSWORD, "", app));
    }

    @Test
    public void theLoginScreenLogsInWithTheAccountTheRegisterScreenHandsBack() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.rl_register).performClick();
        // Answers the register screen's start with request code 10 and the account and password it
        // would hand back; the login screen is then expected to log in with them on its own.
        shadowOf(login).receiveResult(nextStarted(), 10, new Intent().putExtra("USERNAME", "carol").putExtra("PASSWORD", "carol1234"));
        assertEquals(MainWebActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("carol", SPUtils.getString(LoginActivity.SP_ACCOUNT, "", app));
    }

    @Test
    public void aWrongPasswordIsRefused() {
        // A token is stored first, so the final empty-string check shows that the failed login
        // removed it, rather than only that none was ever stored.
        SPUtils.putString("auth_token", "stale/secret", app);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_account, "bob");
        type(login, R.id.et_password, "wrong-password");
        login.findViewById(R.id.btn_login).performClick();
        // The login button becoming enabled again marks the end of the request, and only after
        // that is the toast checked.
        waitFor(() -> login.findViewById(R.id.btn_login).isEnabled());
        assertEquals(app.getString(R.string.login_fail), toastText());
        assertEquals("", SPUtils.getString("auth_token", "", app));
    }

    @Test
    public void theRegisterScreenRegistersThenLogsIn() {
        RegisterActivity register = registerWithCodeSent("erin", "erin12345", "13900000005");
        // The code typed is the one the server recorded for this phone when tv_get_code was
        // clicked inside registerWithCodeSent.
        type(register, R.id.et_register_code, server.codeFor("13900000005"));
        ((CheckBox) register.findViewById(R.id.agree_privacy)).setChecked(true);
        register.findViewById(R.id.btn_register).performClick();
        assertEquals(MainWebActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(SPUtils.getString("auth_token", "", app).isEmpty());
    }

    /** The older register screen filled in, with the SMS code sent to the phone. */
    private static RegisterActivity registerWithCodeSent(String account, String password, String phone) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.et_register_account, account);
        type(register, R.id.et_register_password, password);
        type(register, R.id.et_register_phone, phone);
        register.findViewById(R.id.tv_get_code).performClick();
        // codeFor stays null until the server has handled the code request, so this wait keeps the
        // caller from typing a code that does not exist yet.
        waitFor(() -> server.codeFor(phone) != null);
        return register;
    }

    @Test
    public void aTakenAccountNameGetsNoCode() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.et_register_account, "carol");
        type(register, R.id.et_register_phone, "13900000006");
        register.findViewById(R.id.tv_get_code).performClick();
        waitFor(() -> app.getString(R.string.account_exists).equals(toastText()));
        // A null code shows that the server was never asked to send one for this phone after the
        // name clash.
        assertNull(server.codeFor("13900000006"));
    }

    @Test
    public void aWrongCodeAndATakenNameEachShowTheirMessage() {
        RegisterActivity register = registerWithCodeSent("frank", "frank1234", "13900000008");
        type(register, R.id.et_register_code, "wrong");
        ((CheckBox) register.findViewById(R.id.agree_privacy)).setChecked(true);
        register.findViewById(R.id.btn_register).performClick();
        // The screen stays open after the refusal, so the same activity is reused below; the
        // correct code is typed with a taken name to check that the second refusal gives its own
        // message.
        waitFor(() -> app.getString(R.string.regist_error_verify_code_error).equals(ShadowToast.getTextOfLatestToast()));
        type(register, R.id.et_register_account, "carol");
        type(register, R.id.et_register_code, server.codeFor("13900000008"));
        register.findViewById(R.id.btn_register).performClick();
        waitFor(() -> app.getString(R.string.account_exists).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** WeChat user without an account: phone check (404), then a new account bound to WeChat, then WeChat login. */
    @Test
    public void aNewPhoneRegistersAnAccountForWeChat() {
        // verifyPhone clicks next, and the security screen built here is the one that click
        // started.
        PhoneVerificationActivity verify = verifyPhone("13900000007", "wx-new");
        AccountSecurityActivity security = launchNext(AccountSecurityActivity.class);
        // The phone field is expected to be disabled because the number comes already verified
        // from the previous screen.
        assertFalse(((EditText) security.findViewById(R.id.et_phone)).isEnabled());
        ((CheckBox) security.findViewById(R.id.checkbox)).setChecked(true);
        type(security, R.id.et_password, "newpass123");
        security.findViewById(R.id.btn_confirm).performClick();
        Intent main = nextStarted();
        assertEquals(MainWebActivity.class.getName(), main.getComponent().getClassName());
        // The WeChat code passed in at verification must travel through both screens to the main
        // page's intent.
        assertEquals("wx-new", main.getStringExtra("weichat_code"));
        assertFalse(RefreshTokenUtils.getInstance().getAccessToken().isEmpty());
        assertTrue(verify.isFinishing());
    }

    /** A phone whose account has no WeChat yet (202): the account's password binds WeChat, then WeChat login. */
    @Test
    public void aKnownPhoneBindsItsAccountToWeChat() {
        // This phone belongs to an existing account, so the verification screen is expected to
        // start the bind screen rather than the security screen.
        verifyPhone("13800000002", "wx-bob");
        AccountBindActivity bind = launchNext(AccountBindActivity.class);
        type(bind, R.id.et_password, "wrong-password");
        bind.findViewById(R.id.btn_confirm).performClick();
        // The wrong password shows password_error and leaves the same bind screen open, so the
        // second attempt below runs on it.
        waitFor(() -> app.getString(R.string.password_error).equals(toastText()));
        type(bind, R.id.et_password, "bob12345");
        bind.findViewById(R.id.btn_confirm).performClick();
        assertEquals(MainWebActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The stored user id must be the one the server gives for the account behind this phone.
        assertEquals("10002", RefreshTokenUtils.getInstance().getUserId());
    }

    /** Binding WeChat from the page without a phone number: the account typed on the screen is bound. */
    @Test
    public void theTypedAccountIsBoundToWeChat() {
        // account_bind=true selects the path where the screen finishes with a result instead of
        // starting the main page.
        Intent intent = new Intent(app, AccountBindActivity.class).putExtra("account_bind", true).putExtra("weichat_code", "wx-dave");
        AccountBindActivity bind = Robolectric.buildActivity(AccountBindActivity.class, intent).setup().get();
        type(bind, R.id.et_account, "dave");
        type(bind, R.id.et_password, "dave1234");
        bind.findViewById(R.id.btn_confirm).performClick();
        waitFor(bind::isFinishing);
        // The result has to carry a non-empty nick for the page that asked for the binding.
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        assertFalse(shadowOf(bind).getResultIntent().getStringExtra("nick").isEmpty());
    }

    @Test
    public void aFailedRegisterForWeChatIsShown() {
        // No code was requested from the server for this phone in this test, so the register call
        // made on confirm is expected to fail.
        Intent intent = new Intent(app, AccountSecurityActivity.class).putExtra("phone_num", "13900000010")
                .putExtra("verify_code", "000000").putExtra("weichat_code", "wx-none");
        AccountSecurityActivity security = Robolectric.buildActivity(AccountSecurityActivity.class, intent).setup().get();
        ((CheckBox) security.findViewById(R.id.checkbox)).setChecked(true);
        type(security, R.id.et_password, "newpass123");
        security.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> app.getString(R.string.register_fail).equals(toastText()));
    }

    /** The older main page carries the session of a WeChat sign-in, as after the password login. */
    @Test
    public void theMainPageCarriesTheSessionOfAWeChatSignIn() {
        verifyPhone("13800000003", "wx-carol");
        AccountBindActivity bind = launchNext(AccountBindActivity.class);
        type(bind, R.id.et_password, "carol1234");
        bind.findViewById(R.id.btn_confirm).performClick();
        // The permissions are granted before the main page is built, as the main web tests also
        // do.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        MainWebActivity main = launchNext(MainWebActivity.class);
        // String.valueOf turns a missing cookie into "null", so the assertion below fails with
        // that text as its message instead of throwing on null.
        String cookie = String.valueOf(CookieManager.getInstance().getCookie(main.getIntent().getStringExtra(MainWebActivity.URL_INIT)));
        // The auth cookie must equal the access token taken from the WeChat sign-in, followed by a
        // slash.
        assertTrue(cookie, cookie.contains("PHMGRAUTH=" + RefreshTokenUtils.getInstance().getAccessToken() + "/"));
    }

    /**
     * Opens phone verification with the given WeChat code, asks for an SMS code, waits until the
     * server has issued it, types it and clicks next; whichever screen the click starts is left
     * for the caller to launch.
     */
    private PhoneVerificationActivity verifyPhone(String phone, String weChatCode) {
        Intent intent = new Intent(app, PhoneVerificationActivity.class).putExtra("weichat_code", weChatCode);
        PhoneVerificationActivity verify = Robolectric.buildActivity(PhoneVerificationActivity.class, intent).setup().get();
        type(verify, R.id.et_phone_num, phone);
        verify.findViewById(R.id.tv_get_code).performClick();
        waitFor(() -> server.codeFor(phone) != null);
        type(verify, R.id.et_auth_code, server.codeFor(phone));
        verify.findViewById(R.id.btn_next).performClick();
        return verify;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
