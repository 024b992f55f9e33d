package com.brivatia.peanuthull.ui;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brivatia.peanuthull.AppTestSupport;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.utils.SPUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.toastText;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static com.brivatia.peanuthull.ui.AccountLoginTest.assertMainPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register: policy, code, account created, then logged in or handed back to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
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

    private RegisterActivity open(Intent intent) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
        assertFalse(register.findViewById(R.id.btn_register).isEnabled());
        ((CheckBox) register.findViewById(R.id.agree_privacy)).setChecked(true);
        return register;
    }

    private void fill(RegisterActivity register, String account, String password, String phone, String code) {
        ((EditText) register.findViewById(R.id.et_register_account)).setText(account);
        ((EditText) register.findViewById(R.id.et_register_password)).setText(password);
        ((EditText) register.findViewById(R.id.et_register_phone)).setText(phone);
        ((EditText) register.findViewById(R.id.et_register_code)).setText(code);
    }

    private String sendCode(RegisterActivity register, String phone) {
        int shown = ShadowToast.shownToastCount();
        register.findViewById(R.id.tv_get_code).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return server.codeFor(phone);
    }

    private void submit(RegisterActivity register, int expected) {
        register.findViewById(R.id.btn_register).performClick();
        assertEquals(app.getString(expected), toastText());
    }

    @Test
    public void fromTheLoginScreenANewAccountIsCreatedAndLoggedIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.ll_rigster).performClick();
        RegisterActivity register = open(nextStarted());
        assertTrue(register.findViewById(R.id.btn_register).isEnabled());
        fill(register, "newuser1", "newpass1", "13900000002", "");
        String code = sendCode(register, "13900000002");
        assertEquals(app.getString(R.string.send_code_success), toastText());
        ((EditText) register.findViewById(R.id.et_register_code)).setText(code);
        register.findViewById(R.id.btn_register).performClick();
        assertMainPage(nextStarted());
        assertEquals(app.getString(R.string.register_success), toastText());
        assertEquals("newuser1", SPUtils.getString(LoginActivity.SP_ACCOUNT, "", app));
    }

    @Test
    public void openedFromThePageTheAccountIsHandedBackAndTheLoginScreenLogsItIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.ll_rigster).performClick();
        Intent asked = nextStarted();
        Intent fromPage = new Intent(app, RegisterActivity.class).putExtra(RegisterActivity.IS_FROM_LOGIN, false);
        RegisterActivity register = open(fromPage);
        fill(register, "newuser2", "newpass2", "13900000003", "");
        ((EditText) register.findViewById(R.id.et_register_code)).setText(sendCode(register, "13900000003"));
        register.findViewById(R.id.btn_register).performClick();
        waitFor(register::isFinishing);
        assertEquals(RegisterActivity.RESULT_CODE, shadowOf(register).getResultCode());
        assertEquals(app.getString(R.string.register_success), toastText());
        shadowOf(login).receiveResult(asked, RegisterActivity.RESULT_CODE, shadowOf(register).getResultIntent());
        assertMainPage(nextStarted());
        assertEquals("newuser2", SPUtils.getString(LoginActivity.SP_ACCOUNT, "", app));
    }

    @Test
    public void badInputAndServerRefusalsShowTheirMessages() {
        RegisterActivity register = open(new Intent(app, RegisterActivity.class));
        fill(register, "", "", "", "");
        submit(register, R.string.no_account_hint);
        fill(register, "ab", "", "", "");
        submit(register, R.string.legal_account);
        fill(register, "123456", "", "", "");
        submit(register, R.string.legal_account);
        fill(register, "newuser3", "", "", "");
        submit(register, R.string.no_password_hint);
        fill(register, "newuser3", "12", "", "");
        submit(register, R.string.legal_password);
        fill(register, "newuser3", "newpass3", "", "");
        submit(register, R.string.no_phone_hint);
        fill(register, "newuser3", "newpass3", "2390000000", "");
        submit(register, R.string.phone_error_hint);
        fill(register, "newuser3", "newpass3", "13900000004", "");
        submit(register, R.string.no_code_hint);

        fill(register, "newuser3", "newpass3", "13800000001", "");
        sendCode(register, "13800000001");
        assertEquals(app.getString(R.string.send_code_fail), toastText());
        assertTrue(register.findViewById(R.id.tv_get_code).isEnabled());

        fill(register, "newuser3", "newpass3", "13900000004", "000000x");
        register.findViewById(R.id.btn_register).performClick();
        waitFor(() -> app.getString(R.string.regist_error_verify_code_error).equals(toastText()));
        fill(register, "alice", "newpass3", "13900000004", sendCode(register, "13900000004"));
        register.findViewById(R.id.btn_register).performClick();
        waitFor(() -> app.getString(R.string.regist_error_user_duplicate_account).equals(toastText()));
    }

    @Test
    public void decliningThePolicyClosesTheScreen() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.reject).performClick();
        assertTrue(register.isFinishing());
    }
}
