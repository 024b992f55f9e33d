package com.brivatia.peanuthull.ui;

import android.app.Application;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.brivatia.peanuthull.AppTestSupport;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.WebPackageUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.toastText;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in with account and password, and the automatic login at the next start. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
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

    static LoginActivity logIn(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    static void assertMainPage(Intent intent) {
        assertEquals(MainWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(WebPackageUtils.getSDFileUrl(RuntimeEnvironment.getApplication()), intent.getStringExtra("URL_INIT"));
    }

    @Test
    public void theRightPasswordStoresTheTokensAndOpensTheMainPage() {
        logIn("alice", "alice1234");
        assertMainPage(nextStarted());
        assertEquals("10001", RefreshTokenUtils.getInstance().getUserId());
        assertTrue(RefreshTokenUtils.getInstance().haveRefreshToken());
        assertEquals("alice", SPUtils.getString(LoginActivity.SP_ACCOUNT, "", app));
        assertEquals("alice1234", SPUtils.getString(LoginActivity.SP_PASSWORD, "", app));
        assertEquals(app.getString(R.string.login_success), toastText());
    }

    @Test
    public void theNextStartLogsInWithTheTokenRefreshedWhenExpiredElseWithThePassword() {
        logIn("alice", "alice1234");
        nextStarted();
        String token = RefreshTokenUtils.getInstance().getAccessToken();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertMainPage(nextStarted());
        assertEquals(token, RefreshTokenUtils.getInstance().getAccessToken());

        SPUtils.putLong("refresh_expires_data", 0, app);
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertMainPage(nextStarted());
        assertNotEquals(token, RefreshTokenUtils.getInstance().getAccessToken());

        RefreshTokenUtils.getInstance().clearAccessToken();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertMainPage(nextStarted());
        assertTrue(RefreshTokenUtils.getInstance().haveRefreshToken());

        SPUtils.putBoolean("LOGOUT", true, app);
        Robolectric.buildActivity(LoginActivity.class).setup();
        AppTestSupport.idleFor(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        LoginActivity login = logIn("", "x");
        assertEquals(app.getString(R.string.please_input_account), toastText());
        ((EditText) login.findViewById(R.id.et_account)).setText("alice");
        ((EditText) login.findViewById(R.id.et_password)).setText("");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.enter_your_password_tip), toastText());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverRefusalsShowTheirMessages() {
        logIn("nobody", "secret1");
        waitFor(() -> app.getString(R.string.account_not_exist).equals(toastText()));
        logIn("dave", "dave1234");
        waitFor(() -> app.getString(R.string.account_lock).equals(toastText()));
        for (int left = 4; left > 0; left--) {
            String message = app.getString(R.string.account_or_password_error_retry, String.valueOf(left));
            logIn("carol", "wrong-password");
            waitFor(() -> message.equals(toastText()));
        }
        logIn("carol", "wrong-password");
        waitFor(() -> app.getString(R.string.frequently_fail).equals(toastText()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void showPasswordTogglesAndForgotPasswordOpensItsPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.et_password);
        login.findViewById(R.id.iv_show_password).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        login.findViewById(R.id.iv_show_password).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        login.findViewById(R.id.tv_forget_password).performClick();
        Intent page = nextStarted();
        assertEquals(OtherWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://passport.example/forgot-password.html", page.getStringExtra("load_url"));
    }
}
