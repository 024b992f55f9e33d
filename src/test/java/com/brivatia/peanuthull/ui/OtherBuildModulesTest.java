/*
 * Builds screens, base classes and views directly under Robolectric and checks them by their
 * views, the intents they start and the calls they forward. The base classes are tested through
 * small subclasses declared here. A View shadow fakes a soft keyboard by shrinking the visible
 * frame, and a minimal content provider serves a file name for the copy helper. The keyboard
 * shadow's height is static and shared, so the keyboard test sets it back to 0 at its end.
 */
package com.brivatia.peanuthull.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.baidu.ocr.ui.util.StorageUtils;
import com.brivatia.basevpn.event.SingleLiveEvent;
import com.brivatia.basevpn.mvvm.BaseContentView;
import com.brivatia.basevpn.mvvm.BaseFragment;
import com.brivatia.commonui.keyboard.KeyBoardResolverHeightLinearLayout;
import com.brivatia.commonui.popup.UserPolicyPermissionPopup;
import com.brivatia.peanuthull.AppTestSupport;
import com.brivatia.peanuthull.R;
import com.elvetia.action.FOSActionType;
import com.elvetia.certification.FOSActionAct;
import com.elvetia.certification.FOSMainAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.brivatia.peanuthull.AppTestSupport.idleFor;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The other build's screens, bases and views that nothing in the program starts: privacy settings,
 * the liveness demo, the OCR file copy; basevpn's event and content screen; commonui's keyboard
 * layout and policy popup.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherBuildModulesTest {
    /**
     * Its shadow grants permissions and records started activities for the settings and demo
     * tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void privacySettingsShowEachPermissionAndOpenTheSystemSettings() {
        // Only the camera is granted; audio and device info stay refused, so their rows show the
        // go-to-settings text.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<PrivacySettingActivity> controller = Robolectric.buildActivity(PrivacySettingActivity.class).setup();
        PrivacySettingActivity screen = controller.get();
        String opened = screen.getString(R.string.opened);
        String toSetting = screen.getString(R.string.to_setting_tips);
        assertEquals(opened, screen.cameraPermissionStatus.getText().toString());
        assertEquals(toSetting, screen.recordAudioPermissionStatus.getText().toString());
        assertEquals(toSetting, screen.deviceInfoPermissionStatus.getText().toString());
        assertEquals(opened, screen.storagePermissionStatus.getText().toString()); // none needed since Android 10
        // Notifications are enabled by default under Robolectric, so that row reads as opened.
        assertEquals(opened, screen.notificationPermissionStatus.getText().toString());

        // The audio row opens the app's details page in system settings, addressed by a package:
        // URI.
        screen.findViewById(R.id.recode_audio_setting).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Notifications have their own settings screen, addressed by the package extra instead of
        // a URI.
        screen.findViewById(R.id.notification_setting).performClick();
        settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // what the user changed there shows on return
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // Pausing and resuming makes the screen read the permissions again, so the rows follow
        // what was changed in settings.
        controller.pause().resume();
        assertEquals(opened, screen.recordAudioPermissionStatus.getText().toString());
        assertEquals(toSetting, screen.notificationPermissionStatus.getText().toString());
    }

    @Test
    public void livenessDemoStartsThePickedActionWhoseCheckStopsAtTheRefusedLicence() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        FOSMainAct demo = Robolectric.buildActivity(FOSMainAct.class).setup().get();
        EditText timeout = demo.findViewById(R.id.act_main_et_timeout);
        // 21 is above the allowed range, so the demo shows its range toast and starts nothing.
        timeout.setText("21");
        demo.findViewById(R.id.act_main_btn_action3).performClick();
        assertEquals("超时间隔在5-20之间", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Surrounding spaces are accepted, so the value is trimmed before parsing, and 12 lies
        // within the range.
        timeout.setText(" 12 ");
        demo.findViewById(R.id.act_main_btn_action3).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The third action button starts ACTION6 and passes the timeout under
        // FOSMainAct.ACTION_TIMEOUT.
        assertEquals(FOSActionType.ACTION6, started.getSerializableExtra("action_type"));
        assertEquals(12, started.getIntExtra(FOSMainAct.ACTION_TIMEOUT, 0));
        // The started check stops at the licence refusal; cancelling it returns a result that the
        // demo turns into its cancel text.
        FOSActionAct check = Robolectric.buildActivity(FOSActionAct.class, started).setup().get();
        TextView tips = check.findViewById(R.id.act_action_tv_tips);
        waitFor(() -> tips.getText().toString().contains("licence refused"));
        check.findViewById(R.id.act_action_btn_cancel).performClick();
        waitFor(check::isFinishing);
        shadowOf(demo).receiveResult(started, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        assertEquals("用户取消检测", ((TextView) demo.findViewById(R.id.act_main_tv_result)).getText().toString());
    }

    /** A document provider that names each document by its last path segment. */
    public static class PickedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row holding only the display name, taken from the URI's last segment, which
         * is the name the copy helper gives the file.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        /**
         * The remaining operations are not used by the copy and do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aPickedFileIsCopiedIntoTheAppsImageFolderUnderItsOwnName() throws Exception {
        Robolectric.setupContentProvider(PickedFiles.class, "picked");
        Uri picked = Uri.parse("content://picked/card.png");
        // The file's bytes come from the shadow resolver; the provider serves only the name.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("picture".getBytes(StandardCharsets.UTF_8)));
        // Expected destination: the app's external downloads folder, then manager/image, then the
        // display name.
        String path = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/manager/image/card.png";
        // test() subscribes a test observer, which expects exactly one value, the path, and then
        // completion.
        StorageUtils.copyUriFileToPrivateSD(app, picked).test().assertValue(path).assertComplete();
        assertEquals("picture", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        // a name that leads out of the folder is refused
        StorageUtils.copyUriFileToPrivateSD(app, Uri.parse("content://picked/..")).test().assertNoValues().assertComplete();
    }

    @Test
    public void singleLiveEventReachesOneObserverOncePerValue() {
        // A real FragmentActivity serves as the lifecycle owner, so its observers are active after
        // setup.
        FragmentActivity owner = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SingleLiveEvent<String> event = new SingleLiveEvent<>();
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        event.observe(owner, first::add);
        event.setValue("a");
        event.observe(owner, second::add); // a late observer does not get "a" again
        event.setValue("b");
        // call() emits null as a value, and the first observer receives it too.
        event.call();
        assertEquals(Arrays.asList("a", "b", null), first);
        // The second observer receives nothing, because the event reaches only one observer.
        assertTrue(second.isEmpty());
    }

    public static class ContentScreen extends BaseContentView {
        /**
         * Records only whether onInitData ran, to tell a normal start from one closed early.
         */
        boolean dataLoaded;
        @Override public void onInitData() { dataLoaded = true; }
    }

    public static class RecordingFragment extends BaseFragment {
        /**
         * Records which of the screen's forwarded calls reached the fragment.
         */
        final List<String> calls = new ArrayList<>();
        @Override public void dispatchTouchEvent(MotionEvent event) { calls.add("touch"); }
        @Override public void onBackPressed() { calls.add("back"); }
    }

    @Test
    public void contentScreenPassesTouchesAndBackToItsFragmentAndLoadsNothingOnALauncherRestart() {
        ContentScreen screen = Robolectric.buildActivity(ContentScreen.class).setup().get();
        assertTrue(screen.dataLoaded);
        RecordingFragment fragment = new RecordingFragment();
        // Set directly as the fragment that the screen forwards touches and back presses to.
        screen.mCurrentFragment = fragment;
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        screen.onBackPressed();
        assertEquals(Arrays.asList("touch", "back"), fragment.calls);
        // Back went to the fragment and did not finish the screen.
        assertFalse(screen.isFinishing());

        // the launcher started again over a running task: closed before its data loads
        ActivityController<ContentScreen> again = Robolectric.buildActivity(ContentScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Not the task root and started by a MAIN/LAUNCHER intent: the case in which the screen
        // closes during create.
        shadowOf(again.get()).setIsTaskRoot(false);
        again.create();
        assertTrue(again.get().isFinishing());
        assertFalse(again.get().dataLoaded);
    }

    /** Shrinks every window's visible frame by the height of a soft keyboard. */
    @Implements(View.class)
    public static class ShadowKeyboard extends ShadowView {
        /**
         * Keyboard height in pixels subtracted from the visible frame. It is static because
         * Robolectric creates the shadow instances, and 0 means no keyboard.
         */
        static int height;

        @Implementation
        protected void getWindowVisibleDisplayFrame(Rect rect) {
            // Takes the normal frame first, then raises its bottom edge by the keyboard height.
            super.getWindowVisibleDisplayFrame(rect);
            rect.bottom -= height;
        }
    }

    @Test
    @Config(shadows = ShadowKeyboard.class)
    public void keyboardLayoutScrollsItsEditorAboveTheKeyboardAndBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyBoardResolverHeightLinearLayout layout = new KeyBoardResolverHeightLinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A 300-pixel view above the EditText gives the layout content to scroll past when the
        // frame shrinks.
        layout.addView(new View(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        layout.addView(new EditText(activity));
        activity.setContentView(layout);
        List<Integer> moves = new ArrayList<>();
        layout.setOnViewMoveListener(moves::add);
        // Hands the activity to the layout, which opens a popup to measure the keyboard; idling
        // lets it appear.
        layout.setOnKeyProviderHeightChange(activity);
        idleFor(100);
        View provider = AppTestSupport.latestPopup().getContentView(); // the popup that measures the keyboard
        // A 200-pixel keyboard, followed by a global layout event on the measuring view, as a real
        // keyboard would cause.
        ShadowKeyboard.height = 200;
        provider.getViewTreeObserver().dispatchOnGlobalLayout();
        idleFor(600);
        assertTrue(layout.getScrollY() > 0);
        // The move listener was called once, with the final scroll offset.
        assertEquals(Arrays.asList(layout.getScrollY()), moves);
        // Back to no keyboard; this also stops the static height from reaching later tests that
        // use this shadow.
        ShadowKeyboard.height = 0;
        provider.getViewTreeObserver().dispatchOnGlobalLayout();
        idleFor(600);
        assertEquals(0, layout.getScrollY());
    }

    @Test
    public void policyPopupOpensEitherPolicyAndClosesOnlyOnAgree() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserPolicyPermissionPopup popup = new UserPolicyPermissionPopup(activity);
        List<String> calls = new ArrayList<>();
        popup.setOnUserPolicyListener(new UserPolicyPermissionPopup.UserPolicyListener() {
            @Override public void openPolicyUrl(boolean isRegisterUser) { calls.add(isRegisterUser ? "register policy" : "privacy policy"); }
            @Override public void onAgreePolicy() { calls.add("agree"); }
            @Override public void onCancelPolicy() { calls.add("cancel"); }
        });
        // Shown over the decor view; its policy text holds clickable spans.
        popup.show(activity.getWindow().getDecorView());
        TextView text = popup.getContentView().findViewById(R.id.user_policy);
        Spanned policy = (Spanned) text.getText();
        // Each span's own text is recorded before it is clicked, so the list pairs each visible
        // policy name with the policy it opens.
        for (ClickableSpan span : policy.getSpans(0, policy.length(), ClickableSpan.class)) {
            calls.add(policy.subSequence(policy.getSpanStart(span), policy.getSpanEnd(span)).toString());
            span.onClick(text);
        }
        // Cancel reaches the listener but leaves the popup open; only agree closes it.
        popup.getContentView().findViewById(R.id.cancel).performClick();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.agree).performClick();
        assertFalse(popup.isShowing());
        // The spans come in text order: the privacy policy first, then the register policy.
        assertEquals(Arrays.asList(activity.getString(R.string.private_policy), "privacy policy",
                activity.getString(R.string.register_policy), "register policy", "cancel", "agree"), calls);
    }
}
