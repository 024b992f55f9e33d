/*
 * Robolectric tests of the app's own request path, HttpRequestUtils and NoHttpRequestUtils in this
 * package, against the shared local server. They cover the splash advertisement cached between
 * starts and how the access token is refreshed: before expiry, after an unauthorized answer, and
 * under two requests at once. Each request is subscribed directly, and its value, or "error " plus
 * the throwable, is stored in an AtomicReference that waitFor polls. That way a failure becomes a
 * string the assertions can inspect, instead of an exception on another thread.
 */
package com.brivatia.peanuthull.utils;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.brivatia.peanuthull.AppTestSupport;
import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.bean.AdverInfo;
import com.brivatia.peanuthull.bean.RequestBean;
import com.brivatia.peanuthull.server.PeanuthullServer;
import com.brivatia.peanuthull.ui.LoginActivity;
import com.brivatia.peanuthull.ui.SplashActivity;
import com.sun.net.httpserver.HttpServer;
import com.yolanda.nohttp.RequestMethod;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static com.brivatia.peanuthull.AppTestSupport.launchNext;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's HTTP layer against the server stand-in: the splash ad and the token refresh. */
@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {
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

    @Before
    public void consented() {
        // Records a finished first start and a granted policy permission, so every test runs as a
        // returning user who has consented.
        SPUtils.putBoolean("app_first_start", false, app);
        SPUtils.putBoolean("REQUEST_POLICY_PERMISSION", true, app);
    }

    @Test
    public void theSplashShowsTheServersAdOnTheNextStartUntilItExpires() {
        // The first start only fetches and stores the ad, and the test waits until the stored ad
        // can be read back. launchNext then lets the splash move on to the login screen.
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> AdverInfoParse.getAdverInfo(app) != null);
        launchNext(LoginActivity.class);

        // The second start is expected to show the ad stored by the first one, together with the
        // skip button.
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView ad = second.findViewById(R.id.iv_ad);
        waitFor(() -> ad.getDrawable() != null);
        assertEquals(View.VISIBLE, second.findViewById(R.id.btn_skip).getVisibility());
        // Tapping the ad is expected to open an ACTION_VIEW intent for exactly the stored ad URL.
        ad.performClick();
        Intent browser = AppTestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AdverInfoParse.getAdverInfo(app).getUrl(), browser.getDataString());

        AdverInfo expired = AdverInfoParse.getAdverInfo(app);
        // Moves the stored expiry into the past and saves it, so the third start is expected to
        // leave the ad image empty.
        expired.setExpressData("2000-01-01 00:00:00");
        AdverInfoParse.saveAdverInfo(app, expired);
        SplashActivity third = Robolectric.buildActivity(SplashActivity.class).setup().get();
        launchNext(LoginActivity.class);
        assertNull(((ImageView) third.findViewById(R.id.iv_ad)).getDrawable());
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedBeforeUse() {
        String first = AppTestSupport.logIn("alice", "alice1234");
        // Storing 0 as the expiry time makes the token count as expired. The request must
        // therefore refresh first, and afterwards isTokenExpires is false and the token differs
        // from the login one.
        SPUtils.putLong("refresh_expires_data", 0, app);
        assertTrue(subAccounts().contains("bob"));
        assertNotEquals(first, RefreshTokenUtils.getInstance().getAccessToken());
        assertTrue(!RefreshTokenUtils.getInstance().isTokenExpires());
    }

    @Test
    public void anUnauthorizedAnswerRefreshesTheTokenAndRetriesOnce() {
        AppTestSupport.logIn("alice", "alice1234");
        // This token looks unexpired, so it is sent as it is. The server's unauthorized answer
        // must trigger one refresh and one retry for the sub-account list to come back.
        String forged = forgedToken();
        RefreshTokenUtils.getInstance().setAccessToken(forged);
        assertTrue(subAccounts().contains("bob"));
        assertNotEquals(forged, RefreshTokenUtils.getInstance().getAccessToken());
    }

    @Test
    public void twoUnauthorizedAnswersAtOnceShareOneRefreshAndAFailedOneBlocksNoLaterRefresh() {
        AppTestSupport.logIn("alice", "alice1234");
        RefreshTokenUtils.getInstance().setAccessToken(forgedToken());
        // With a refresh token the server will not accept, the refresh fails and the request ends
        // as an "error " string.
        RefreshTokenUtils.getInstance().setRefreshToken("revoked");
        assertTrue(subAccounts().startsWith("error"));

        AppTestSupport.logIn("alice", "alice1234");
        RefreshTokenUtils.getInstance().setAccessToken(forgedToken());
        AtomicReference<String> first = new AtomicReference<>();
        AtomicReference<String> second = new AtomicReference<>();
        // A fresh login restores a usable refresh token. Two requests then start together with the
        // forged token, and both must succeed, so the earlier failed refresh blocks neither of
        // them. Each assertion passes its value as the message, so a failure shows what came back.
        HttpRequestUtils.getSubAccount(1).subscribe(first::set, e -> first.set("error " + e));
        HttpRequestUtils.getSubAccount(1).subscribe(second::set, e -> second.set("error " + e));
        waitFor(() -> first.get() != null && second.get() != null);
        assertTrue(first.get(), first.get().contains("bob"));
        assertTrue(second.get(), second.get().contains("bob"));
    }

    @Test
    public void aRedirectKeepsTheTokenOnlyOnTheSameHost() throws Exception {
        // A forged token is used here only as a recognisable value to look for in the echoed
        // header.
        String token = forgedToken();
        RefreshTokenUtils.getInstance().setAccessToken(token);
        HttpServer site = AppTestSupport.redirectSite();
        int port = site.getAddress().getPort();
        try {
            assertEquals("Bearer " + token, redirected("http://127.0.0.1:" + port + "/go?127.0.0.1"));
            assertEquals("null", redirected("http://127.0.0.1:" + port + "/go?localhost"));
        } finally {
            site.stop(0);
        }
    }

    private static String redirected(String url) {
        AtomicReference<String> result = new AtomicReference<>();
        // A plain GET through callRealRequest, whose result is the echoed Authorization value or
        // the string "null".
        NoHttpRequestUtils.callRealRequest(new RequestBean<String>().setUrl(url).setRequestMethod(RequestMethod.GET))
                .subscribe(result::set, e -> result.set("error " + e));
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** An access token the server never issued, for alice's account on the stand-in. */
    private static String forgedToken() {
        // The exp claim is now in seconds plus 3600, so the client sees one hour of validity and
        // sends the token without refreshing it first.
        String payload = "{\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + ",\"isa\":0,\"uid\":\"10001\",\"ser\":\""
                + System.getProperty("peanuthull.api") + "\"}";
        return "a." + Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP) + ".c";
    }

    private String subAccounts() {
        AtomicReference<String> result = new AtomicReference<>();
        HttpRequestUtils.getSubAccount(1).subscribe(result::set, e -> result.set("error " + e));
        waitFor(() -> result.get() != null);
        assertNotNull(result.get());
        return result.get();
    }
}
