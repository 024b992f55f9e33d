/*
 * Static helpers for the app's Robolectric tests. They start a local server and point the app at
 * it through the peanuthull.api system property, and they drive the main looper while background
 * work finishes. They also catch the activities, popups and toasts the app produces. waitFor is
 * the core loop: nextStarted, launchNext, logIn and answerWeChat all block on it and fail with
 * "timed out" after ten seconds. installWeChat has to run before answerWeChat so that the opensdk
 * treats the reply as coming from WeChat.
 */
package com.brivatia.peanuthull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.utils.HttpRequestUtils;
import com.brivatia.peanuthull.utils.RefreshTokenUtils;
import com.brivatia.peanuthull.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the server stand-in (start it in @BeforeClass, before the Application reads
 * peanuthull.api), waiting while the main looper and background threads run, and following the
 * activities a screen starts.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** A fresh server stand-in, with the app pointed at it. */
    public static PeanuthullServer startServer() throws Exception {
        PeanuthullServer server = new PeanuthullServer();
        System.setProperty("peanuthull.api", "127.0.0.1:" + server.start(0));
        return server;
    }

    /** Runs the main looper, letting background threads work, until the condition holds (10 s). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is fixed on entry, so time spent evaluating the condition also counts
        // against the 10 s.
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before each step, so one that already holds returns at once
        // without running the looper.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advancing the paused main looper by 50 ms runs posted messages and any delayed tasks
            // that fall due within that window.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real sleep gives threads outside the looper, such as network calls to the
                // server, wall-clock time to finish, which idling the looper alone does not give
                // them.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interruption is rethrown as an AssertionError so the test fails instead of the
                // wait ending quietly.
                throw new AssertionError(e);
            }
        }
    }

    /** Advances the main looper's clock by the given time, running what falls due. */
    public static void idleFor(long millis) {
        // Unlike waitFor, it checks nothing and never sleeps, so only work already posted to the
        // main looper gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the next activity the app starts, and returns its intent. */
    public static Intent nextStarted() {
        // A one-element array lets the lambda keep the intent it polled; getNextStartedActivity
        // removes each intent it returns, so the result has to be stored rather than read a second
        // time.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the next activity the app starts, checks its class and creates it. */
    public static <T extends Activity> T launchNext(Class<T> expected) {
        Intent intent = nextStarted();
        assertNotNull(intent.getComponent());
        // The actual class name is the assertion message, so a mismatch shows which activity was
        // really started.
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
        // setup runs the activity through create, start and resume until it is visible, so the
        // test gets an activity ready for interaction.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The popup window shown last. */
    public static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The text of the toast ToastUtils showed last, null before any. */
    public static String toastText() {
        // Reads the TextView with id toast_text inside the latest toast's view, so this works only
        // for toasts built with a custom view that contains that id.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Signs in with account and password as the login screen does, storing the tokens. */
    public static String logIn(String account, String password) {
        // AtomicReference carries the token from the Rx thread that delivers it to the test thread
        // polling in waitFor.
        AtomicReference<String> token = new AtomicReference<>();
        // The login response goes through mapRefreshToken, and the string it emits is what the
        // caller gets back.
        HttpRequestUtils.login(account, password).flatMap(RefreshTokenUtils.getInstance()::mapRefreshToken)
                .subscribe(token::set, Throwable::printStackTrace);
        // An error only prints its stack trace, so a failed login shows up as a timeout in
        // waitFor.
        waitFor(() -> token.get() != null);
        return token.get();
    }

    /** WeChat itself, signed with the certificate the opensdk checks for. */
    public static void installWeChat() throws Exception {
        // The private signature field is read by reflection, so the test uses whatever value the
        // SDK holds instead of keeping its own copy.
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        // Installing a package under this name in Robolectric's package manager makes the SDK
        // treat WeChat as installed.
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /** WeChat answers the app's auth request through WXEntryActivity. */
    public static void answerWeChat(int errCode, String code) {
        // Builds the reply WeChat would send: the auth response with its error code and auth code,
        // addressed to this app's package with the sendresp content.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        MMessageActV2.Args reply = new MMessageActV2.Args();
        reply.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        reply.content = "weixin://sendresp";
        reply.bundle = new Bundle();
        resp.toBundle(reply.bundle);
        reply.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // send starts an activity in this app, which launchNext then picks up and runs.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), reply);
        // WXEntryActivity is expected to handle the response during setup and finish itself at
        // once.
        assertTrue(launchNext(WXEntryActivity.class).isFinishing());
    }

    /**
     * A plain HTTP site on 127.0.0.1: {@code /go?HOST} redirects to {@code http://HOST:port/echo},
     * which answers with the request's Authorization header ("null" without one). Stop it after use.
     */
    public static HttpServer redirectSite() throws IOException {
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = site.getAddress().getPort();
        // One handler serves every path: a query string means a redirect is wanted, and no query
        // means the echo.
        site.createContext("/", exchange -> {
            String host = exchange.getRequestURI().getQuery();
            if (host != null) {
                exchange.getResponseHeaders().add("Location", "http://" + host + ":" + port + "/echo");
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(302, -1);
            } else {
                byte[] auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).getBytes();
                // The content length is declared up front, so the body written must be exactly
                // these bytes.
                exchange.sendResponseHeaders(200, auth.length);
                exchange.getResponseBody().write(auth);
            }
            // Closing the exchange completes the response in both branches.
            exchange.close();
        });
        // Returned already running; with no executor set, requests are handled on the server's own
        // dispatcher thread.
        site.start();
        return site;
    }
}
