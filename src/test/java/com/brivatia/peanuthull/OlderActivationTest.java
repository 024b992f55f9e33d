/*
 * Runs the older other-account activation screen under Robolectric against a local
 * PeanuthullServer that is started once for the class. The test signs in as one account and then
 * opens the activation screen for a serial on behalf of a different account. A wrong password must
 * show the init-failure toast. The right password must show the coupon dialog, and confirming that
 * dialog must store init_success and close the screen.
 */
package com.brivatia.peanuthull;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.utils.SPUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.brivatia.peanuthull.AppTestSupport.idleFor;
import static com.brivatia.peanuthull.AppTestSupport.logIn;
import static com.brivatia.peanuthull.AppTestSupport.toastText;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older activation for another account, given with that account's password. */
@RunWith(RobolectricTestRunner.class)
public class OlderActivationTest {
    /**
     * One server serves the whole class: it is started before the first test and stopped after the
     * last, so anything it records lasts across tests.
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
    public void anotherAccountGetsTheStickWithItsPassword() {
        // The session comes first. The other-account screen is then opened directly, with the
        // serial in the sn_code extra, instead of being reached from the device list.
        logIn("alice", "alice1234");
        LoginOtherAccountActivity other = Robolectric.buildActivity(LoginOtherAccountActivity.class,
                new Intent(app, LoginOtherAccountActivity.class).putExtra("sn_code", "PH2000000001")).setup().get();
        EditText password = other.findViewById(R.id.et_login_other_password);
        ((EditText) other.findViewById(R.id.et_login_other_account)).setText("carol");
        password.setText("wrong");
        other.findViewById(R.id.btn_login_other_ok).performClick();
        // The failure is confirmed before the right password is tried. waitFor is needed because
        // the reply arrives asynchronously, not within the click.
        waitFor(() -> app.getString(R.string.init_fail).equals(toastText()));

        password.setText("carol1234");
        other.findViewById(R.id.btn_login_other_ok).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.getcoupon), shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click handler run on the main looper before the stored flag and the
        // finishing state are checked.
        idleFor(100);
        assertTrue(SPUtils.getBoolean("init_success", false, app));
        assertTrue(other.isFinishing());
    }
}
