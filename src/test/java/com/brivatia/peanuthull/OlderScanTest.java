/*
 * Drives the older scanner and the PC-login confirm screen against one shared local
 * PeanuthullServer. Each test starts signed in from stored preferences, with camera permission
 * granted. QR codes are not captured by a camera: show() draws each text as a QR image, decodes it
 * with zxing and posts the result to the preview's result handler. The scanner's behaviour depends
 * on the SCAN_BIND_DEVICE extra. When the scan comes from the page, bind and activation codes are
 * returned as the activity result. Otherwise a serial is stored for the login screen, and PC-login
 * codes start ScanLoginActivity in both modes.
 */
package com.brivatia.peanuthull;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.brivatia.peanuthull.bean.LoginParams;
import com.brivatia.peanuthull.bean.ScanResult;
import com.brivatia.peanuthull.camera.CameraPreview;
import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.URL;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static com.brivatia.peanuthull.AppTestSupport.idleFor;
import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.toastText;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older scanner (a bind code back to the page, a serial number to the login screen, PC-login and activation codes from the server) and the PC login it confirms. */
@RunWith(RobolectricTestRunner.class)
public class OlderScanTest {
    /**
     * Started once for the class. The PC logins it creates and the accounts that confirm them can
     * be queried across tests.
     */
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

    /**
     * The session is set up through stored preferences instead of a login request. One registered
     * camera lets the preview open a camera instance.
     */
    @Before
    public void signedInWithCamera() {
        SPUtils.putString("com.brivatia.login.username", "alice", app);
        SPUtils.putString("com.brivatia.login.password", "alice1234", app);
        SPUtils.putString("auth_token", "a/s", app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    @Test
    public void aBindCodeGoesBackToThePageAndASerialToTheLoginScreen() throws Exception {
        // open(true) marks the scan as coming from the page, so a bind code is returned as the
        // activity result instead of starting another screen.
        ScanActivity scan = open(true);
        show(scan, "PH2024ABCDEF01");
        assertTrue(scan.isFinishing());
        assertEquals(ScanActivity.SCAN_SN_RESULT, shadowOf(scan).getResultCode());
        // The result extra carries a longer string built around the scanned serial, not the serial
        // on its own.
        assertEquals("https://b.vendor.example/sn/PH2024ABCDEF01", shadowOf(scan).getResultIntent().getStringExtra(ScanActivity.SCAN_RESULT));

        // Outside the page, scanning that longer string stores only the serial under SN_TOKEN for
        // the login screen.
        scan = open(false);
        show(scan, "https://b.vendor.example/sn/PH2024ABCDEF01");
        assertTrue(scan.isFinishing());
        assertEquals("PH2024ABCDEF01", SPUtils.getString(ScanLoginActivity.SN_TOKEN, "", app));
    }

    @Test
    public void aPcLoginIsConfirmedForTheSignedInAccount() {
        // Registers a pending PC login on the server and returns its QR fields: the key, the
        // redirect, the origin and the full qrcode text.
        JsonObject qr = server.newScanLogin();
        LoginParams params = new LoginParams();
        params.setRedirectUrl(qr.get("redirect").getAsString());
        params.setKey(qr.get("key").getAsString());
        params.setFrom(qr.get("from").getAsString());
        ScanLoginActivity login = Robolectric.buildActivity(ScanLoginActivity.class,
                new Intent(app, ScanLoginActivity.class).putExtra(ScanActivity.SCAN_LOGIN_DATA, params)).setup().get();

        // The test relies on the confirm screen reading the stored password on each click, so
        // changing it between clicks tests both the rejected and the accepted answer.
        SPUtils.putString("com.brivatia.login.password", "wrong", app);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> app.getString(R.string.password_error).equals(toastText()));
        SPUtils.putString("com.brivatia.login.password", "alice1234", app);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> app.getString(R.string.login_success).equals(toastText()));
        assertTrue(login.isFinishing());
        // The server records which account confirmed the key.
        assertEquals("alice", server.scanLoginAccount(params.getKey()));
    }

    @Test
    public void aPcLoginCodeOpensTheConfirmAndAnActivationCodeGoesBackToThePage() throws Exception {
        JsonObject qr = server.newScanLogin();
        // Even in page mode, a PC-login code starts the confirm screen, with the key in the
        // SCAN_LOGIN_DATA extra.
        show(open(true), qr.get("qrcode").getAsString());
        Intent confirm = nextStarted();
        assertEquals(ScanLoginActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(qr.get("key").getAsString(), ((LoginParams) confirm.getSerializableExtra(ScanActivity.SCAN_LOGIN_DATA)).getKey());

        ScanActivity scan = open(true);
        // ACTIVE_DOMAIN followed by a serial is an activation code. Its answer arrives from a
        // request, hence the wait for the scanner to finish.
        show(scan, URL.ACTIVE_DOMAIN + "PH2000000001");
        waitFor(scan::isFinishing);
        assertEquals(ScanActivity.SCAN_LOGIN_RESULT, shadowOf(scan).getResultCode());
        ScanResult activation = shadowOf(scan).getResultIntent().getParcelableExtra(ScanActivity.SCAN_RESULT);
        // The returned ScanResult carries the code's type and uses the serial as its key.
        assertEquals("device-activation", activation.getQrcodeType());
        assertEquals("PH2000000001", activation.getKey());
    }

    @Test
    public void aPcLoginCodeScannedOutsideThePageOpensTheConfirmToo() throws Exception {
        JsonObject qr = server.newScanLogin();
        show(open(false), qr.get("qrcode").getAsString());
        assertEquals(ScanLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** A scanner closed while its request is pending shows nothing, though a new scanner was opened since. */
    @Test
    public void aClosedScannerIgnoresItsLateAnswer() throws Exception {
        // The whole sequence runs while this thread holds the server object's lock, so any server
        // code that synchronizes on it waits until the new scanner is open.
        synchronized (server) {
            ActivityController<ScanActivity> closed = Robolectric.buildActivity(ScanActivity.class,
                    new Intent(app, ScanActivity.class).putExtra(ScanActivity.SCAN_BIND_DEVICE, true)).setup();
            idleFor(300);
            // The request for this scan is sent before the screen is destroyed, so its answer can
            // only arrive late.
            show(closed.get(), URL.ACTIVE_DOMAIN + "PH0000000000");
            closed.pause().stop().destroy();
            open(true);
        }
        // waitFor is used here as a plain one-second wait, giving the late answer time to arrive
        // before the check that no dialog appeared.
        long end = System.currentTimeMillis() + 1_000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void aPcLoginConfirmThatCannotConnectReportsTheNetworkError() {
        // confirm presses login at once. The target URL is one the test expects to refuse the
        // connection.
        ScanLoginActivity login = confirm("http://127.0.0.1:9/scan/confirm", "k");
        waitFor(() -> app.getString(R.string.network_error).equals(toastText()));
        // After the error the confirm content stays shown, so the user can try again.
        assertEquals(View.VISIBLE, login.findViewById(R.id.content_view).getVisibility());
    }

    /** Signed in by token only, both tokens stale: the login prompt ends the confirm's 30 s timeout. */
    @Test
    public void theLoginPromptAfterAStaleTokenEndsTheTimeout() {
        // logIn returns the access token. Removing the stored password leaves the tokens as the
        // only way to sign in again.
        String token = AppTestSupport.logIn("alice", "alice1234");
        SPUtils.remove("com.brivatia.login.password", app);
        // Everything up to the token's last dot is kept and the rest is replaced, so the token
        // keeps its form but is expected to be refused.
        RefreshTokenUtils.getInstance().setAccessToken(token.substring(0, token.lastIndexOf('.') + 1) + "stale");
        RefreshTokenUtils.getInstance().setRefreshToken("rstale");
        JsonObject qr = server.newScanLogin();
        confirm(qr.get("redirect").getAsString(), qr.get("key").getAsString());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Idles past the 30 s timeout. A time_out toast at this point would mean the login prompt
        // did not cancel the timer.
        idleFor(31_000);
        assertNotEquals(app.getString(R.string.time_out), toastText());
    }

    /** The PC-login screen for a manager login at the confirm URL, with its login button pressed. */
    private ScanLoginActivity confirm(String redirect, String key) {
        LoginParams params = new LoginParams();
        params.setRedirectUrl(redirect);
        params.setKey(key);
        params.setFrom("phmgr");
        ScanLoginActivity login = Robolectric.buildActivity(ScanLoginActivity.class,
                new Intent(app, ScanLoginActivity.class).putExtra(ScanActivity.SCAN_LOGIN_DATA, params)).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    private ScanActivity open(boolean fromPage) {
        Intent intent = new Intent(app, ScanActivity.class).putExtra(ScanActivity.SCAN_BIND_DEVICE, fromPage);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        // Gives the preview time to start opening the camera before a scan is delivered.
        idleFor(300);
        return scan;
    }

    /** A QR image of the text, decoded by zxing and handed to the preview as its decoder thread does. */
    private static void show(ScanActivity scan, String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        for (int i = 0; i < pixels.length; i++) {
            // Pixel index i maps to column i % 240 and row i / 240. For example, index 481 is
            // column 1 of row 2. Set modules become opaque black and the rest opaque white.
            pixels[i] = matrix.get(i % 240, i / 240) ? 0xff000000 : 0xffffffff;
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(240, 240, pixels)));
        // Decoding the drawn image yields the zxing Result that the real decoder would produce,
        // wrapped as a BarcodeResult with no source image.
        BarcodeResult result = new BarcodeResult(new MultiFormatReader().decode(image), null);
        CameraPreview preview = scan.findViewById(R.id.capture_preview);
        // The result is only delivered once the preview holds a camera instance.
        waitFor(() -> preview.getCameraInstance() != null);
        // resultHandler is private, so it is read by reflection. Posting zxing_decode_succeeded to
        // it with the result follows the same path as a decode on the decoder thread.
        Handler resultHandler = ReflectionHelpers.getField(preview, "resultHandler");
        Message.obtain(resultHandler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
        idleFor(100);
    }
}
