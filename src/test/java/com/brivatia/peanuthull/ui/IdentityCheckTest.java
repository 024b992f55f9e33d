package com.brivatia.peanuthull.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.utils.BaseWebViewCallBack;
import com.elvetia.certification.FOSActionAct;
import com.elvetia.certification.FOSCheckResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.Consumer;

import static com.brivatia.peanuthull.AppTestSupport.idleFor;
import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main page's identity jobs: ID-card and business-licence OCR, whose licence is refused, and
 * the liveness check, whose native detector refuses its licence; what the page then receives.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainWebActivity main;
    private WebView webView;

    private BaseWebViewCallBack startMainPage() {
        main = Robolectric.buildActivity(MainWebActivity.class).setup().get();
        webView = main.findViewById(R.id.webview);
        return (BaseWebViewCallBack) shadowOf(webView).getJavascriptInterface("messageHandlers");
    }

    private String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** The OCR licence is refused, so the camera never opens; a photo would fail recognition. */
    private void ocrJob(Consumer<BaseWebViewCallBack> ask, int requestCode, String contentType, int error) {
        ask.accept(startMainPage());
        idleFor(100);
        assertNull(shadowOf(app).getNextStartedActivity());
        main.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("contentType", contentType));
        idleFor(100);
        assertEquals(main.getString(error) + "no access token", toastText());
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void idCardSidesNeverOpenTheCameraWithoutTheOcrLicence() {
        ocrJob(bridge -> bridge.fileidcardfront(""), 1, "IDCardFront", R.string.identify_Id_card_ocr_error);
        ocrJob(bridge -> bridge.fileidcardback(""), 1, "IDCardBack", R.string.identify_Id_card_ocr_error);
    }

    @Test
    public void businessLicenceNeverOpensTheCameraWithoutTheOcrLicence() {
        ocrJob(bridge -> bridge.fileorg(""), 3, null, R.string.identify_business_license_orc_error);
    }

    private Intent askLiveness() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        startMainPage().livingverify("");
        return nextStarted();
    }

    @Test
    public void livenessStopsAtTheRefusedLicenceAndTheCancelReachesThePageAsMinusOne() {
        Intent started = askLiveness();
        FOSActionAct act = Robolectric.buildActivity(FOSActionAct.class, started).setup().get();
        TextView tips = act.findViewById(R.id.act_action_tv_tips);
        waitFor(() -> tips.getText().toString().contains("licence refused"));
        assertFalse(act.isFinishing());
        act.findViewById(R.id.act_action_btn_cancel).performClick();
        waitFor(act::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
        shadowOf(main).receiveResult(started, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
        assertEquals("javascript:triggerClientEvent('getlivingverify',[{file:'',code:'-1'}])", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void theActionCountdownStartsFromTheTimeoutTheMainPageSends() throws Exception {
        FOSActionAct act = Robolectric.buildActivity(FOSActionAct.class, askLiveness()).setup().get();
        TextView tips = act.findViewById(R.id.act_action_tv_tips);
        waitFor(() -> tips.getText().toString().contains("licence refused"));
        Field actionTime = FOSActionAct.class.getDeclaredField("actionTime");
        actionTime.setAccessible(true);
        assertEquals(15, actionTime.getInt(act));
    }

    @Test
    public void aFailedCheckSendsItsCodeAndAResultWithoutOneSendsMinusOne() {
        Intent started = askLiveness();
        shadowOf(main).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("action_result", new FOSCheckResult(1018, "检测失败")));
        assertEquals("javascript:triggerClientEvent('getlivingverify',[{file:'',code:'1018'}])", shadowOf(webView).getLastLoadedUrl());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent());
        assertEquals("javascript:triggerClientEvent('getlivingverify',[{file:'',code:'-1'}])", shadowOf(webView).getLastLoadedUrl());
    }
}
