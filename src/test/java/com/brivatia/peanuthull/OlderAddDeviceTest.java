/*
 * Exercises the older add-device screens against one shared local PeanuthullServer: the device
 * list with each stick's server status, rebinding a stick owned by another account, wired and
 * Wi-Fi network setup, and activation for an account member. StickManager is a singleton whose
 * sticks keep their state for the whole run, so the Wi-Fi tests first reset the Wi-Fi stick
 * through wifiTab. The helper stick() rediscovers the sticks and returns one by serial. listed()
 * waits until the list screen is filled, and row() renders one list row as "serial status" text
 * for comparison.
 */
package com.brivatia.peanuthull;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brivatia.peanuthull.bean.WiFiInfo;
import com.brivatia.peanuthull.jni.StickManager;
import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.stick.Stick;
import com.brivatia.peanuthull.utils.SPUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static com.brivatia.peanuthull.AppTestSupport.idleFor;
import static com.brivatia.peanuthull.AppTestSupport.launchNext;
import static com.brivatia.peanuthull.AppTestSupport.logIn;
import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.toastText;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older add-device screens: the sticks on the LAN with their server status, binding, network setup, activation. */
@RunWith(RobolectricTestRunner.class)
public class OlderAddDeviceTest {
    /**
     * Shared by all tests in the class, so bindings and activations made by one test are still in
     * place for later ones.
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
    public void aNewUserAddsTheStickTheLanReports() {
        // signed in on the older login screen, whose session the older screens' calls carry
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText("alice");
        ((EditText) login.findViewById(R.id.et_password)).setText("alice1234");
        // Checking the next started intent confirms that the login succeeded before the add-device
        // screen uses the session.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainWebActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Kept as a controller, not just an activity, so that the screen can be paused and resumed
        // later to trigger a rescan.
        ActivityController<AddDeviceActivity> controller = Robolectric.buildActivity(AddDeviceActivity.class).setup();
        ListView list = listed(controller.get());
        // Each row reads as serial, space, status text. Row 0 is the unactivated stick, with the
        // no_init text, and row 1 is already bound, with the have_bind text.
        assertEquals("PH2000000001 " + app.getString(R.string.no_init), row(list, 0));
        assertEquals("PHB200000002 " + app.getString(R.string.have_bind), row(list, 1));

        // Not activated: network setup (wired, DHCP), then activation for one of the account's members.
        shadowOf(list).performItemClick(0);
        // launchNext builds the activity from the intent that the item click started.
        SetNetworkActivity set = launchNext(SetNetworkActivity.class);
        set.findViewById(R.id.btn_set_net_ok).performClick();
        // The success toast is only checked after 2.1 s of main-looper time has passed, so a
        // shorter idle would read no toast or an older one.
        idleFor(2_100);
        assertEquals(app.getString(R.string.set_net_work_success), toastText());
        DeviceActivationActivity activation = launchNext(DeviceActivationActivity.class);
        RecyclerView accounts = activation.findViewById(R.id.lv_account_list);
        // The member list loads asynchronously. Three entries are expected for this account, with
        // alice first.
        waitFor(() -> accounts.getAdapter().getItemCount() == 3);
        // A RecyclerView creates no child rows until it is measured and laid out, so getChildAt(0)
        // would return null without these two calls. The 1000 by 2000 box leaves room for the
        // rows.
        accounts.measure(0, 0);
        accounts.layout(0, 0, 1000, 2000);
        assertEquals("alice", ((TextView) accounts.getChildAt(0).findViewById(R.id.tv_item_account)).getText().toString());
        // Tapping the row's content view picks that member and sends the activation request that
        // leads to the coupon dialog.
        accounts.getChildAt(0).findViewById(R.id.content_view).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.getcoupon), shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertTrue(activation.isFinishing());

        // Back on the list, which is scanned again: the stick is now this account's.
        controller.pause().resume();
        // The rescan that follows the resume reports asynchronously, so the row is polled until it
        // shows have_bind.
        waitFor(() -> row(list, 0).equals("PH2000000001 " + app.getString(R.string.have_bind)));
    }

    @Test
    public void aStickOfAnotherAccountIsReboundWithItsPassword() {
        // Row 1 is the stick bound to another account, so tapping it opens a dialog that asks for
        // that account's password.
        logIn("alice", "alice1234");
        ListView list = listed(Robolectric.buildActivity(AddDeviceActivity.class).setup().get());
        shadowOf(list).performItemClick(1);
        // Both attempts type into and click this same dialog object, including the attempt after
        // the second tap on row 1.
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.et_dialog_password)).setText("wrong");
        password.findViewById(R.id.btn_input_pwd_confirm).performClick();
        // The bind_fail toast shows the wrong password was rejected before the right one is tried.
        waitFor(() -> app.getString(R.string.bind_fail).equals(toastText()));
        shadowOf(list).performItemClick(1);
        ((EditText) password.findViewById(R.id.et_dialog_password)).setText("stick5678");
        password.findViewById(R.id.btn_input_pwd_confirm).performClick();
        // A successful rebind starts the network screen and passes the rebound stick in the
        // STICK_INFO extra.
        Intent setNetwork = nextStarted();
        assertEquals(SetNetworkActivity.class.getName(), setNetwork.getComponent().getClassName());
        assertEquals("PHB200000002", ((Stick) setNetwork.getSerializableExtra(AddDeviceActivity.STICK_INFO)).getSn());
    }

    @Test
    public void wifiIsJoinedFromTheListWithAPasswordOrByItsName() {
        // wifiTab takes the stick off Wi-Fi first, so the network list starts from a known state.
        SetNetworkActivity set = wifiTab();
        ListView networks = set.findViewById(R.id.lv_wifi_list);
        // Item 0 is the secured network, so tapping it opens the password screen and passes the
        // network in the wifo_info extra.
        shadowOf(networks).performItemClick(0);
        InputPasswordActivity input = launchNext(InputPasswordActivity.class);
        assertEquals("peanut-home", ((WiFiInfo) input.getIntent().getParcelableExtra("wifo_info")).getSsid());
        ((EditText) input.findViewById(R.id.et_wifi_password)).setText("wifi1234");
        input.findViewById(R.id.btn_input_pwd_ok).performClick();
        idleFor(100);
        assertEquals(app.getString(R.string.connected_success), toastText());
        // A successful join finishes both the password screen and the network screen underneath
        // it.
        assertTrue(input.isFinishing() && set.isFinishing());

        // Typed by hand: the open network joins and goes back as the result; a wrong password fails
        // (and leaves the stick off Wi-Fi again).
        AddWifiActivity add = addWifi("peanut-open", null);
        // The result code and the wifo_info extra return the joined network to whatever started
        // AddWifiActivity.
        assertEquals(SetNetworkActivity.RESULT_CODE, shadowOf(add).getResultCode());
        assertEquals("peanut-open", ((WiFiInfo) shadowOf(add).getResultIntent().getParcelableExtra("wifo_info")).getSsid());
        add = addWifi("peanut-home", "wifi0000");
        assertEquals(app.getString(R.string.connected_fail), toastText());
        // A failed join leaves the screen open for another attempt.
        assertFalse(add.isFinishing());
    }

    /** Back from the password screen, an open network from the list joins and is reported. */
    @Test
    public void anOpenNetworkJoinsAfterThePasswordScreenWasLeft() {
        SetNetworkActivity set = wifiTab();
        ListView networks = set.findViewById(R.id.lv_wifi_list);
        shadowOf(networks).performItemClick(0);
        // Built from the started intent directly, rather than through launchNext, so that the
        // controller is available for the teardown below.
        ActivityController<InputPasswordActivity> input = Robolectric.buildActivity(InputPasswordActivity.class, nextStarted()).setup();
        input.get().onBackPressed();
        input.pause().stop().destroy();
        // Item 1 must be the open network, because the tap below expects a join with no password
        // screen in between.
        assertEquals("peanut-open", ((WiFiInfo) networks.getAdapter().getItem(1)).getSsid());
        shadowOf(networks).performItemClick(1);
        idleFor(100);
        assertEquals(app.getString(R.string.connected_success), toastText());
    }

    @Test
    public void theNetworkScreenHasOneTabRowWhoseWifiTabSwitchesToWifi() {
        SetNetworkActivity set = Robolectric.buildActivity(SetNetworkActivity.class,
                new Intent(app, SetNetworkActivity.class).putExtra("stick_info", stick("PHB200000002", true))).setup().get();
        ArrayList<View> wifiTabs = new ArrayList<>();
        // Collects every view under tabView whose text equals the wifi_net string. Exactly one
        // match means the tab row appears only once.
        set.findViewById(R.id.tabView).findViewsWithText(wifiTabs, app.getString(R.string.wifi_net), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, wifiTabs.size());
        wifiTabs.get(0).performClick();
        // Page index 1 of the ViewPager is the Wi-Fi page.
        assertEquals(1, ((ViewPager) set.findViewById(R.id.vp_network)).getCurrentItem());
    }

    /**
     * The stand-in keeps the sticks' state for the whole run: takes the Wi-Fi stick off Wi-Fi (a
     * failed join), then opens its network screen on the Wi-Fi tab with the list loaded.
     */
    private SetNetworkActivity wifiTab() {
        // Clearing the listener keeps the failing setWifi call below from being reported to a
        // listener left by an earlier screen.
        StickManager.getInstance().setOnSetWifiListener(null);
        StickManager.getInstance().setWifi("1", "", "", 0, "");
        // A short idle lets the result of that call be handled before the network screen opens.
        idleFor(10);
        SetNetworkActivity set = Robolectric.buildActivity(SetNetworkActivity.class,
                new Intent(app, SetNetworkActivity.class).putExtra("stick_info", stick("PHB200000002", true))).setup().get();
        ((ViewGroup) ((ViewGroup) set.findViewById(R.id.tabView)).getChildAt(0)).getChildAt(1).performClick();
        idleFor(100);
        ListView networks = set.findViewById(R.id.lv_wifi_list);
        waitFor(() -> networks.getAdapter() != null);
        return set;
    }

    private AddWifiActivity addWifi(String ssid, String password) {
        AddWifiActivity add = Robolectric.buildActivity(AddWifiActivity.class,
                new Intent(app, AddWifiActivity.class).putExtra(AddDeviceActivity.STICK_INFO, stick("PHB200000002", true))).setup().get();
        ((EditText) add.findViewById(R.id.et_add_wifi)).setText(ssid);
        // A null password means an open network: the password checkbox is not ticked and the
        // password field is left empty.
        if (password != null) {
            add.findViewById(R.id.checkPwd).performClick();
            ((EditText) add.findViewById(R.id.et_pwd_wifi)).setText(password);
        }
        add.findViewById(R.id.btn_add_wifi_ok).performClick();
        idleFor(100);
        return add;
    }

    /** The stick as discovery reports it, with the activation state the server gave. */
    private static Stick stick(String sn, boolean init) {
        // Discovery is run again with the filter as written. The matching Stick then has its init
        // flag overwritten with the caller's value, whatever the server last reported.
        StickManager.getInstance().discoverKvm("ph|phb");
        for (Stick stick : StickManager.getInstance().getAllStick()) {
            if (stick.getSn().equals(sn)) {
                stick.setInit(init);
                return stick;
            }
        }
        // An unknown serial fails the test, with the serial as the failure message.
        throw new AssertionError(sn);
    }

    /** The device list once discovery and the status request are done. */
    private static ListView listed(AddDeviceActivity add) {
        View root = add.findViewById(R.id.ll_add_device_root);
        // The root only becomes visible once the list is ready. Waiting on it keeps the test from
        // reading an empty or half-filled list.
        waitFor(() -> root.getVisibility() == View.VISIBLE);
        return add.findViewById(R.id.lv_device);
    }

    private static String row(ListView list, int position) {
        // Calling getView with a null convertView inflates a new row from the adapter's current
        // data, so the text is correct even if the ListView has not laid out.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.tv_item_sn)).getText() + " "
                + ((TextView) view.findViewById(R.id.tv_bind_status)).getText();
    }
}
