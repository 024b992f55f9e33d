/*
 * Signs in, binds PH2000000001 to the account through HttpRequestUtils.addManageDevice against a
 * local server, and opens activation for that stick, as network setup does. The test picks the row
 * showing bob and expects the success dialog with the coupon message, after which confirming saves
 * init_success and closes the screen. open and success are package-private statics, so other tests
 * of this package can use them.
 */
package com.brivatia.peanuthull.ui;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivatia.peanuthull.AppTestSupport;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.dialog.BaseDialog;
import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.utils.HttpRequestUtils;
import com.brivatia.peanuthull.utils.SPUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static com.brivatia.peanuthull.AppTestSupport.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Activating a stick for a sub-account of the signed-in manager, or for another account. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActivationActivityTest {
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
    public void aSubAccountIsPickedAndTheFirstActivationGrantsACoupon() {
        DeviceActivationActivity activation = open("alice", "alice1234");
        RecyclerView list = activation.findViewById(R.id.lv_account_list);
        // Three accounts are listed once the request finishes.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Measuring and laying out the list creates its row views, so child 1 can be read and
        // clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("bob", ((TextView) list.getChildAt(1).findViewById(R.id.tv_item_account)).getText().toString());
        list.getChildAt(1).findViewById(R.id.content_view).performClick();
        Dialog done = success(app.getString(R.string.getcoupon));
        done.findViewById(R.id.btn_ok).performClick();
        assertTrue(SPUtils.getBoolean("init_success", false, app));
        assertTrue(activation.isFinishing());
    }

    /** Activation of the uninitialised stick, as network setup opens it once this account manages the stick. */
    static DeviceActivationActivity open(String account, String password) {
        logIn(account, password);
        AtomicReference<String> bound = new AtomicReference<>();
        // Either outcome is stored, so the wait ends on an error as well; the value is not
        // checked.
        HttpRequestUtils.addManageDevice("PH2000000001", "admin").subscribe(bound::set, e -> bound.set("error " + e));
        waitFor(() -> bound.get() != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceActivationActivity.class)
                .putExtra("sn_code", "PH2000000001");
        return Robolectric.buildActivity(DeviceActivationActivity.class, intent).setup().get();
    }

    /** The success dialog, once it shows the given message. */
    static Dialog success(String message) {
        // Waits until the latest dialog is a BaseDialog whose tv_message shows the given text, so
        // an earlier dialog does not match.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BaseDialog && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString()));
        return ShadowDialog.getLatestDialog();
    }
}
