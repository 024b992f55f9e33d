/*
 * Base for the sign-in UI tests that run under Robolectric. One PeanuthullServer is started before
 * a subclass's tests and stopped after them. Before each test the preferences are set so the
 * first-start guide and the privacy consent count as done. The static helpers type into and click
 * views of an activity or dialog. The instance helpers compare toasts, and the start intent of the
 * main web screen, against the application's string resources and its package file URL.
 */
package com.brivatia.peanuthull.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.brivatia.peanuthull.AppTestSupport;
import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.WebPackageUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.brivatia.peanuthull.AppTestSupport.toastText;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

/** Shared by the sign-in tests: a server stand-in per class, consent given, and screen helpers. */
public abstract class SignInTestBase {
    /**
     * Static so that the class-level start and stop methods can reach it; one instance serves
     * every test of a subclass.
     */
    static PeanuthullServer server;
    final Application app = RuntimeEnvironment.getApplication();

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
        // These are the values StartTest shows being written once the guide has been shown and the
        // policy agreed, so the sign-in tests begin past both.
        SPUtils.putBoolean("app_first_start", false, app);
        SPUtils.putBoolean("REQUEST_POLICY_PERMISSION", true, app);
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /**
     * The expected text is formatted first, with args filling any placeholders of the string
     * resource. It then polls, because the toast can follow a server reply rather than the click
     * itself.
     */
    void waitForToast(int id, Object... args) {
        String text = app.getString(id, args);
        waitFor(() -> text.equals(toastText()));
    }

    /**
     * Checks at once without waiting, for toasts that the click shows synchronously.
     */
    void assertToast(int id) {
        assertEquals(app.getString(id), toastText());
    }

    /**
     * The main page must be MainWebActivity, started with URL_INIT equal to the package file URL
     * from WebPackageUtils.getSDFileUrl.
     */
    void assertMainPage(Intent intent) {
        assertEquals(MainWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(WebPackageUtils.getSDFileUrl(app), intent.getStringExtra("URL_INIT"));
    }

    /**
     * The most recently created dialog, which may already be dismissed. Callers compare it by
     * identity to spot a newer one.
     */
    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
