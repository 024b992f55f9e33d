/*
 * Drives the phone-code login screen under Robolectric against the server inherited from
 * SignInTestBase. Each test opens a fresh PhoneAuthLoginActivity with open, asks for a code with
 * sendCode and then submits it with logIn. sendCode waits for the reply toast before it checks
 * that toast. The code that logIn types comes from server.codeFor, so sendCode must run first for
 * the same phone. Outcomes are read from the next started activity, from the user id held by
 * RefreshTokenUtils and from values stored through SPUtils, which the tests and the app share.
 */
package com.brivatia.peanuthull.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;
import com.brivatia.peanuthull.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.brivatia.peanuthull.AppTestSupport.idleFor;
import static com.brivatia.peanuthull.AppTestSupport.launchNext;
import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Log in by phone with an SMS or voice code; an unknown phone registers in AccountSecurityActivity. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest extends SignInTestBase {

    /**
     * setup() carries the activity through create, start and resume, so its views and click
     * listeners are ready when get() returns it.
     */
    private PhoneAuthLoginActivity open() {
        return Robolectric.buildActivity(PhoneAuthLoginActivity.class).setup().get();
    }

    private void sendCode(PhoneAuthLoginActivity screen, String phone, int expected) {
        // The toast count is taken before the click so the wait below ends only on a toast shown
        // after it; the code request answers asynchronously, so checking right after the click
        // would find no new toast.
        int shown = ShadowToast.shownToastCount();
        type(screen, R.id.phone_number, phone);
        click(screen, R.id.tv_get_code);
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertToast(expected);
    }

    /**
     * Types the code and taps login without waiting; each caller checks the outcome itself.
     */
    private void logIn(PhoneAuthLoginActivity screen, String code) {
        type(screen, R.id.et_register_code, code);
        click(screen, R.id.btn_login);
    }

    @Test
    public void theSmsCodeLogsInAndOpensTheMainPage() {
        // A stored account name is seeded so the test can show that a phone login clears it, as
        // the last assertion checks.
        SPUtils.putString(LoginActivity.SP_ACCOUNT, "alice", app);
        PhoneAuthLoginActivity screen = open();
        sendCode(screen, "13800000001", R.string.send_code_success);
        // One second in, the countdown is still running, so the get-code button must stay
        // disabled.
        idleFor(1000);
        assertFalse(screen.findViewById(R.id.tv_get_code).isEnabled());
        logIn(screen, server.codeFor("13800000001"));
        assertMainPage(nextStarted());
        // The id comes from the server's answer for this phone; the voice-code test expects
        // "10002" for the next phone.
        assertEquals("10001", RefreshTokenUtils.getInstance().getUserId());
        assertEquals("", SPUtils.getString(LoginActivity.SP_ACCOUNT, "", app));
    }

    @Test
    public void anUnusedCodeOffersAVoiceCodeAfterSixtySeconds() {
        PhoneAuthLoginActivity screen = open();
        TextView getCode = screen.findViewById(R.id.tv_get_code);
        sendCode(screen, "13800000002", R.string.send_code_success);
        // With a digit typed, the end of the first countdown only re-enables the button and shows
        // no dialog; the voice offer appears only after the second code's countdown.
        type(screen, R.id.et_register_code, "1");
        // 61 seconds is just past the sixty seconds named in the test, so the countdown has ended.
        idleFor(61_000);
        assertTrue(getCode.isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        sendCode(screen, "13800000002", R.string.send_code_success);
        idleFor(61_000);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idleFor(0) runs the work posted by the click, so the toast and the new button label can
        // be checked.
        idleFor(0);
        assertToast(R.string.switch_voice_success);
        assertEquals(app.getString(R.string.get_voice_code), getCode.getText().toString());
        // The same button now asks for a voice code, which the server answers with a different
        // toast.
        sendCode(screen, "13800000002", R.string.send_voice_captcha);
        logIn(screen, server.codeFor("13800000002"));
        assertMainPage(nextStarted());
        assertEquals("10002", RefreshTokenUtils.getInstance().getUserId());
    }

    @Test
    public void badInputAndAWrongCodeAreRefused() {
        PhoneAuthLoginActivity screen = open();
        // The checks are hit in field order: no phone, then a malformed phone, then a valid phone
        // with no code, and no dialog is shown for any of them.
        click(screen, R.id.tv_get_code);
        assertToast(R.string.no_phone_hint);
        type(screen, R.id.phone_number, "12345");
        click(screen, R.id.btn_login);
        assertToast(R.string.phone_error_hint);
        type(screen, R.id.phone_number, "13800000003");
        click(screen, R.id.btn_login);
        assertToast(R.string.no_code_hint);
        assertNull(latestDialog());
        // A code the server rejects produces its error toast asynchronously, hence waitForToast
        // rather than assertToast.
        logIn(screen, "000000x");
        waitForToast(R.string.regist_error_verify_code_error);
    }

    /** The new user's path: register by phone, log out, a wrong then the right password, restart. */
    @Test
    public void aNewPhoneRegistersLogsOutAndLogsInAgain() {
        // A phone the other tests don't use, so the code login leads to AccountSecurityActivity
        // instead of the main page.
        String phone = "13900000001";
        PhoneAuthLoginActivity screen = open();
        sendCode(screen, phone, R.string.send_code_success);
        logIn(screen, server.codeFor(phone));
        AccountSecurityActivity security = launchNext(AccountSecurityActivity.class);
        // A policy dialog opens with the security screen and has to be agreed to before the form
        // is filled.
        click(latestDialog(), R.id.agree);
        ((CheckBox) security.findViewById(R.id.checkbox)).setChecked(true);
        type(security, R.id.et_password, "newpass1");
        click(security, R.id.btn_confirm);
        assertMainPage(nextStarted());
        String userId = RefreshTokenUtils.getInstance().getUserId();

        // log out as the page's bridge does, then log in from the login screen
        SPUtils.remove("access_token", app);
        SPUtils.putBoolean("LOGOUT", true, app);
        // The account field takes the phone number, which only works because the security screen
        // set a password for it above.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("LOGIN", true)).setup().get();
        type(login, R.id.et_account, phone);
        type(login, R.id.et_password, "wrongpass");
        click(login, R.id.btn_login);
        // The wrong password gives a retry toast whose argument must be "4".
        waitForToast(R.string.account_or_password_error_retry, "4");
        type(login, R.id.et_password, "newpass1");
        click(login, R.id.btn_login);
        assertMainPage(nextStarted());
        // An equal user id shows that the phone login and the password login reach the same
        // account.
        assertEquals(userId, RefreshTokenUtils.getInstance().getUserId());

        // restart: the splash leads to the login screen, which logs in by itself
        Robolectric.buildActivity(SplashActivity.class).setup();
        // launchNext builds the login activity the splash started, and with the saved login it
        // reaches the main page without input.
        launchNext(LoginActivity.class);
        assertMainPage(nextStarted());
    }
}
