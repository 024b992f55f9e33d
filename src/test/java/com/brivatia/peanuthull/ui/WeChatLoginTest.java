package com.brivatia.peanuthull.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brivatia.peanuthull.AppTestSupport;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.dialog.BaseDialog;
import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static com.brivatia.peanuthull.AppTestSupport.launchNext;
import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.toastText;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static com.brivatia.peanuthull.ui.AccountLoginTest.assertMainPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat login through the opensdk, phone verification, account bind and registration. */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {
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

    /** WeChat itself, signed with the certificate the opensdk checks for. */
    private void installWeChat() throws Exception {
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /** Taps WeChat on the login screen; WeChat gets the auth request and answers through WXEntryActivity. */
    private void logInByWeChat(int errCode, String code) throws Exception {
        installWeChat();
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.iv_wechat).performClick();
        assertEquals("com.tencent.mm", nextStarted().getComponent().getPackageName());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        MMessageActV2.Args reply = new MMessageActV2.Args();
        reply.targetPkgName = app.getPackageName();
        reply.content = "weixin://sendresp";
        reply.bundle = new Bundle();
        resp.toBundle(reply.bundle);
        reply.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(app, reply);
        assertTrue(launchNext(WXEntryActivity.class).isFinishing());
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** A WeChat user with no phone yet: 202, then the phone is verified by SMS. */
    private Dialog verifyPhone(String weChatCode, String phone) throws Exception {
        logInByWeChat(0, weChatCode);
        PhoneVerificationActivity verify = launchNext(PhoneVerificationActivity.class);
        type(verify, R.id.et_phone_num, phone);
        verify.findViewById(R.id.tv_get_code).performClick();
        waitFor(() -> server.codeFor(phone) != null && app.getString(R.string.send_code_success).equals(toastText()));
        type(verify, R.id.et_auth_code, server.codeFor(phone));
        verify.findViewById(R.id.btn_next).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aBoundWeChatUserLogsIn() throws Exception {
        logInByWeChat(0, "wx-alice");
        assertMainPage(nextStarted());
        assertEquals("10001", RefreshTokenUtils.getInstance().getUserId());
        assertEquals("wx-alice", SPUtils.getString("weichat_code", "", app));
    }

    @Test
    public void noWeChatACancelADenialAndARefusedCodeShowTheirMessages() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.iv_wechat).performClick();
        assertEquals(app.getString(R.string.install_weixin), toastText());
        SPUtils.putBoolean("LOGOUT", true, app);
        SPUtils.putString("access_token", "a.b.c", app);
        logInByWeChat(-2, null);
        assertEquals(app.getString(R.string.user_cancel_weixin_login), toastText());
        assertEquals("", SPUtils.getString("access_token", "", app));
        logInByWeChat(-4, null);
        assertEquals(app.getString(R.string.user_denied_weixin_login), toastText());
        logInByWeChat(0, "");
        waitFor(() -> app.getString(R.string.wechat_verify_fail).equals(toastText()));
    }

    @Test
    public void aPhoneWithAnAccountIsBoundAfterAWrongPasswordAndLaterRebound() throws Exception {
        verifyPhone("wx-bob", "13800000002");
        AccountBindActivity bind = launchNext(AccountBindActivity.class);
        assertEquals("13800000002", ((TextView) bind.findViewById(R.id.et_account)).getText().toString());
        type(bind, R.id.et_password, "wrong-password");
        bind.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> app.getString(R.string.password_error).equals(toastText()));
        type(bind, R.id.et_password, "bob12345");
        bind.findViewById(R.id.btn_confirm).performClick();
        assertMainPage(nextStarted());
        assertEquals("10002", RefreshTokenUtils.getInstance().getUserId());

        Dialog loading = verifyPhone("wx-bob-2", "13800000002");
        waitFor(() -> ShadowDialog.getLatestDialog() != loading);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        bind = launchNext(AccountBindActivity.class);
        assertEquals("bob", bind.getIntent().getStringExtra(PhoneVerificationActivity.VERIFY_ACCOUNT));
        type(bind, R.id.et_password, "bob12345");
        bind.findViewById(R.id.btn_confirm).performClick();
        assertMainPage(nextStarted());
        assertEquals("10002", RefreshTokenUtils.getInstance().getUserId());
    }

    @Test
    public void aNewPhoneRegistersWithAPasswordAndTheWeChatUser() throws Exception {
        verifyPhone("wx-new", "13900000005");
        AccountSecurityActivity security = launchNext(AccountSecurityActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
        ((CheckBox) security.findViewById(R.id.checkbox)).setChecked(true);
        type(security, R.id.et_password, "wechat99");
        security.findViewById(R.id.btn_confirm).performClick();
        Intent main = nextStarted();
        assertMainPage(main);
        assertEquals("wx-new", main.getStringExtra("weichat_code"));
        assertEquals("20001", RefreshTokenUtils.getInstance().getUserId());
    }

    @Test
    public void aWrongCodeOrAForbiddenPhoneIsRefused() throws Exception {
        logInByWeChat(0, "wx-dave");
        PhoneVerificationActivity verify = launchNext(PhoneVerificationActivity.class);
        type(verify, R.id.et_phone_num, "13800000004");
        type(verify, R.id.et_auth_code, "000000x");
        verify.findViewById(R.id.btn_next).performClick();
        waitFor(() -> app.getString(R.string.invalid_verify_code).equals(toastText()));
        verify.findViewById(R.id.tv_get_code).performClick();
        waitFor(() -> server.codeFor("13800000004") != null);
        type(verify, R.id.et_auth_code, server.codeFor("13800000004"));
        verify.findViewById(R.id.btn_next).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BaseDialog);
        assertEquals(app.getString(R.string.phone_logout_register_tips), message(ShadowDialog.getLatestDialog()));
    }

    private AccountBindActivity bindFromThePage(String account, String password, String weChatCode) {
        Intent fromPage = new Intent(app, AccountBindActivity.class).putExtra("account_bind", true)
                .putExtra("phone_num", account).putExtra("verify_account", account).putExtra("weichat_code", weChatCode);
        AccountBindActivity bind = Robolectric.buildActivity(AccountBindActivity.class, fromPage).setup().get();
        type(bind, R.id.et_password, password);
        bind.findViewById(R.id.btn_confirm).performClick();
        return bind;
    }

    /** The page's bindWeiXin bridge opens the bind screen; another WeChat user bound already offers a forced bind. */
    @Test
    public void bindingFromThePageAsksBeforeReplacingABoundWeChatUser() {
        AccountBindActivity first = bindFromThePage("carol", "carol1234", "wx-carol");
        waitFor(() -> shadowOf(first).getResultCode() == Activity.RESULT_OK);
        assertEquals("WeChat carol", shadowOf(first).getResultIntent().getStringExtra("nick"));

        AccountBindActivity second = bindFromThePage("carol", "carol1234", "wx-carol-2");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BaseDialog);
        assertEquals(app.getString(R.string.confirm_bind_wechat_tips), message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        waitFor(() -> shadowOf(second).getResultCode() == Activity.RESULT_OK);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString();
    }
}
