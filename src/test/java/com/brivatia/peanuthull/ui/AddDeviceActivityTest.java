/*
 * Drives the add-device screen against a local PeanuthullServer started once per class: after
 * signing in, discovery lists the two sticks on the LAN with their binding status, and a tap
 * either asks for confirmation, goes straight to network setup, or asks for the stick's password.
 * listed waits until the scan reports two sticks, row reads a row's serial and status, and
 * setNetworkFor checks that the next screen is SetNetworkActivity and returns the serial of the
 * stick it was given. Each test signs in before opening the screen.
 */
package com.brivatia.peanuthull.ui;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivatia.peanuthull.AppTestSupport;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.stick.Stick;
import com.brivatia.peanuthull.utils.BaseWebViewCallBack;
import com.brivatia.peanuthull.utils.SPUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import static com.brivatia.peanuthull.AppTestSupport.launchNext;
import static com.brivatia.peanuthull.AppTestSupport.logIn;
import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.toastText;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Adding a device: the sticks the LAN reports, with their server status, and the tap rules. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {
    /**
     * Shared by every test of the class and stopped only after the last one.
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

    @Test
    public void theMainPageAndThePushTargetOpenTheListOfTheSticksOnTheLan() {
        logIn("alice", "alice1234");
        MainWebActivity main = Robolectric.buildActivity(MainWebActivity.class).setup().get();
        WebView webView = main.findViewById(R.id.webview);
        ((BaseWebViewCallBack) shadowOf(webView).getJavascriptInterface("messageHandlers")).addDeviceModule("{}");
        ListView list = listed(launchNext(AddDeviceActivity.class));
        // The first stick is not activated; the second is already bound.
        assertEquals("PH2000000001 " + app.getString(R.string.no_init), row(list, 0));
        assertEquals("PHB200000002 " + app.getString(R.string.have_bind), row(list, 1));

        // The saved credentials let the push-opened main page sign in by itself.
        SPUtils.putString("com.brivatia.login.username", "alice", app);
        SPUtils.putString("com.brivatia.login.password", "alice1234", app);
        Intent push = new Intent(app, MainWebActivity.class).putExtra("JUMP_PAGE", "phmgr://discovery");
        webView = Robolectric.buildActivity(MainWebActivity.class, push).setup().get().findViewById(R.id.webview);
        ((BaseWebViewCallBack) shadowOf(webView).getJavascriptInterface("messageHandlers")).pageLoaded("{}");
        launchNext(AddDeviceActivity.class);
    }

    @Test
    public void tapsConfirmBindOrAskThePasswordBeforeNetworkSetup() {
        logIn("alice", "alice1234");
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        ListView list = listed(add);
        // Not activated and managed by nobody: confirm, then it is bound with the default password.
        shadowOf(list).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals("PH2000000001", setNetworkFor(nextStarted()));

        // Now managed by this account: straight to network setup.
        add.findViewById(R.id.iv_device_refresh).performClick();
        listed(add);
        Dialog confirm = ShadowDialog.getLatestDialog();
        shadowOf(list).performItemClick(0);
        assertEquals("PH2000000001", setNetworkFor(nextStarted()));
        // The same dialog as before is still the latest, so this tap showed no new one.
        assertSame(confirm, ShadowDialog.getLatestDialog());

        // Activated and managed by another account: change of binding with the device password.
        shadowOf(list).performItemClick(1);
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.et_dialog_password)).setText("wrong");
        password.findViewById(R.id.btn_input_pwd_confirm).performClick();
        // A wrong password shows the password_error toast and does not go on.
        waitFor(() -> app.getString(R.string.password_error).equals(toastText()));
        // Tapping again shows the same dialog, which is why the field is set on the kept
        // reference.
        shadowOf(list).performItemClick(1);
        ((EditText) password.findViewById(R.id.et_dialog_password)).setText("stick5678");
        password.findViewById(R.id.btn_input_pwd_confirm).performClick();
        assertEquals("PHB200000002", setNetworkFor(nextStarted()));
    }

    /**
     * With both sticks needing a password, canceling one dialog and tapping the other stick binds
     * the stick tapped last.
     */
    @Test
    public void theNoBindDialogBindsTheStickTappedLast() {
        logIn("alice", "alice1234");
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        ListView list = listed(add);
        // Both sticks activated and managed by nobody: each tap asks for that stick's password.
        for (int i = 0; i < 2; i++) {
            ((Stick) list.getAdapter().getItem(i)).setInit(true);
            ((Stick) list.getAdapter().getItem(i)).setMgr(false);
        }
        // The row of PHB200000002 is found by serial, and the tap goes first to the other stick.
        int phb = "PHB200000002".equals(((Stick) list.getAdapter().getItem(0)).getSn()) ? 0 : 1;
        shadowOf(list).performItemClick(1 - phb);
        Dialog password = ShadowDialog.getLatestDialog();
        password.findViewById(R.id.btn_input_pwd_cancel).performClick();
        shadowOf(list).performItemClick(phb);
        ((EditText) password.findViewById(R.id.et_dialog_password)).setText("stick5678");
        password.findViewById(R.id.btn_input_pwd_confirm).performClick();
        assertEquals("PHB200000002", setNetworkFor(nextStarted()));
    }

    /** The device list once discovery and the status request are done. */
    private ListView listed(AddDeviceActivity add) {
        TextView scan = add.findViewById(R.id.tv_scan);
        // scan_complete filled with "2" shows once discovery and the status request have found
        // both sticks.
        waitFor(() -> app.getString(R.string.scan_complete, "2").equals(scan.getText().toString()));
        return add.findViewById(R.id.lv_device);
    }

    private static String row(ListView list, int position) {
        // A null convertView makes the adapter inflate a new row, so the text is read without
        // laying out the list.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.tv_item_sn)).getText() + " "
                + ((TextView) view.findViewById(R.id.tv_bind_status)).getText();
    }

    private static String setNetworkFor(Intent intent) {
        assertEquals(SetNetworkActivity.class.getName(), intent.getComponent().getClassName());
        return ((Stick) intent.getSerializableExtra(AddDeviceActivity.STICK_INFO)).getSn();
    }
}
