/*
 * Tests LoginActivity against the test server, using helpers inherited from SignInTestBase for
 * typing, clicking and checking toasts and the main page. It covers typed credentials, the
 * automatic login when the activity starts again, and one-tap phone login through a carrier helper
 * whose token the test sets. Results are read from the next started activity, the saved
 * preferences, the token holder and toasts. Each test builds LoginActivity afresh, and the carrier
 * token is cleared after every test so that no test inherits a one-tap result.
 */
package com.brivatia.peanuthull.ui;

import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brivatia.peanuthull.AppTestSupport;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.brivatia.peanuthull.AppTestSupport.launchNext;
import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen: account and password, the automatic login at the next start, one-tap login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SignInTestBase {

    /**
     * Starts a fresh login screen, fills both fields and presses login. It returns the activity so
     * a test can retype and retry on it.
     */
    private static LoginActivity logIn(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_account, account);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login);
        return login;
    }

    /**
     * Waits a full second so a late server reply has time to start something, then checks that
     * nothing was started.
     */
    private void assertNothingStarted() {
        AppTestSupport.idleFor(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theRightPasswordStoresTheTokensAndOpensTheMainPage() {
        logIn("alice", "alice1234");
        assertMainPage(nextStarted());
        // The token holder now carries the user id the server returned, and the account and
        // password are saved for the next start.
        assertEquals("10001", RefreshTokenUtils.getInstance().getUserId());
        assertEquals("alice", SPUtils.getString(LoginActivity.SP_ACCOUNT, "", app));
        assertEquals("alice1234", SPUtils.getString(LoginActivity.SP_PASSWORD, "", app));
        assertToast(R.string.login_success);
    }

    @Test
    public void theNextStartLogsInWithTheTokenRefreshedWhenExpiredElseWithThePassword() {
        logIn("alice", "alice1234");
        nextStarted();
        // Access token from the first login, used to tell a reused token from a refreshed one.
        String token = RefreshTokenUtils.getInstance().getAccessToken();
        // A new login screen with a stored, unexpired refresh token logs in without typing and
        // keeps the same access token.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertMainPage(nextStarted());
        assertEquals(token, RefreshTokenUtils.getInstance().getAccessToken());

        // An expiry time of 0 is in the past, so this start gets a new access token.
        SPUtils.putLong("refresh_expires_data", 0, app);
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertMainPage(nextStarted());
        assertNotEquals(token, RefreshTokenUtils.getInstance().getAccessToken());

        // With the access token gone, the start logs in with the saved password, which yields a
        // refresh token again.
        RefreshTokenUtils.getInstance().clearAccessToken();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertMainPage(nextStarted());
        assertTrue(RefreshTokenUtils.getInstance().haveRefreshToken());

        // Expired, and with a refresh token the server rejects: the start shows the login failure
        // toast and opens nothing.
        SPUtils.putLong("refresh_expires_data", 0, app);
        RefreshTokenUtils.getInstance().setRefreshToken("stale");
        Robolectric.buildActivity(LoginActivity.class).setup();
        waitForToast(R.string.login_fail);
        assertNothingStarted();

        // The LOGOUT flag stops the automatic login altogether.
        SPUtils.putBoolean("LOGOUT", true, app);
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertNothingStarted();
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        // An empty account is refused with its own toast before the password is checked.
        LoginActivity login = logIn("", "x");
        assertToast(R.string.please_input_account);
        type(login, R.id.et_account, "alice");
        type(login, R.id.et_password, "");
        click(login, R.id.btn_login);
        assertToast(R.string.enter_your_password_tip);
        // No dialog appeared, so no request began.
        assertNull(latestDialog());
    }

    @Test
    public void serverRefusalsShowTheirMessages() {
        // Each server refusal has its own toast: an unknown account, a locked account, then wrong
        // passwords counting down the tries left from 4 to 1, and a fifth failure in a row gets
        // the too-frequent message.
        logIn("nobody", "secret1");
        waitForToast(R.string.account_not_exist);
        logIn("dave", "dave1234");
        waitForToast(R.string.account_lock);
        for (int left = 4; left > 0; left--) {
            logIn("carol", "wrong-password");
            // The retry message is formatted with the number of tries left as a string argument.
            waitForToast(R.string.account_or_password_error_retry, String.valueOf(left));
        }
        logIn("carol", "wrong-password");
        waitForToast(R.string.frequently_fail);
        assertNothingStarted();
    }

    @Test
    public void showPasswordTogglesAndForgotPasswordOpensItsPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.et_password);
        // Each tap on the eye icon switches the field between shown and masked text.
        click(login, R.id.iv_show_password);
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        click(login, R.id.iv_show_password);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        // Forgot password opens the in-app web page, with the page address passed in load_url.
        click(login, R.id.tv_forget_password);
        Intent page = nextStarted();
        assertEquals(OtherWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://passport.example/forgot-password.html", page.getStringExtra("load_url"));
    }

    @After
    public void noCarrier() {
        // Clears the carrier test token so that one test's one-tap state cannot reach the next.
        PhoneNumberAuthHelper.setTestToken(null);
    }

    private void tapPhoneButton(String carrierToken) {
        // Sets what the carrier helper will hand back, then taps the phone icon on a fresh login
        // screen; a null token makes the helper act as if there were no carrier network.
        PhoneNumberAuthHelper.setTestToken(carrierToken);
        click(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.iv_phone_number);
    }

    @Test
    public void oneTapWithTheCarriersTokenForASeededPhoneLogsIn() {
        // A saved password is planted to show that a one-tap login clears it.
        SPUtils.putString(LoginActivity.SP_PASSWORD, "old", app);
        tapPhoneButton("onetap-alice");
        assertMainPage(nextStarted());
        assertEquals("10001", RefreshTokenUtils.getInstance().getUserId());
        assertEquals("", SPUtils.getString(LoginActivity.SP_PASSWORD, "", app));
    }

    @Test
    public void theOneTapLoginButtonWithoutItsStateAsksForThePolicy() {
        tapPhoneButton("onetap-alice");
        // A helper UI event with an empty state string makes the app ask for the policy with a
        // toast instead of logging in.
        PhoneNumberAuthHelper.performUIClick("700002", "");
        assertEquals(app.getString(R.string.privacy_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnknownPhoneSetsAPasswordAndIsRegistered() {
        // A phone the server does not know leads to the account security screen in register mode.
        tapPhoneButton("onetap-new");
        AccountSecurityActivity security = launchNext(AccountSecurityActivity.class);
        assertTrue(security.getIntent().getBooleanExtra("REGISTER_PHONE", false));
        // Agreeing in the policy dialog comes first, before the form is used.
        click(latestDialog(), R.id.agree);
        EditText phone = security.findViewById(R.id.et_phone);
        assertEquals("13900000009", phone.getText().toString());
        // The phone field holds the carrier's number and cannot be edited; confirm stays disabled
        // until the box is checked.
        assertFalse(phone.isEnabled() || security.findViewById(R.id.btn_confirm).isEnabled());
        ((CheckBox) security.findViewById(R.id.checkbox)).setChecked(true);
        // A two-character password fails the app's password rule with a toast; a longer one
        // registers and logs in as a new user.
        type(security, R.id.et_password, "12");
        click(security, R.id.btn_confirm);
        assertToast(R.string.legal_password);
        type(security, R.id.et_password, "onetap99");
        click(security, R.id.btn_confirm);
        assertMainPage(nextStarted());
        assertEquals("20001", RefreshTokenUtils.getInstance().getUserId());
    }

    @Test
    public void withoutACarrierNetworkThePhoneCodeScreenOpens() {
        // With no carrier token the app falls back to the phone code login screen.
        tapPhoneButton(null);
        launchNext(PhoneAuthLoginActivity.class);
    }
}
