/*
 * Walks the WeChat sign-in paths end to end against PeanuthullServer. logInByWeChat taps the
 * WeChat icon and then answers as WeChat would. A bound user lands on the main page. A user
 * without a phone goes through PhoneVerificationActivity to AccountBindActivity for a phone that
 * already has an account, or to AccountSecurityActivity for a new phone. Each step picks up the
 * activity the step before started, through launchNext or nextStarted, so the helpers must run in
 * this order. Server answers arrive later than the clicks, so they are awaited with waitForToast
 * and message.
 */
package com.brivatia.peanuthull.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.dialog.BaseDialog;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;
import com.brivatia.peanuthull.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.brivatia.peanuthull.AppTestSupport.answerWeChat;
import static com.brivatia.peanuthull.AppTestSupport.installWeChat;
import static com.brivatia.peanuthull.AppTestSupport.launchNext;
import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat login through the opensdk, phone verification, account bind and registration. */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest extends SignInTestBase {

    /** Taps WeChat on the login screen (no automatic login); WeChat gets the auth request and answers through WXEntryActivity. */
    private void logInByWeChat(int errCode, String code) throws Exception {
        installWeChat();
        // Each call builds a new LoginActivity, so one test can repeat the helper, as the
        // error-case test does.
        Intent loggedOut = new Intent(app, LoginActivity.class).putExtra("LOGIN", true);
        click(Robolectric.buildActivity(LoginActivity.class, loggedOut).setup().get(), R.id.iv_wechat);
        // The auth request must leave for the WeChat package before answerWeChat can deliver the
        // reply carrying errCode and code.
        assertEquals("com.tencent.mm", nextStarted().getComponent().getPackageName());
        answerWeChat(errCode, code);
    }

    /** A WeChat user with no phone yet: 202, then the phone is verified by SMS. Returns the loading dialog. */
    private Dialog verifyPhone(String weChatCode, String phone) throws Exception {
        logInByWeChat(0, weChatCode);
        PhoneVerificationActivity verify = launchNext(PhoneVerificationActivity.class);
        type(verify, R.id.et_phone_num, phone);
        click(verify, R.id.tv_get_code);
        // The code is typed only after the send succeeds, because server.codeFor(phone) reads the
        // code the server issued for that phone.
        waitForToast(R.string.send_code_success);
        type(verify, R.id.et_auth_code, server.codeFor(phone));
        click(verify, R.id.btn_next);
        // Taken right after the click, so this is the loading dialog that message later waits to
        // see replaced.
        return latestDialog();
    }

    private String message(Dialog dialog) {
        // Waits for a BaseDialog other than the one given, then reads its tv_message. Passing null
        // accepts any BaseDialog.
        waitFor(() -> latestDialog() != dialog && latestDialog() instanceof BaseDialog);
        return ((TextView) latestDialog().findViewById(R.id.tv_message)).getText().toString();
    }

    @Test
    public void aBoundWeChatUserLogsIn() throws Exception {
        logInByWeChat(0, "wx-alice");
        assertMainPage(nextStarted());
        // The server's user id for wx-alice is stored, and the WeChat code is kept in preferences
        // under weichat_code.
        assertEquals("10001", RefreshTokenUtils.getInstance().getUserId());
        assertEquals("wx-alice", SPUtils.getString("weichat_code", "", app));
    }

    @Test
    public void noWeChatACancelADenialAndARefusedCodeShowTheirMessages() throws Exception {
        // installWeChat has not run yet, so the tap only shows the install toast.
        click(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.iv_wechat);
        assertToast(R.string.install_weixin);
        // A token saved beforehand must be cleared by the cancelled login, errCode -2.
        SPUtils.putString("access_token", "a.b.c", app);
        logInByWeChat(-2, null);
        assertToast(R.string.user_cancel_weixin_login);
        assertEquals("", SPUtils.getString("access_token", "", app));
        // A denial, errCode -4, gets its own toast.
        logInByWeChat(-4, null);
        assertToast(R.string.user_denied_weixin_login);
        // An empty code is sent with errCode 0. The refusal comes back from the server, so its
        // toast is awaited rather than asserted at once.
        logInByWeChat(0, "");
        waitForToast(R.string.wechat_verify_fail);
    }

    @Test
    public void aPhoneWithAnAccountIsBoundAfterAWrongPasswordAndLaterRebound() throws Exception {
        verifyPhone("wx-bob", "13800000002");
        AccountBindActivity bind = launchNext(AccountBindActivity.class);
        // The verified phone is carried to the bind screen as the account.
        assertEquals("13800000002", ((TextView) bind.findViewById(R.id.et_account)).getText().toString());
        type(bind, R.id.et_password, "wrong-password");
        // A wrong password keeps the user on the same bind screen with a toast, so the same
        // activity takes the second try.
        click(bind, R.id.btn_confirm);
        waitForToast(R.string.password_error);
        type(bind, R.id.et_password, "bob12345");
        click(bind, R.id.btn_confirm);
        assertMainPage(nextStarted());
        assertEquals("10002", RefreshTokenUtils.getInstance().getUserId());

        // A second WeChat code for an already bound phone asks for confirmation. message waits
        // past the loading dialog returned by verifyPhone to reach this prompt.
        assertEquals(app.getString(R.string.confirm_bind_wechat_account), message(verifyPhone("wx-bob-2", "13800000002")));
        click(latestDialog(), R.id.btn_ok);
        bind = launchNext(AccountBindActivity.class);
        // After confirming, the bind screen gets the account name under VERIFY_ACCOUNT, not the
        // phone number.
        assertEquals("bob", bind.getIntent().getStringExtra(PhoneVerificationActivity.VERIFY_ACCOUNT));
        type(bind, R.id.et_password, "bob12345");
        click(bind, R.id.btn_confirm);
        assertMainPage(nextStarted());
        assertEquals("10002", RefreshTokenUtils.getInstance().getUserId());
    }

    @Test
    public void aNewPhoneRegistersWithAPasswordAndTheWeChatUser() throws Exception {
        verifyPhone("wx-new", "13900000005");
        AccountSecurityActivity security = launchNext(AccountSecurityActivity.class);
        // The security screen opens a dialog that must be agreed before its form is used. The
        // terms checkbox is then ticked directly rather than clicked.
        click(latestDialog(), R.id.agree);
        ((CheckBox) security.findViewById(R.id.checkbox)).setChecked(true);
        type(security, R.id.et_password, "wechat99");
        click(security, R.id.btn_confirm);
        Intent main = nextStarted();
        assertMainPage(main);
        // The WeChat code travels to the main page in the start intent, and the new account gets
        // user id 20001.
        assertEquals("wx-new", main.getStringExtra("weichat_code"));
        assertEquals("20001", RefreshTokenUtils.getInstance().getUserId());
    }

    @Test
    public void aWrongCodeOrAForbiddenPhoneIsRefused() throws Exception {
        logInByWeChat(0, "wx-dave");
        PhoneVerificationActivity verify = launchNext(PhoneVerificationActivity.class);
        type(verify, R.id.et_phone_num, "13800000004");
        // A code typed before any was requested is refused with a toast.
        type(verify, R.id.et_auth_code, "000000x");
        click(verify, R.id.btn_next);
        waitForToast(R.string.invalid_verify_code);
        click(verify, R.id.tv_get_code);
        // Polls because the send finishes later and no toast is awaited at this step.
        waitFor(() -> server.codeFor("13800000004") != null);
        type(verify, R.id.et_auth_code, server.codeFor("13800000004"));
        click(verify, R.id.btn_next);
        // With null, any BaseDialog is accepted; this phone is refused with
        // phone_logout_register_tips.
        assertEquals(app.getString(R.string.phone_logout_register_tips), message(null));
    }

    /** As the page's bindWeiXin bridge opens the bind screen. */
    private AccountBindActivity bindFromThePage(String account, String password, String weChatCode) {
        // Rebuilds the intent the page bridge sends: account_bind true, the account as both
        // phone_num and verify_account, and the WeChat code.
        Intent fromPage = new Intent(app, AccountBindActivity.class).putExtra("account_bind", true)
                .putExtra("phone_num", account).putExtra("verify_account", account).putExtra("weichat_code", weChatCode);
        AccountBindActivity bind = Robolectric.buildActivity(AccountBindActivity.class, fromPage).setup().get();
        type(bind, R.id.et_password, password);
        click(bind, R.id.btn_confirm);
        return bind;
    }

    @Test
    public void bindingFromThePageAsksBeforeReplacingABoundWeChatUser() {
        AccountBindActivity first = bindFromThePage("carol", "carol1234", "wx-carol");
        // With no conflict, the bind finishes the screen with RESULT_OK and a nick extra holding
        // the value the server returned.
        waitFor(first::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertEquals("V2VDaGF0IGNhcm9s", shadowOf(first).getResultIntent().getStringExtra("nick"));

        AccountBindActivity second = bindFromThePage("carol", "carol1234", "wx-carol-2");
        // A second code for the same account asks first. Only after btn_ok does the screen finish
        // with RESULT_OK.
        assertEquals(app.getString(R.string.confirm_bind_wechat_tips), message(latestDialog()));
        click(latestDialog(), R.id.btn_ok);
        waitFor(second::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
    }
}
