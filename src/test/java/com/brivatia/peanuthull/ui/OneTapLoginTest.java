package com.brivatia.peanuthull.ui;

import android.app.Application;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brivatia.peanuthull.AppTestSupport;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import org.junit.After;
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

import static com.brivatia.peanuthull.AppTestSupport.launchNext;
import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.ui.AccountLoginTest.assertMainPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One-tap login through the number-auth SDK stand-in, from the login screen's phone button. */
@RunWith(RobolectricTestRunner.class)
public class OneTapLoginTest {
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

    @After
    public void noCarrier() {
        PhoneNumberAuthHelper.setTestToken(null);
    }

    private LoginActivity tapPhoneButton(String carrierToken) {
        PhoneNumberAuthHelper.setTestToken(carrierToken);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.iv_phone_number).performClick();
        return login;
    }

    @Test
    public void theCarriersTokenForASeededPhoneLogsIn() {
        SPUtils.putString(LoginActivity.SP_PASSWORD, "old", app);
        tapPhoneButton("onetap-alice");
        assertMainPage(nextStarted());
        assertEquals("10001", RefreshTokenUtils.getInstance().getUserId());
        assertEquals("", SPUtils.getString(LoginActivity.SP_PASSWORD, "", app));
    }

    @Test
    public void anUnknownPhoneSetsAPasswordAndIsRegistered() {
        tapPhoneButton("onetap-new");
        AccountSecurityActivity security = launchNext(AccountSecurityActivity.class);
        assertTrue(security.getIntent().getBooleanExtra("REGISTER_PHONE", false));
        ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
        assertEquals("13900000009", ((EditText) security.findViewById(R.id.et_phone)).getText().toString());
        ((CheckBox) security.findViewById(R.id.checkbox)).setChecked(true);
        ((EditText) security.findViewById(R.id.et_password)).setText("onetap99");
        security.findViewById(R.id.btn_confirm).performClick();
        assertMainPage(nextStarted());
        assertEquals("20001", RefreshTokenUtils.getInstance().getUserId());
    }

    @Test
    public void withoutACarrierNetworkThePhoneCodeScreenOpens() {
        tapPhoneButton(null);
        launchNext(PhoneAuthLoginActivity.class);
    }

    @Test
    public void loggingInWithoutTheTickedPrivacyBoxIsRefusedWithAToast() {
        tapPhoneButton("onetap-alice");
        PhoneNumberAuthHelper.performUIClick("700002", "{\"isChecked\":false}");
        assertEquals(app.getString(R.string.privacy_toast), ShadowToast.getTextOfLatestToast());
    }
}
