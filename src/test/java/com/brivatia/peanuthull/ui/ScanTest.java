/*
 * Runs the QR scanner as it is reached from the main web page. One test server serves the whole
 * class, and before each test a logged-in account and a granted camera are set up. A test opens
 * MainWebActivity and starts a scan through the page's JavaScript bridge or through a push jump.
 * It then builds ScanActivity from the started intent and feeds it a decoded QR result.
 * assertPageGets returns the scanner's result to the page and checks the JavaScript call the page
 * loads, whose action name depends on the kind of text. The fields main and scanIntent are set
 * while opening and read by assertPageGets, so both must be set earlier in the same test.
 */
package com.brivatia.peanuthull.ui;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivatia.peanuthull.AppTestSupport;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.bean.PushParams;
import com.brivatia.peanuthull.dialog.BaseDialog;
import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.utils.BaseWebViewCallBack;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.utils.URL;
import com.brivatia.peanuthull.utils.WebPackageUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.yanzhenjie.permission.bridge.BridgeActivity;
import com.yanzhenjie.permission.bridge.BridgeService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static com.brivatia.peanuthull.AppTestSupport.idleFor;
import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanning a QR code from the main page: each kind of code, the login check and the camera permission. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private static PeanuthullServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainWebActivity main;
    private Intent scanIntent;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void loggedInWithCamera() {
        // These stored values and the granted camera make every test start as a logged-in user
        // with camera access; the not-logged-in test and the denied-camera test each undo one
        // part.
        SPUtils.putBoolean("app_first_start", false, app);
        SPUtils.putBoolean("REQUEST_POLICY_PERMISSION", true, app);
        SPUtils.putString(LoginActivity.SP_ACCOUNT, "alice", app);
        SPUtils.putString(LoginActivity.SP_PASSWORD, "alice1234", app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A registered camera lets the barcode view open one, and show waits until it has.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    @Test
    public void aBindCodeGoesBackToThePage() throws Exception {
        ScanActivity scan = scanFromPage();
        show(scan, "https://b.vendor.example/sn/PH2024ABCDEF01");
        // An SN link maps to the bind-device action, with the scanned text passed on unchanged.
        assertPageGets(scan, "bind-device", "https://b.vendor.example/sn/PH2024ABCDEF01");
    }

    @Test
    public void aClientLoginCodeFromThePushTargetGoesBackToThePage() throws Exception {
        PushParams push = new PushParams();
        push.setJumpPage("phmgr://qrcode");
        // The push path opens the scanner without the page's bridge call, so startPage runs first
        // to set main for the result.
        startPage();
        ((PeanuthullApplication) app).handlePage(push);
        ScanActivity scan = openScanner();
        show(scan, "https://login.service.example/login/client-login?key=k1");
        assertPageGets(scan, "client-login", "https://login.service.example/login/client-login?key=k1");
    }

    @Test
    public void anActivationCodeGoesBackToThePage() throws Exception {
        ScanActivity scan = scanFromPage();
        show(scan, "https://hsk-api-v2.example/b.vendor.example/active/PH2024ABCDEF01");
        assertPageGets(scan, "device-activation", "https://hsk-api-v2.example/b.vendor.example/active/PH2024ABCDEF01");
    }

    @Test
    public void aPcLoginCodeGoesBackToThePage() throws Exception {
        // The code is one the server issued for a scan login, so the scanner recognizes it as a
        // login code.
        String code = server.newScanLogin().get("qrcode").getAsString();
        ScanActivity scan = scanFromPage();
        show(scan, code);
        assertPageGets(scan, "client-login", code);
    }

    @Test
    public void anyOtherTextAsksWhetherToOpenIt() throws Exception {
        ScanActivity scan = scanFromPage();
        show(scan, "https://www.example.com/news");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirmation message ends with a newline followed by the scanned text.
        assertTrue(((TextView) dialog.findViewById(R.id.tv_message)).getText().toString().endsWith("\nhttps://www.example.com/news"));
        dialog.findViewById(R.id.btn_ok).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/news", browser.getDataString());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void aUserNotLoggedInIsToldToLogInFirst() throws Exception {
        SPUtils.remove(LoginActivity.SP_ACCOUNT, app);
        SPUtils.remove(LoginActivity.SP_PASSWORD, app);
        ScanActivity scan = scanFromPage();
        // With no stored account or password, a bare SN brings the login-limit dialog instead of a
        // result; the scanner stays open until the dialog is confirmed and then finishes with
        // result code 0, which is RESULT_CANCELED.
        show(scan, "PH2024ABCDEF01");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.login_limit), ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        assertFalse(scan.isFinishing());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(scan.isFinishing());
        assertEquals(0, shadowOf(scan).getResultCode());
    }

    @Test
    public void aDeniedCameraEndsTheScan() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // The permission library asks through its BridgeActivity and talks to BridgeService, so
        // the service binding is wired by hand: Robolectric does not bind services on its own.
        IBinder bridge = Robolectric.buildService(BridgeService.class).create().get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BridgeService.class), bridge);
        ScanActivity scan = scanFromPage();
        BridgeActivity ask = Robolectric.buildActivity(BridgeActivity.class, nextStarted()).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(ask).getLastRequestedPermission().requestedPermissions[0]);
        ask.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // After the denial the scanner shows a BaseDialog; the instanceof check skips any other
        // dialog still recorded as latest.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BaseDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.camera_failure), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(scan.isFinishing());
        // Once the dialog is confirmed the scanner finishes without ever opening a camera.
        assertNull(decoder(scan).getCameraInstance());
    }

    @Test
    public void aBindCodeIsAnSnOrAnSnLink() {
        // For a bare SN, ten characters pass while nine and twenty-one fail.
        assertTrue(UIUtils.checkFormat("ABCDE12345"));
        assertFalse(UIUtils.checkFormat("ABCDE1234"));
        assertFalse(UIUtils.checkFormat("ABCDE12345ABCDE123456"));
        // The SN is taken from the path even with a query after it, an activation link gives an
        // empty string, and regexFormat rebuilds the SN link from the prefix domain.
        assertEquals("PH2024ABCDEF01", UIUtils.getSnForUrl("https://b.vendor.example/sn/PH2024ABCDEF01?from=box"));
        assertEquals("", UIUtils.getSnForUrl("https://hsk-api-v2.example/b.vendor.example/active/PH2024ABCDEF01"));
        assertEquals("https://b.vendor.example/sn/PH2024ABCDEF01", UIUtils.regexFormat("PH2024ABCDEF01", URL.getPrefixDomain()));
    }

    private void startPage() {
        Intent intent = new Intent(app, MainWebActivity.class).putExtra(MainWebActivity.URL_INIT, WebPackageUtils.getSDFileUrl(app));
        main = Robolectric.buildActivity(MainWebActivity.class, intent).setup().get();
        // Gives the page time to finish setting up before the bridge is used.
        idleFor(100);
    }

    private ScanActivity scanFromPage() {
        startPage();
        WebView webView = main.findViewById(R.id.webview);
        ((BaseWebViewCallBack) shadowOf(webView).getJavascriptInterface("messageHandlers")).scanQrcode("{}");
        return openScanner();
    }

    private ScanActivity openScanner() {
        scanIntent = nextStarted();
        // Checks that the page really started the scanner before building it from the same intent.
        assertEquals(ScanActivity.class.getName(), scanIntent.getComponent().getClassName());
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup().get();
        // Gives the scanner time to start its camera.
        idleFor(300);
        return scan;
    }

    /** A QR image of the text, decoded by zxing and handed to the scanner as its decoder thread does. */
    private static void show(ScanActivity scan, String text) throws Exception {
        // The text is encoded into a 240 by 240 image and decoded again, so the result holds a
        // real zxing Result for that text.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                // BitMatrix.get takes x before y, while pixels are stored row by row; set modules
                // become opaque black and the rest white.
                pixels[y * 240 + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(240, 240, pixels)));
        // No camera frame lies behind this result, so its source data is null.
        BarcodeResult result = new BarcodeResult(new MultiFormatReader().decode(image), null);
        BarcodeView decoder = decoder(scan);
        // The message is only sent once the camera is open, so it reaches a view that is already
        // scanning.
        waitFor(() -> decoder.getCameraInstance() != null);
        // The private resultHandler is read by reflection and sent the decode-succeeded message,
        // and the view then passes the result to the scanner's callback.
        Handler resultHandler = ReflectionHelpers.getField(decoder, "resultHandler");
        Message.obtain(resultHandler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
        idleFor(100);
    }

    private static BarcodeView decoder(ScanActivity scan) {
        return ((DecoratedBarcodeView) scan.findViewById(R.id.barcode_scanner)).getBarcodeView();
    }

    private void assertPageGets(ScanActivity scan, String action, String text) {
        assertTrue(scan.isFinishing());
        // The scanner has to finish with SCAN_RESULT_CODE before its result is handed to the page.
        assertEquals(ScanActivity.SCAN_RESULT_CODE, shadowOf(scan).getResultCode());
        shadowOf(main).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        WebView webView = main.findViewById(R.id.webview);
        // Action and text are quoted without escaping, so the texts used here contain no single
        // quote.
        assertEquals("javascript:triggerClientEvent('jumpPage',['" + action + "','" + text + "'])", shadowOf(webView).getLastLoadedUrl());
    }
}
