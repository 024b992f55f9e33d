/*
 * Activates a stick against a local test server, switching from the activation screen to another
 * account's login. A wrong password only raises the init failure toast and leaves the screen open.
 * The right one shows the success dialog, stores the init_success flag and closes both the
 * other-account screen and the activation screen. The server is started once for the class and
 * stopped after all tests, so every test here shares its state.
 */
package com.brivatia.peanuthull.ui;

import android.app.Application;
import android.widget.EditText;

import com.brivatia.peanuthull.AppTestSupport;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.utils.SPUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.brivatia.peanuthull.AppTestSupport.launchNext;
import static com.brivatia.peanuthull.AppTestSupport.toastText;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static com.brivatia.peanuthull.ui.DeviceActivationActivityTest.open;
import static com.brivatia.peanuthull.ui.DeviceActivationActivityTest.success;
import static org.junit.Assert.assertTrue;

/** Activating a stick for an account outside the manager's sub-accounts, with that account's password. */
@RunWith(RobolectricTestRunner.class)
public class LoginOtherAccountActivityTest {
    /**
     * Shared by every test in the class; it is started in startServer and stopped in stopServer.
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
    public void anotherAccountActivatesWithItsOwnPassword() {
        // Opens the activation screen as a manager account through the activation test's helper.
        DeviceActivationActivity activation = open("bob", "bob12345");
        activation.findViewById(R.id.other_account).performClick();
        // Builds the activity that the other-account button started.
        LoginOtherAccountActivity other = launchNext(LoginOtherAccountActivity.class);
        ((EditText) other.findViewById(R.id.et_login_other_account)).setText("carol");
        ((EditText) other.findViewById(R.id.et_login_other_password)).setText("wrong");
        other.findViewById(R.id.btn_login_other_ok).performClick();
        // The refusal comes back from the server, so the test polls until the init failure toast
        // shows.
        waitFor(() -> app.getString(R.string.init_fail).equals(toastText()));

        ((EditText) other.findViewById(R.id.et_login_other_password)).setText("carol1234");
        other.findViewById(R.id.btn_login_other_ok).performClick();
        // Confirming the success dialog that carries the coupon message completes the activation.
        success(app.getString(R.string.getcoupon)).findViewById(R.id.btn_ok).performClick();
        assertTrue(SPUtils.getBoolean("init_success", false, app));
        // Both screens close, not only the one where the login was typed.
        assertTrue(other.isFinishing() && activation.isFinishing());
    }
}
