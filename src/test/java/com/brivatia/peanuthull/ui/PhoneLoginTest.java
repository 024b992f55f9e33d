package com.brivatia.peanuthull.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brivatia.peanuthull.AppTestSupport;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;
import com.brivatia.peanuthull.utils.SPUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.brivatia.peanuthull.AppTestSupport.idleFor;
import static com.brivatia.peanuthull.AppTestSupport.launchNext;
import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.toastText;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static com.brivatia.peanuthull.ui.AccountLoginTest.assertMainPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Log in by phone with an SMS or voice code; an unknown phone registers in AccountSecurityActivity. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {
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
    public void consented() {
        SPUtils.putBoolean("app_first_start", false, app);
        SPUtils.putBoolean("REQUEST_POLICY_PERMISSION", true, app);
    }

    private void sendCode(PhoneAuthLoginActivity screen, String phone, int expected) {
        int shown = ShadowToast.shownToastCount();
        ((EditText) screen.findViewById(R.id.phone_number)).setText(phone);
        screen.findViewById(R.id.tv_get_code).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(app.getString(expected), toastText());
    }

    private void logIn(PhoneAuthLoginActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.et_register_code)).setText(code);
        screen.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void theSmsCodeLogsInAndOpensTheMainPage() {
        SPUtils.putString(LoginActivity.SP_ACCOUNT, "alice", app);
        PhoneAuthLoginActivity screen = Robolectric.buildActivity(PhoneAuthLoginActivity.class).setup().get();
        sendCode(screen, "13800000001", R.string.send_code_success);
        TextView getCode = screen.findViewById(R.id.tv_get_code);
        idleFor(1000);
        assertFalse(getCode.isEnabled());
        assertTrue(getCode.getText().toString().endsWith(app.getString(R.string.resend_code)));
        logIn(screen, server.codeFor("13800000001"));
        assertMainPage(nextStarted());
        assertEquals("10001", RefreshTokenUtils.getInstance().getUserId());
        assertEquals("", SPUtils.getString(LoginActivity.SP_ACCOUNT, "", app));
    }

    @Test
    public void anUnusedCodeOffersAVoiceCodeAfterSixtySeconds() {
        PhoneAuthLoginActivity screen = Robolectric.buildActivity(PhoneAuthLoginActivity.class).setup().get();
        TextView getCode = screen.findViewById(R.id.tv_get_code);
        sendCode(screen, "13800000002", R.string.send_code_success);
        ((EditText) screen.findViewById(R.id.et_register_code)).setText("1");
        idleFor(61_000);
        assertTrue(getCode.isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        sendCode(screen, "13800000002", R.string.send_code_success);
        idleFor(61_000);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertEquals(app.getString(R.string.switch_voice_success), toastText());
        assertEquals(app.getString(R.string.get_voice_code), getCode.getText().toString());
        sendCode(screen, "13800000002", R.string.send_voice_captcha);
        logIn(screen, server.codeFor("13800000002"));
        assertMainPage(nextStarted());
        assertEquals("10002", RefreshTokenUtils.getInstance().getUserId());
    }

    @Test
    public void badInputAndAWrongCodeAreRefused() {
        PhoneAuthLoginActivity screen = Robolectric.buildActivity(PhoneAuthLoginActivity.class).setup().get();
        screen.findViewById(R.id.tv_get_code).performClick();
        assertEquals(app.getString(R.string.no_phone_hint), toastText());
        ((EditText) screen.findViewById(R.id.phone_number)).setText("12345");
        screen.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.phone_error_hint), toastText());
        ((EditText) screen.findViewById(R.id.phone_number)).setText("13800000003");
        screen.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.no_code_hint), toastText());
        assertNull(ShadowDialog.getLatestDialog());
        logIn(screen, "000000x");
        waitFor(() -> app.getString(R.string.regist_error_verify_code_error).equals(toastText()));
    }

    /** The new user's path: register by phone, log out, a wrong then the right password, restart. */
    @Test
    public void aNewPhoneRegistersLogsOutAndLogsInAgain() {
        String phone = "13900000001";
        PhoneAuthLoginActivity screen = Robolectric.buildActivity(PhoneAuthLoginActivity.class).setup().get();
        sendCode(screen, phone, R.string.send_code_success);
        logIn(screen, server.codeFor(phone));
        AccountSecurityActivity security = launchNext(AccountSecurityActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
        EditText shownPhone = security.findViewById(R.id.et_phone);
        assertEquals(phone, shownPhone.getText().toString());
        assertFalse(shownPhone.isEnabled() || security.findViewById(R.id.btn_confirm).isEnabled());
        ((CheckBox) security.findViewById(R.id.checkbox)).setChecked(true);
        assertTrue(security.findViewById(R.id.btn_confirm).isEnabled());
        EditText password = security.findViewById(R.id.et_password);
        password.setText("12");
        security.findViewById(R.id.btn_confirm).performClick();
        assertEquals(app.getString(R.string.legal_password), toastText());
        password.setText("newpass1");
        security.findViewById(R.id.btn_confirm).performClick();
        assertMainPage(nextStarted());
        String userId = RefreshTokenUtils.getInstance().getUserId();
        assertTrue(security.isFinishing());

        // log out as the page's bridge does, then log in from the login screen
        SPUtils.remove("access_token", app);
        SPUtils.putBoolean("LOGOUT", true, app);
        Intent afterLogout = new Intent(app, LoginActivity.class).putExtra("LOGIN", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, afterLogout).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText("wrongpass");
        login.findViewById(R.id.btn_login).performClick();
        String wrong = app.getString(R.string.account_or_password_error_retry, "4");
        waitFor(() -> wrong.equals(toastText()));
        ((EditText) login.findViewById(R.id.et_password)).setText("newpass1");
        login.findViewById(R.id.btn_login).performClick();
        assertMainPage(nextStarted());
        assertEquals(userId, RefreshTokenUtils.getInstance().getUserId());

        // restart: the splash leads to the login screen, which logs in by itself
        Robolectric.buildActivity(SplashActivity.class).setup();
        launchNext(LoginActivity.class);
        assertMainPage(nextStarted());
    }
}
