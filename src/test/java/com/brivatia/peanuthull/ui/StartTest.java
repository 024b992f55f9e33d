/*
 * Drives the start screens with Robolectric and checks, through the shared preferences and the
 * next started activity, where each one leads. A first start passes through the guide before
 * login, and later starts go straight to login. The login screen shows the privacy policy popup
 * until it is agreed. Unlike the sign-in tests, this class sets no preference beforehand, so each
 * test starts from the default first-start state.
 */
package com.brivatia.peanuthull.ui;

import android.app.Application;
import android.widget.PopupWindow;

import com.brivatia.peanuthull.AppTestSupport;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.utils.SPUtils;
import com.mob.MobSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.brivatia.peanuthull.AppTestSupport.launchNext;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start chain: splash, guide, login and the privacy consent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartReachesTheGuideThenLogin() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppGuideActivity guide = launchNext(AppGuideActivity.class);
        // By the time the guide is showing, the splash screen has already cleared the first-start
        // flag, so the next start skips the guide.
        assertFalse(SPUtils.getBoolean("app_first_start", true, app));
        guide.findViewById(R.id.btn_experience).performClick();
        launchNext(LoginActivity.class);
    }

    @Test
    public void laterStartReachesLogin() {
        // Marking a non-first start is enough for the splash screen to open login directly.
        SPUtils.putBoolean("app_first_start", false, app);
        Robolectric.buildActivity(SplashActivity.class).setup();
        launchNext(LoginActivity.class);
    }

    @Test
    public void agreeingToThePolicyStoresItAndStartsTheSdks() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The popup is not shown during setup, so idleFor(100) lets queued work run before it is
        // looked up.
        AppTestSupport.idleFor(100);
        PopupWindow policy = AppTestSupport.latestPopup();
        assertTrue(policy.isShowing());
        policy.getContentView().findViewById(R.id.agree).performClick();
        // Agreeing both stores the consent flag and grants the policy to MobSDK.
        assertTrue(SPUtils.getBoolean("REQUEST_POLICY_PERMISSION", false, app));
        assertTrue(MobSDK.isPolicyGranted());
    }

    @Test
    public void decliningThePolicyAsksAgainOnTheNextStart() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        AppTestSupport.idleFor(100);
        PopupWindow first = AppTestSupport.latestPopup();
        first.getContentView().findViewById(R.id.cancel).performClick();
        // Declining leaves the flag unset and shows a dialog.
        assertFalse(SPUtils.getBoolean("REQUEST_POLICY_PERMISSION", false, app));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A fresh LoginActivity shows a new popup, which proves that nothing about the refusal was
        // kept.
        Robolectric.buildActivity(LoginActivity.class).setup();
        AppTestSupport.idleFor(100);
        PopupWindow second = AppTestSupport.latestPopup();
        assertTrue(second != first && second.isShowing());
    }
}
