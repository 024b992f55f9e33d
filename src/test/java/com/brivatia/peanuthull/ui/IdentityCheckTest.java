/*
 * Drives the main web page's identity jobs under Robolectric and reads what comes back from
 * toasts, started activities and the last URL loaded into the WebView. Each test calls the page's
 * JavaScript bridge the way page script would. The liveness tests launch the check activity from
 * the intent the page started, wait for its licence refusal, and hand its result back to the main
 * activity with receiveResult. A nested runner subclass scripts the detector's answer for each
 * frame, so the runner's busy, restart and cancel rules are checked without a camera or native
 * code. main and webView are set only by startMainPage, so helpers that read them must run after
 * it.
 */
package com.brivatia.peanuthull.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.utils.BaseWebViewCallBack;
import com.elvetia.action.FOSActionError;
import com.elvetia.action.FOSActionType;
import com.elvetia.action.face.FaceDetector;
import com.elvetia.action.face.FaceInfo;
import com.elvetia.action.face.Image;
import com.elvetia.action.face.LogText;
import com.elvetia.action.workflow.ActionRunner;
import com.elvetia.camera.view.FOSIVideoSource;
import com.elvetia.certification.FOSActionAct;
import com.elvetia.certification.FOSCheckResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import static com.brivatia.peanuthull.AppTestSupport.idleFor;
import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main page's identity jobs: ID-card and business-licence OCR, whose licence is refused, and
 * the liveness check, whose native detector refuses its licence; what the page then receives.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityCheckTest {
    /**
     * Its shadow records started activities and granted permissions for every test in the class.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startMainPage; JUnit makes a fresh instance per test, so both are null until it runs.
     */
    private MainWebActivity main;
    private WebView webView;

    /**
     * setup() takes MainWebActivity through create, start and resume. The method keeps the
     * activity and its WebView in the fields and returns the object registered on the WebView
     * under "messageHandlers", which is the bridge page script calls.
     */
    private BaseWebViewCallBack startMainPage() {
        main = Robolectric.buildActivity(MainWebActivity.class).setup().get();
        webView = main.findViewById(R.id.webview);
        return (BaseWebViewCallBack) shadowOf(webView).getJavascriptInterface("messageHandlers");
    }

    /**
     * Reads the text view inside the latest toast's custom layout; this throws a
     * NullPointerException if no toast has been shown.
     */
    private String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** The OCR licence is refused, so the camera never opens; a photo would fail recognition. */
    private void ocrJob(Consumer<BaseWebViewCallBack> ask, int requestCode, String contentType, int error) {
        // Calls one bridge method on a freshly started page, with an empty payload.
        ask.accept(startMainPage());
        // Lets 100 ms of queued work run, so a camera start posted by the bridge would be recorded
        // before the null check.
        idleFor(100);
        // No activity was started at all, so the refused licence stopped the job before any camera
        // screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Delivers the result a camera screen would return, with the card side in contentType
        // (null for the licence), to show that recognition still fails without a token.
        main.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("contentType", contentType));
        idleFor(100);
        // The toast is the job's own error string followed by "no access token", so the request
        // code and contentType must both have chosen the right error.
        assertEquals(main.getString(error) + "no access token", toastText());
        // Nothing reaches the page: no javascript: URL was loaded.
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void idCardSidesNeverOpenTheCameraWithoutTheOcrLicence() {
        // Both ID card sides share request code 1 and differ only in contentType; the licence uses
        // code 3 and no contentType.
        ocrJob(bridge -> bridge.fileidcardfront(""), 1, "IDCardFront", R.string.identify_Id_card_ocr_error);
        ocrJob(bridge -> bridge.fileidcardback(""), 1, "IDCardBack", R.string.identify_Id_card_ocr_error);
    }

    @Test
    public void businessLicenceNeverOpensTheCameraWithoutTheOcrLicence() {
        ocrJob(bridge -> bridge.fileorg(""), 3, null, R.string.identify_business_license_orc_error);
    }

    /**
     * Grants the camera permission before the call and returns the intent MainWebActivity started.
     * Tests both launch that intent and pass it back to receiveResult, so the result matches the
     * request.
     */
    private Intent askLiveness() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        startMainPage().livingverify("");
        return nextStarted();
    }

    @Test
    public void livenessStopsAtTheRefusedLicenceAndTheCancelReachesThePageAsMinusOne() {
        Intent started = askLiveness();
        // Launches the check from the same intent the page started, so it sees the page's extras,
        // including the timeout.
        FOSActionAct act = Robolectric.buildActivity(FOSActionAct.class, started).setup().get();
        TextView tips = act.findViewById(R.id.act_action_tv_tips);
        // The tip text is the only visible sign that the licence refusal was reached; waitFor
        // polls until it appears.
        waitFor(() -> tips.getText().toString().contains("licence refused"));
        // The refusal alone does not close the check; only the cancel button below does.
        assertFalse(act.isFinishing());
        act.findViewById(R.id.act_action_btn_cancel).performClick();
        waitFor(act::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
        // Hands the check's own result code and intent back to the main page, as the system would
        // on return.
        shadowOf(main).receiveResult(started, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
        // A cancel carries no check result, so the page receives code -1 and an empty file.
        assertEquals("javascript:triggerClientEvent('getlivingverify',[{file:'',code:'-1'}])", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void theActionCountdownStartsFromTheTimeoutTheMainPageSends() throws Exception {
        FOSActionAct act = Robolectric.buildActivity(FOSActionAct.class, askLiveness()).setup().get();
        TextView tips = act.findViewById(R.id.act_action_tv_tips);
        waitFor(() -> tips.getText().toString().contains("licence refused"));
        // actionTime is private and is read by reflection; the expected 15 is the timeout the main
        // page's request carries.
        Field actionTime = FOSActionAct.class.getDeclaredField("actionTime");
        actionTime.setAccessible(true);
        assertEquals(15, actionTime.getInt(act));
    }

    @Test
    public void aFailedCheckSendsItsCodeAndAResultWithoutOneSendsMinusOne() {
        Intent started = askLiveness();
        // A result carrying the check-result extra passes its numeric code, here 1018, to the page
        // as a string.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("action_result", new FOSCheckResult(1018, "检测失败")));
        assertEquals("javascript:triggerClientEvent('getlivingverify',[{file:'',code:'1018'}])", shadowOf(webView).getLastLoadedUrl());
        // An OK result without the extra has no code to pass, so -1 is sent, as for a cancel.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent());
        assertEquals("javascript:triggerClientEvent('getlivingverify',[{file:'',code:'-1'}])", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * The liveness runner as the checker drives it, over a detector that answers each frame with the
     * next scripted result (1, begun, when none is left) and a camera that always has a frame. It
     * records each result's error code (0 for none) and "images" for the collected images.
     */
    private static class ScriptedRunner extends ActionRunner {
        /**
         * One answer is taken per frame. The queue is a blocking one so the test thread can add
         * answers while the runner's thread polls.
         */
        final BlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
        /**
         * Copy-on-write because results may be added on the runner's thread while the test thread
         * reads or compares the list.
         */
        final List<Object> results = new CopyOnWriteArrayList<>();
        /**
         * Counts prepare calls, that is, runs actually begun; a start refused as busy never
         * reaches prepare.
         */
        final AtomicInteger runs = new AtomicInteger();
        /**
         * Counts detector releases; after a finished run and a later cancel the test expects
         * exactly one.
         */
        final AtomicInteger releases = new AtomicInteger();
        /**
         * Counts onWorkEnded calls; the tests wait on this count as the sign that a run is over.
         */
        final AtomicInteger ended = new AtomicInteger();

        ScriptedRunner() {
            // Map.of is immutable, so the settings are copied into a HashMap, which accepts
            // writes.
            super(new HashMap<>(Map.of("action_type", FOSActionType.ACTION1, "upload_log", false)));
        }

        @Override
        protected FOSIVideoSource createVideoSource() {
            return new FOSIVideoSource() {
                public void start() { }
                public void stop() { }
                public void finish() { }
                public void clearBuffers() { }
                public void setRectInfo(int[] rect) { }

                // Every request gets a fresh one-byte 640×480 frame after a 1 ms sleep, which
                // keeps the frame loop from spinning at full speed; the detector ignores the
                // bytes.
                public VideoFrame getVideoFrame() {
                    SystemClock.sleep(1);
                    return new VideoFrame(new byte[1], 640, 480, 0, false);
                }
            };
        }

        @Override
        protected FaceDetector createFaceProcessor() {
            return new FaceDetector() {
                // Reports code 0 from init, which lets the runner go on to detection.
                public String init() { return "{\"code\":0}"; }
                public void release() { releases.incrementAndGet(); }
                public int setAliveType(int aliveType) { return 0; }
                public int setFacePercent(float min, float max) { return 0; }
                public int getLogText(LogText logText) { return -1; }
                public List<Image> getProcessedImages(int withWidth, long waitMillis) { return new ArrayList<>(); }
                public ArrayList<Image> getCollectedImages(int imgHeight, long waitMillis) { return new ArrayList<>(); }

                public int aliveDetect(int width, int height, byte[] data, int direction, FaceInfo faceInfo) {
                    // Takes the next answer without blocking. With the queue empty it answers 1,
                    // so a run started with nothing queued stays open until the test adds an
                    // answer.
                    Integer answer = answers.poll();
                    return answer == null ? 1 : answer;
                }
            };
        }

        @Override
        protected void onImagesCollected(List<Image> collectedImages) {
            results.add("images");
        }

        @Override
        protected void onProgress(Map<String, Object> result) {
        }

        @Override
        protected void onResult(Map<String, Object> result) {
            // A result with no error entry is a pass and is recorded as 0; otherwise the error's
            // code is recorded, so the list keeps the order in which the runner reported.
            FOSActionError error = (FOSActionError) result.get("error");
            results.add(error == null ? 0 : error.getErrorCode());
        }

        @Override
        protected void prepare() {
            runs.incrementAndGet();
        }

        @Override
        protected void onWorkEnded() {
            ended.incrementAndGet();
        }

        /**
         * Overridden to do nothing, so ending a run frees no real resources here.
         */
        @Override
        protected void releaseResources() {
        }
    }

    @Test
    public void startsDuringARunAreRefusedAsBusyAndTheRunStillPasses() {
        ScriptedRunner runner = new ScriptedRunner();
        // Begins a run. The queue is empty, so every frame answers 1 and the run stays open.
        runner.startWorking();
        // Waiting for prepare ensures the next two starts arrive while the run is live.
        waitFor(() -> runner.runs.get() == 1);
        // Each extra start is answered at once with a 1009 result and does not call prepare again.
        runner.startWorking();
        runner.startWorking();
        // A single 0 lets the open run pass: the images are reported first, then a result with no
        // error.
        runner.answers.add(0);
        waitFor(() -> runner.ended.get() == 1);
        assertEquals(1, runner.runs.get());
        assertEquals(List.of(1009, 1009, "images", 0), runner.results);
    }

    @Test
    public void aRunnerStartedAgainKeepsNothingOfItsLastRun() {
        ScriptedRunner runner = new ScriptedRunner();
        // 1 begins the action and the following -3 ends this first run with 1019.
        runner.answers.addAll(List.of(1, -3));
        runner.startWorking();
        waitFor(() -> runner.ended.get() == 1);
        // Before the action has begun -3 does not end the run, and 0 then passes it.
        runner.answers.addAll(List.of(-3, 0));
        // The same runner starts again; had it kept its last run's begun state, the -3 below would
        // end this run too.
        runner.startWorking();
        waitFor(() -> runner.ended.get() == 2);
        // Only one 1019, from the first run; the second run passes.
        assertEquals(List.of(1019, "images", 0), runner.results);
    }

    @Test
    public void cancelWithoutADetectorOrAfterTheRunReportsNoSecondResult() {
        // This subclass's detector is null, so cancel is tried on a runner that never built a
        // detector.
        ScriptedRunner noDetector = new ScriptedRunner() {
            @Override
            protected FaceDetector createFaceProcessor() {
                return null;
            }
        };
        // A cancel without a start or a detector still reports one result, code 1010.
        noDetector.cancel();
        assertEquals(List.of(1010), noDetector.results);

        ScriptedRunner runner = new ScriptedRunner();
        runner.answers.add(0);
        runner.startWorking();
        waitFor(() -> runner.ended.get() == 1);
        // A cancel after the run has ended adds no result and no second detector release.
        runner.cancel();
        assertEquals(1, runner.releases.get());
        assertEquals(List.of("images", 0), runner.results);
    }
}
