/*
 * Tests network setup for sticks that StickManager discovers, each test opening SetNetworkActivity
 * for one stick found by its SN. On the static-IP path, values go into the compound IP views
 * through type, confirmStatic submits them, and idleFor gives the screen time to poll the stick.
 * On the Wi-Fi path, wifiList opens the list, and networks are looked up by name because the one
 * in use may be listed first. Protected networks are joined through InputPasswordActivity. The
 * stick's Wi-Fi state carries over between tests, so each Wi-Fi test leaves it joined to
 * peanut-home with its password, the state the others start from.
 */
package com.brivatia.peanuthull.ui;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.jni.StickManager;
import com.brivatia.peanuthull.stick.Stick;
import com.brivatia.peanuthull.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.brivatia.peanuthull.AppTestSupport.idleFor;
import static com.brivatia.peanuthull.AppTestSupport.launchNext;
import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Network setup of a stick found on the LAN: wired DHCP or static IP, and Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class SetNetworkActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aStaticIpIsSetThenPolledUntilTheStickIsUpAndActivationFollows() {
        // A stick with init false shows no tab view, so only the wired options are reachable; the
        // Wi-Fi tests open with init true and see it.
        SetNetworkActivity set = open("PH2000000001", false);
        assertEquals(View.GONE, set.findViewById(R.id.tabView).getVisibility());
        set.findViewById(R.id.rl_static_ip).performClick();
        View ok = confirmStatic(set, "127.0.0.2", "255.0.0.0", "127.0.0.1", "127.0.0.1");
        idleFor(100);
        // The confirm button stays disabled while the screen polls; about two seconds later the
        // success toast has appeared.
        assertFalse(ok.isEnabled());
        idleFor(2000);
        assertEquals(app.getString(R.string.set_net_work_success), toastText());
        assertTrue(SPUtils.getBoolean("init_success", false, app));
        // Success stores init_success, hands the same SN to activation and finishes this screen.
        assertEquals("PH2000000001", launchNext(DeviceActivationActivity.class).getIntent().getStringExtra("sn_code"));
        assertTrue(set.isFinishing());
    }

    @Test
    public void emptyFieldsAreRefusedWrongAddressesFailAndAStickNeverUpTimesOut() {
        SetNetworkActivity set = open("PH2000000001", false);
        set.findViewById(R.id.rl_static_ip).performClick();
        confirmStatic(set, "", "255.0.0.0", "127.0.0.1", "127.0.0.1");
        // An empty IP is refused with a hint before anything is sent.
        assertEquals(app.getString(R.string.input_ip_hint), toastText());

        // 300 is above 255, so setting this address fails, and the button is enabled again.
        View ok = confirmStatic(set, "127.0.0.300", "255.0.0.0", "127.0.0.1", "127.0.0.1");
        idleFor(100);
        assertEquals(app.getString(R.string.ip_set_fail), toastText());
        assertTrue(ok.isEnabled());

        // The gateway is outside the stick's subnet: it never comes up.
        confirmStatic(set, "127.0.0.2", "255.255.255.0", "127.0.1.1", "127.0.0.1");
        // Polling still runs at 29 seconds, with the button disabled; by 31 seconds it has given
        // up, shown the failure toast and re-enabled the button, so its limit falls between the
        // two.
        idleFor(29_000);
        assertFalse(ok.isEnabled());
        idleFor(2_000);
        assertEquals(app.getString(R.string.set_net_work_fail), toastText());
        assertTrue(ok.isEnabled());

        // DHCP sends what the fields show, unchecked.
        set.findViewById(R.id.rl_auto_dhcp).performClick();
        // The fields still hold the mismatched values from the step above, yet the setting
        // succeeds within 2.1 seconds.
        ok.performClick();
        idleFor(2_100);
        assertEquals(app.getString(R.string.set_net_work_success), toastText());
    }

    @Test
    public void wifiNetworksAreListedAndJoinedOpenOrWithAPassword() {
        SetNetworkActivity set = open("PHB200000002", true);
        assertEquals(View.VISIBLE, set.findViewById(R.id.tabView).getVisibility());
        set.findViewById(R.id.ll_wifi_net).performClick();
        idleFor(100);
        ListView list = set.findViewById(R.id.lv_wifi_list);
        assertEquals("peanut-home", name(list, 0));
        // Views are taken straight from the adapter, so rows can be read whether or not they are
        // laid out; only the first network shows the password icon.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.iv_item_wifi_pwd).getVisibility());
        assertEquals("peanut-open", name(list, 1));

        // The open network is joined directly, with no password screen, and its row gets the tick.
        shadowOf(list).performItemClick(1);
        idleFor(100);
        assertEquals(app.getString(R.string.connected_success), toastText());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.iv_check).getVisibility());

        shadowOf(list).performItemClick(0);
        // Tapping the protected network starts InputPasswordActivity, which launchNext builds.
        InputPasswordActivity input = launchNext(InputPasswordActivity.class);
        EditText password = input.findViewById(R.id.et_wifi_password);
        View join = input.findViewById(R.id.btn_input_pwd_ok);
        // An empty password is refused before any join is tried.
        join.performClick();
        assertEquals(app.getString(R.string.input_password), toastText());
        password.setText("wifi0000");
        join.performClick();
        idleFor(100);
        assertEquals(app.getString(R.string.connected_fail), toastText());
        password.setText("wifi1234");
        join.performClick();
        idleFor(100);
        assertEquals(app.getString(R.string.connected_success), toastText());
        // A successful join finishes both screens and starts nothing further.
        assertTrue(input.isFinishing() && set.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void joiningAWifiNetworkUnticksTheOneInUseBefore() {
        // The stick joins peanut-open, then peanut-home with its password.
        ListView list = wifiList(open("PHB200000002", true));
        // The open network is picked by name because the list order depends on which network is in
        // use.
        shadowOf(list).performItemClick("peanut-open".equals(name(list, 0)) ? 0 : 1);
        idleFor(100);
        joinHome(list);

        // A new screen shows peanut-home in use; joining peanut-open moves the tick.
        list = wifiList(open("PHB200000002", true));
        // Once peanut-home is in use it is listed first, so position 1 is the open network.
        assertEquals("peanut-home", name(list, 0));
        shadowOf(list).performItemClick(1);
        idleFor(100);
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.iv_check).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.iv_check).getVisibility());
        joinHome(list); // as the other Wi-Fi test expects
    }

    @Test
    public void anOpenNetworkIsJoinedAfterThePasswordScreenWasLeft() {
        // A wrong password takes the stick off Wi-Fi, so the next screen has no network in use.
        ListView list = wifiList(open("PHB200000002", true));
        int home = "peanut-home".equals(name(list, 0)) ? 0 : 1;
        // If peanut-home is already in use, the stick is first moved to the other network, so the
        // wrong password below is tried against a network not in use.
        if (list.getAdapter().getView(home, null, list).findViewById(R.id.iv_check).getVisibility() == View.VISIBLE) {
            shadowOf(list).performItemClick(1 - home);
            idleFor(100);
        }
        shadowOf(list).performItemClick(home);
        InputPasswordActivity input = launchNext(InputPasswordActivity.class);
        ((EditText) input.findViewById(R.id.et_wifi_password)).setText("wifi0000");
        input.findViewById(R.id.btn_input_pwd_ok).performClick();
        idleFor(100);

        // The password screen is opened and left with back, then the open network is tapped.
        list = wifiList(open("PHB200000002", true));
        int openNet = "peanut-open".equals(name(list, 0)) ? 0 : 1;
        // 1 - openNet is peanut-home, and tapping it starts the password screen.
        shadowOf(list).performItemClick(1 - openNet);
        ActivityController<InputPasswordActivity> password = Robolectric.buildActivity(InputPasswordActivity.class, nextStarted()).setup();
        password.get().findViewById(R.id.fl_back).performClick();
        // Back is tapped, then the controller runs the remaining lifecycle, so the password screen
        // is fully destroyed before the open network is tapped.
        password.pause().stop().destroy();
        shadowOf(list).performItemClick(openNet);
        idleFor(100);
        assertEquals(app.getString(R.string.connected_success), toastText());
        assertEquals(View.VISIBLE, list.getAdapter().getView(openNet, null, list).findViewById(R.id.iv_check).getVisibility());
        joinHome(list); // as the other Wi-Fi tests expect
    }

    /** Taps peanut-home and joins it with its password. */
    private static void joinHome(ListView list) {
        shadowOf(list).performItemClick("peanut-home".equals(name(list, 0)) ? 0 : 1);
        InputPasswordActivity input = launchNext(InputPasswordActivity.class);
        ((EditText) input.findViewById(R.id.et_wifi_password)).setText("wifi1234");
        input.findViewById(R.id.btn_input_pwd_ok).performClick();
        idleFor(100);
    }

    private static ListView wifiList(SetNetworkActivity set) {
        set.findViewById(R.id.ll_wifi_net).performClick();
        idleFor(100);
        return set.findViewById(R.id.lv_wifi_list);
    }

    /** The stick as discovery reports it, with the activation state the server gave. */
    private SetNetworkActivity open(String sn, boolean init) {
        // Discovery runs again on every open, with the filter string passed as is; the stick is
        // then matched by SN.
        StickManager.getInstance().discoverKvm("ph|phb");
        for (Stick stick : StickManager.getInstance().getAllStick()) {
            if (stick.getSn().equals(sn)) {
                // The discovered init flag is replaced by the test's value before the stick goes
                // into the intent; an SN that is not found fails the test with the SN as its
                // message.
                stick.setInit(init);
                Intent intent = new Intent(app, SetNetworkActivity.class).putExtra("stick_info", stick);
                return Robolectric.buildActivity(SetNetworkActivity.class, intent).setup().get();
            }
        }
        throw new AssertionError(sn);
    }

    private static View confirmStatic(SetNetworkActivity set, String ip, String mask, String gateway, String dns) {
        type(set.findViewById(R.id.ev_ip), ip);
        type(set.findViewById(R.id.ev_subnet_mask), mask);
        type(set.findViewById(R.id.ev_gateway), gateway);
        type(set.findViewById(R.id.ev_dns), dns);
        View ok = set.findViewById(R.id.btn_set_net_ok);
        ok.performClick();
        return ok;
    }

    private static void type(View ipView, String text) {
        // Tapping the detail text brings up the edit box, and the Done action ends the edit as the
        // keyboard's Done key would.
        ipView.findViewById(R.id.tv_detail_ip).performClick();
        EditText edit = ipView.findViewById(R.id.et_edit_ip);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static String name(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, so the name can be read even for
        // rows not on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_item_wifi_name)).getText().toString();
    }
}
