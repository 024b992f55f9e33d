/*
 * Drives RegisterActivity from both of its entry points against the shared test server. open
 * agrees to the policy dialog and ticks the privacy box, and it checks that the register button is
 * enabled only after that tick. register fills the four fields. For a null code it first calls
 * sendCode, which asks for a code, waits for the reply toast and reads the code from the server.
 * Outcomes are read from the next started activity, from the account saved in SPUtils, or from the
 * result the activity hands back.
 */
package com.brivatia.peanuthull.ui;

import android.content.Intent;
import android.widget.CheckBox;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register: policy, code, account created, then logged in or handed back to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends SignInTestBase {

    private RegisterActivity open(Intent intent) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        click(latestDialog(), R.id.agree);
        // The button is checked before and after the tick to prove that, once the policy is
        // agreed, the checkbox alone gates registration.
        assertFalse(register.findViewById(R.id.btn_register).isEnabled());
        ((CheckBox) register.findViewById(R.id.agree_privacy)).setChecked(true);
        assertTrue(register.findViewById(R.id.btn_register).isEnabled());
        return register;
    }

    /** Fills the form (a null code is asked from the server first) and registers. */
    private void register(RegisterActivity register, String account, String password, String phone, String code) {
        type(register, R.id.et_register_account, account);
        type(register, R.id.et_register_password, password);
        type(register, R.id.et_register_phone, phone);
        // sendCode runs before the register click because it is evaluated as an argument; an empty
        // string instead skips the server and reaches the empty-code check.
        type(register, R.id.et_register_code, code == null ? sendCode(register, phone) : code);
        click(register, R.id.btn_register);
    }

    private String sendCode(RegisterActivity register, String phone) {
        // The phone is typed here too because the code request uses the phone field; register has
        // typed it already, but direct callers have not.
        type(register, R.id.et_register_phone, phone);
        int shown = ShadowToast.shownToastCount();
        click(register, R.id.tv_get_code);
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return server.codeFor(phone);
    }

    @Test
    public void fromTheLoginScreenANewAccountIsCreatedAndLoggedIn() {
        // Tapping register on a freshly set up login screen starts RegisterActivity, and open
        // builds it from that started intent.
        click(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.ll_rigster);
        register(open(nextStarted()), "newuser1", "newpass1", "13900000002", null);
        assertMainPage(nextStarted());
        assertToast(R.string.register_success);
        // The new account name ends up saved as the login account.
        assertEquals("newuser1", SPUtils.getString(LoginActivity.SP_ACCOUNT, "", app));
    }

    @Test
    public void openedFromThePageTheAccountIsHandedBackAndTheLoginScreenLogsItIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.ll_rigster);
        Intent asked = nextStarted();
        // With IS_FROM_LOGIN false the activity finishes with a result instead of opening the main
        // page itself.
        RegisterActivity register = open(new Intent(app, RegisterActivity.class).putExtra(RegisterActivity.IS_FROM_LOGIN, false));
        register(register, "newuser2", "newpass2", "13900000003", null);
        waitFor(register::isFinishing);
        assertToast(R.string.register_success);
        assertEquals(RegisterActivity.RESULT_CODE, shadowOf(register).getResultCode());
        // The result goes back to the login activity together with its original request intent, as
        // the system would deliver it; the login screen then logs the new account in.
        shadowOf(login).receiveResult(asked, RegisterActivity.RESULT_CODE, shadowOf(register).getResultIntent());
        assertMainPage(nextStarted());
        assertEquals("newuser2", SPUtils.getString(LoginActivity.SP_ACCOUNT, "", app));
    }

    @Test
    public void badInputAndServerRefusalsShowTheirMessages() {
        RegisterActivity register = open(new Intent(app, RegisterActivity.class));
        // Each row holds account, password, phone and the expected toast; every row fixes the
        // fields before it, so the toast names the first field that fails, and the code is always
        // empty.
        Object[][] cases = {
                {"", "", "", R.string.no_account_hint}, {"ab", "", "", R.string.legal_account},
                {"123456", "", "", R.string.legal_account}, {"newuser3", "", "", R.string.no_password_hint},
                {"newuser3", "12", "", R.string.legal_password}, {"newuser3", "newpass3", "", R.string.no_phone_hint},
                {"newuser3", "newpass3", "2390000000", R.string.phone_error_hint},
                {"newuser3", "newpass3", "13900000004", R.string.no_code_hint}};
        for (Object[] refused : cases) {
            register(register, (String) refused[0], (String) refused[1], (String) refused[2], "");
            assertToast((Integer) refused[3]);
        }
        sendCode(register, "13800000001");
        // This phone's code request fails, and the get-code button stays enabled, so no countdown
        // was started.
        assertToast(R.string.send_code_fail);
        assertTrue(register.findViewById(R.id.tv_get_code).isEnabled());
        register(register, "newuser3", "newpass3", "13900000004", "000000x");
        waitForToast(R.string.regist_error_verify_code_error);
        // A fresh code is fetched here so that the only thing the server can refuse is the account
        // name.
        register(register, "alice", "newpass3", "13900000004", null);
        waitForToast(R.string.regist_error_user_duplicate_account);
    }

    @Test
    public void decliningThePolicyClosesTheScreen() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        click(latestDialog(), R.id.reject);
        assertTrue(register.isFinishing());
    }
}
