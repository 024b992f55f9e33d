/*
 * Launches the app the way the launcher would, under Robolectric with native graphics, against a
 * PeanuthullServer on a free local port. run() follows every activity the current screen starts.
 * It sleeps and advances the main looper in 100 ms steps, and prints a screen's visible text
 * whenever it changes. Once no new screen has started for 50 steps, the last screen is reported,
 * drawn to a PNG where possible, and any popup it shows is printed and optionally agreed to.
 * print() walks the view tree for that text. launch() turns a started intent back into an activity
 * through its component class name.
 */
package com.brivatia.peanuthull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivatia.peanuthull.server.PeanuthullServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the server stand-in, the manifest's Application, the launcher
 * activity, and every screen it starts, until the screens stop changing; prints each screen passed
 * and the one reached (with a popup it shows) and, where native graphics render, writes that one to
 * target/screen-N.png. -Dstarts=N starts the app N times in one process; -Dagree=true taps "agree"
 * on the privacy-policy popup, as a user would.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dstarts=2] [-Dagree=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Created when the class loads, so that startServer only has to start it and publish the port.
     */
    private static final PeanuthullServer server = new PeanuthullServer();

    @BeforeClass
    public static void startServer() throws Exception {
        // start(0) asks for any free port and returns the one it bound, which is published in the
        // peanuthull.api system property.
        System.setProperty("peanuthull.api", "127.0.0.1:" + server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The starts property defaults to 1, and the launch intent is looked up again on each
        // pass.
        for (int i = 1; i <= Integer.getInteger("starts", 1); i++) {
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("=== start " + i);
            Activity screen = run(app, intent);
            System.out.println("reached " + screen.getClass().getName());
            snapshot(screen, "target/screen-" + i + ".png");
            // Only the latest popup is inspected, and only if it is still showing.
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            if (popup != null && popup.isShowing()) {
                StringBuilder texts = new StringBuilder();
                print(popup.getContentView(), texts);
                System.out.print(" popup:\n" + texts);
                View agree = popup.getContentView().findViewById(R.id.agree);
                if (Boolean.getBoolean("agree") && agree != null) {
                    agree.performClick();
                    System.out.println(" (tapped agree)");
                }
            }
            // The reached screen is finished before the next pass, which starts again from the
            // launch intent.
            screen.finish();
        }
    }

    private static Activity run(Application app, Intent intent) throws Exception {
        ActivityController<? extends Activity> screen = launch(intent);
        String shown = "";
        // quiet counts steps with no new screen and is reset to 0 on every launch. The loop
        // therefore ends after 50 quiet steps of 100 ms each, about 5 s.
        for (int quiet = 0; quiet < 50; quiet++) {
            // The real sleep lets background work such as server calls progress, while the looper
            // is advanced by the same 100 ms.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            StringBuilder texts = new StringBuilder();
            print(screen.get().getWindow().getDecorView(), texts);
            // Only changed text is printed, so each distinct state of a screen appears once.
            if (!texts.toString().equals(shown)) {
                shown = texts.toString();
                System.out.print(screen.get().getClass().getName() + " shows:\n" + shown);
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            // getNextStartedActivity consumes the intent. Intents with no component are dropped
            // and not followed.
            if (next != null && next.getComponent() != null) {
                shown = "";
                // A screen that started another but is not finishing is left alive, as it would be
                // on the back stack.
                if (screen.get().isFinishing()) {
                    screen.pause().stop().destroy();
                }
                screen = launch(next);
                quiet = 0;
            }
        }
        return screen.get();
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An EditText with empty text prints its hint in parentheses, or "(input)" when it has
            // no hint. Any other TextView prints its text as is, and empty results are skipped
            // below.
            String shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText().toString() : "(" + (text.getHint() != null ? text.getHint() : "input") + ")";
            if (!shown.isEmpty()) {
                out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(shown).append('\n');
            }
        } else if (view.isClickable() && view.getContentDescription() != null) {
            out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(view.getContentDescription()).append('\n');
        }
        // Children are visited after their parent, so the printed order follows the view tree. An
        // invisible or gone parent skips its whole subtree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void snapshot(Activity screen, String file) {
        try {
            View root = screen.getWindow().getDecorView();
            // createBitmap throws when the decor view has zero width or height. That exception, or
            // a missing native renderer, is reported by the catch below instead of failing the
            // run.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  (picture: " + file + ")");
        } catch (Throwable e) {
            System.out.println("  (no picture: " + e + ")");
        }
    }
}
