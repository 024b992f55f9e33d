/*
 * Robolectric tests that drive the HTTP helpers set up by AppHelper.initNoHttp against a local
 * server, which is started once for the class and stopped after its last test. Every request goes
 * through await, which subscribes and blocks until the Flowable terminates, so each assertion
 * reads a finished stream. Each test uses its own what number, because the calls here cancel
 * requests and read kept responses by that number (cancelRequest(9), getResponse(11)). The @Before
 * method sets the privatization target and re-runs initNoHttp before every test, so each test
 * starts from that setup even after a test installs its own configuration.
 */
package com.brivatia.peanuthull.utils;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.Base64;

import com.brivatia.nohttp.bean.DownloadRequestBean;
import com.brivatia.nohttp.bean.RequestBean;
import com.brivatia.nohttp.bean.ResponseInterceptorResult;
import com.brivatia.nohttp.bean.UploadRequestBean;
import com.brivatia.nohttp.config.RequestConfig;
import com.brivatia.nohttp.constant.RequestMethod;
import com.brivatia.nohttp.interceptor.ResponseInterceptor;
import com.brivatia.nohttp.listener.DefaultDownloadListener;
import com.brivatia.nohttp.listener.IUploadListener;
import com.brivatia.nohttp.request.HttpRequestUtils;
import com.brivatia.nohttp.throwable.ApiException;
import com.brivatia.peanuthull.AppTestSupport;
import com.brivatia.peanuthull.interceptor.PrivatizationInterceptorImpl;
import com.brivatia.peanuthull.nohttp.NoHttpRequestUtils;
import com.brivatia.peanuthull.nohttp.SSLContextUtil;
import com.brivatia.peanuthull.server.PeanuthullServer;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.google.gson.JsonParser;
import com.umeng.commonsdk.utils.UMUtils;
import com.yanzhenjie.nohttp.rest.Response;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Flowable;
import io.reactivex.subscribers.TestSubscriber;

import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The other build's HTTP library (com.brivatia.nohttp) set up by AppHelper.initNoHttp, against the
 * server stand-in: its host api.backend.example is rewritten by the privatization interceptor.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {
    /**
     * HTTPS base for every request here, except the no-answer test, which uses plain HTTP to the
     * same host.
     */
    private static final String API = "https://api.backend.example";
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
    public void initNoHttp() {
        // Set before initNoHttp so that the interceptor already holds the target taken from the
        // peanuthull.api system property when the first request goes out.
        PrivatizationInterceptorImpl.getInstance().setPrivatizationUrl(System.getProperty("peanuthull.api"));
        AppHelper.initNoHttp(app);
    }

    @Test
    public void everyRequestCarriesTheConfiguredChannelAndUserAgent() {
        // The echo endpoint returns the request's headers as JSON, and the test reads them by
        // lower-case name. Both values must equal what the app derives itself: the channel from
        // UMUtils and the user agent from UIUtils.
        JsonObject headers = json(await(NoHttpRequestUtils.callRealRequest(new RequestBean<String>(API + "/echo", 1)))).getAsJsonObject("headers");
        assertEquals(UMUtils.getChannelByXML(app), headers.get("x-channel").getAsString());
        assertEquals(UIUtils.getUserAgent(app), headers.get("user-agent").getAsString());
    }

    @Test
    public void theRequestInterceptorAppliesTheTokenAndRefreshesItOnUnauthorized() {
        // Logs in first so that a refresh token exists. Without it, the refresh after the
        // unauthorized answer would have nothing to use, and the request could not succeed.
        AppTestSupport.logIn("alice", "alice1234");
        // The payload's exp is the current time in seconds plus 3600. At 1000000 s, for example,
        // it gives 1003600, so the client treats the token as unexpired and sends it as it is
        // instead of refreshing it first.
        String payload = "{\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + ",\"isa\":0,\"uid\":\"10001\",\"ser\":\""
                + System.getProperty("peanuthull.api") + "\"}";
        // Three dot-separated parts, where only the middle one carries data: the payload in Base64
        // without line breaks. The first and last parts are single fixed letters, so the server
        // has never issued this token.
        String forged = "a." + Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP) + ".c";
        RefreshTokenUtils.getInstance().setAccessToken(forged);
        // The token goes through the header interceptor. The assertions expect the sub-account
        // list in the answer and a new access token afterwards, so the unauthorized answer must
        // have led to a refresh and a retry.
        TestSubscriber<String> result = await(NoHttpRequestUtils.callRequestWithHeaderInterceptor(new RequestBean<>(API + "/mapi/account/sub-account", 2)));
        assertTrue(result.values().get(0).contains("bob"));
        assertNotEquals(forged, RefreshTokenUtils.getInstance().getAccessToken());
    }

    @Test
    public void aRedirectCarriesTheTokenOnlyToTheSameHost() throws Exception {
        // The token is set directly, without a login, because only the echoed Authorization header
        // matters in this test.
        RefreshTokenUtils.getInstance().setAccessToken("a.b.c");
        HttpServer site = AppTestSupport.redirectSite();
        // The redirect site listens on a port the system picked, so the URLs are built from the
        // port it actually bound.
        int port = site.getAddress().getPort();
        try {
            // The query names the host that /go redirects to. The first request stays on the same
            // IP and expects "Bearer a.b.c" echoed back. The second names a different host name
            // and expects the string "null", meaning the header did not follow the redirect.
            String url = "http://127.0.0.1:" + port + "/go?";
            assertEquals("Bearer a.b.c", await(NoHttpRequestUtils.callRealRequestWithHeader(new RequestBean<String>(url + "127.0.0.1", 20))).values().get(0));
            assertEquals("null", await(NoHttpRequestUtils.callRealRequestWithHeader(new RequestBean<String>(url + "localhost", 21))).values().get(0));
        } finally {
            // Stopped in finally so that a failed assertion still frees the port.
            site.stop(0);
        }
    }

    @Test
    public void aRequestWithoutInterceptorsGoesOutWithoutTheToken() {
        AppTestSupport.logIn("alice", "alice1234");
        // callRealRequest attaches no token, so the logged-in session does not help. The 401
        // arrives as an ApiException that keeps the status and the server's error text.
        ApiException unauthorized = error(NoHttpRequestUtils.callRealRequest(new RequestBean<String>(API + "/mapi/account/sub-account", 3)));
        assertEquals(401, unauthorized.getErrorCode());
        assertTrue(unauthorized.getErrorMsg().contains("authorization/invalid_token"));
        // The same URL through callRealRequestWithHeader carries the fresh login token and gets
        // the sub-account list.
        assertTrue(await(NoHttpRequestUtils.callRealRequestWithHeader(new RequestBean<String>(API + "/mapi/account/sub-account", 4))).values().get(0).contains("bob"));
    }

    @Test
    public void aDownloadReportsProgressAndEndsInTheFile() throws Exception {
        List<Integer> progress = new ArrayList<>();
        AtomicReference<String> path = new AtomicReference<>();
        // Downloads into the app's cache directory as p.apk. The listener records every percentage
        // it reports and the final path, which later assertions rely on.
        HttpRequestUtils.downloadRequest(new DownloadRequestBean(API + "/download/peanuthull.apk", 5, app.getCacheDir().getPath(), "p.apk", false, true),
                new DefaultDownloadListener() {
                    @Override
                    public void onProgress(int what, int percent, long fileCount, long speed) {
                        progress.add(percent);
                    }

                    @Override
                    public void onFinish(int what, String filePath) {
                        path.set(filePath);
                    }
                });
        // onFinish is the only place the path is set, so waiting for it waits for the end of the
        // download.
        waitFor(() -> path.get() != null);
        // Only the last reported percentage is checked, because how many steps come before it
        // depends on chunking.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals("peanuthull upgrade package (stand-in)", new String(Files.readAllBytes(new File(path.get()).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aCancelledDownloadEndsItsStreamWithoutAFile() {
        // test() subscribes at once, and the cancel for what 19 follows right away. The assertions
        // expect the stream to complete with no path emitted, not to end in an error.
        TestSubscriber<String> download = HttpRequestUtils.downloadRequest(
                new DownloadRequestBean(API + "/download/peanuthull.apk", 19, app.getCacheDir().getPath(), "c.apk", false, true)).test();
        HttpRequestUtils.cancelDownloadRequest(19);
        waitFor(download::isTerminated);
        download.assertNoValues().assertComplete();
    }

    @Test
    public void anUploadSendsAFileBytesOrABitmapAsThePartFile() throws Exception {
        File file = new File(app.getCacheDir(), "report.txt");
        // The text "twelve bytes" is 12 ASCII characters, so its UTF-8 form is 12 bytes, which the
        // server reports as size 12.
        Files.write(file.toPath(), "twelve bytes".getBytes(StandardCharsets.UTF_8));
        UploadRequestBean fromFile = upload(6);
        fromFile.setFile(file, "report.txt");
        List<String> events = new ArrayList<>();
        fromFile.setUploadListener(new IUploadListener() {
            public void onStart() {
                events.add("start");
            }

            public void onProgress(int progress) {
                events.add(String.valueOf(progress));
            }

            public void onFinish() {
                events.add("finish");
            }

            public void onError(Exception exception) {
                events.add("error");
            }

            public void onCancel() {
                events.add("cancel");
            }
        });
        assertEquals("{\"name\":\"report.txt\",\"size\":12,\"type\":\"text/plain\"}", await(HttpRequestUtils.uploadRequest(fromFile)).values().get(0));
        // For a 12-byte body, the listener is expected to report exactly one progress step, 100,
        // between start and finish.
        assertEquals("[start, 100, finish]", events.toString());

        UploadRequestBean fromBytes = upload(7);
        // A part made from raw bytes is expected to reach the server typed
        // application/octet-stream, under the name given here.
        fromBytes.setBytes(new byte[]{1, 2, 3}, "raw.bin");
        // setKeepResponse lets the body be fetched again later through getUploadResponse with the
        // same what.
        fromBytes.setKeepResponse(true);
        String answer = await(HttpRequestUtils.uploadRequest(fromBytes)).values().get(0);
        assertEquals("{\"name\":\"raw.bin\",\"size\":3,\"type\":\"application/octet-stream\"}", answer);
        assertEquals(answer, HttpRequestUtils.getUploadResponse(7).get());

        UploadRequestBean fromBitmap = upload(8);
        // A 4x4 ARGB bitmap is sent as PNG. Only a positive size is checked, because the encoded
        // length depends on the encoder.
        fromBitmap.setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "face.png");
        JsonObject image = json(await(HttpRequestUtils.uploadRequest(fromBitmap)));
        assertEquals("image/png", image.get("type").getAsString());
        assertTrue(image.get("size").getAsInt() > 0);
    }

    @Test
    public void aRequestCancelledByItsWhatAnswersNothing() {
        // Request 9 is subscribed and cancelled at once. Request 10 is then awaited, and a further
        // 500 ms pass, so a late answer to 9 would have had time to arrive.
        TestSubscriber<String> cancelled = NoHttpRequestUtils.callRealRequest(new RequestBean<String>(API + "/echo", 9)).test();
        HttpRequestUtils.cancelRequest(9);
        await(NoHttpRequestUtils.callRealRequest(new RequestBean<String>(API + "/echo", 10)));
        long until = System.currentTimeMillis() + 500;
        // Used as a plain 500 ms wait: the condition becomes true only once the deadline passes.
        waitFor(() -> System.currentTimeMillis() > until);
        // assertEmpty demands no values, no errors and no completion. Unlike the cancelled
        // download, a cancelled request never terminates at all.
        cancelled.assertEmpty();
    }

    @Test
    public void aKeptResponseIsReadOnceByItsWhat() {
        RequestBean<String> bean = new RequestBean<>(API + "/echo", 11);
        bean.setKeepResponse(true);
        String body = await(NoHttpRequestUtils.callRealRequest(bean)).values().get(0);
        // Available only because setKeepResponse(true) was set on the bean before the call.
        Response<String> kept = HttpRequestUtils.getResponse(11);
        assertEquals(body, kept.get());
        assertEquals(200, kept.getHeaders().getResponseCode());
        // A second read of the same what gives null, so a kept response can be taken only once.
        assertNull(HttpRequestUtils.getResponse(11));
    }

    @Test
    public void aSuccessEmitsTheBodyOrTheStatusUnlessItsCodeIsHandledAsAnError() {
        RequestBean<String> head = new RequestBean<>(API + "/echo", 12);
        head.setRequestMethod(RequestMethod.HEAD);
        // A HEAD answer has no body, so the stream emits the status code as text, "200".
        assertEquals("200", await(NoHttpRequestUtils.callRealRequest(head)).values().get(0));

        RequestBean<String> handled = new RequestBean<>(API + "/echo", 13);
        // Marks 200 as a status to treat as an error, so a normal echo answer becomes an
        // ApiException. The error keeps the status as its code and the body as its message.
        handled.setHandleErrorResponseCode(200);
        ApiException error = error(NoHttpRequestUtils.callRealRequest(handled));
        assertEquals(200, error.getErrorCode());
        assertTrue(error.getErrorMsg().contains("\"method\":\"GET\""));
    }

    @Test
    public void aConvertFactoryMakesTheResultAndItsFailureAnError() {
        RequestBean<JsonObject> converted = new RequestBean<>(API + "/echo?page=2", 14);
        // The converter turns the body into a JsonObject, and the page=2 query comes back in the
        // echo under "query".
        converted.setConvert(JsonObject.class, (body, cls) -> JsonParser.parseString(body).getAsJsonObject());
        assertEquals("2", await(NoHttpRequestUtils.callRealRequest(converted)).values().get(0).getAsJsonObject("query").get("page").getAsString());

        RequestBean<JsonObject> failing = new RequestBean<>(API + "/echo", 15);
        // A converter that throws turns the answer into an ApiException that carries the HTTP
        // status, 200, and the exception's own message.
        failing.setConvert(JsonObject.class, (body, cls) -> {
            throw new IllegalArgumentException("not a bean");
        });
        ApiException error = error(NoHttpRequestUtils.callRealRequest(failing));
        assertEquals(200, error.getErrorCode());
        assertEquals("not a bean", error.getErrorMsg());
    }

    @Test
    public void noAnswerIsAnErrorWithCode1000AndItsCause() {
        // Plain HTTP to the HTTPS host. The test expects the transport failure as code 1000, with
        // the IOException kept as the cause.
        ApiException error = error(NoHttpRequestUtils.callRealRequest(new RequestBean<String>("http://api.backend.example/echo", 16)));
        assertEquals(1000, error.getErrorCode());
        assertTrue(error.getCause() instanceof java.io.IOException);
    }

    @Test
    public void aResponseInterceptorTurnsAnAnswerIntoAnErrorUnlessTheRequestOptsOut() {
        // Replaces the global configuration with the same SSL context and interceptor plus a
        // response interceptor that rejects every answer with 499.
        HttpRequestUtils.initialize(RequestConfig.newBuilder(app)
                .sslContext(SSLContextUtil.getSSlContext())
                .builderPrivatizationInterceptor(PrivatizationInterceptorImpl.getInstance())
                .builderResponseInterceptor(new ResponseInterceptor() {
                    @Override
                    public <T> ResponseInterceptorResult intercept(RequestBean<T> requestBean, Response<String> response) {
                        return new ResponseInterceptorResult(true, new ApiException(499, "intercepted"));
                    }
                }).build());
        // doRealRequest applies the response interceptor, so even a normal echo fails with 499.
        assertEquals(499, error(HttpRequestUtils.doRealRequest(new RequestBean<String>(API + "/echo", 17))).getErrorCode());
        // The same interceptor is still installed here, so NoHttpRequestUtils.callRealRequest is
        // expected to opt out of response interception and return the echo body.
        assertTrue(await(NoHttpRequestUtils.callRealRequest(new RequestBean<String>(API + "/echo", 18))).values().get(0).contains("GET"));
    }

    /**
     * Upload beans need POST set explicitly, so this helper builds one for /upload with the given
     * what.
     */
    private UploadRequestBean upload(int what) {
        UploadRequestBean bean = new UploadRequestBean(API + "/upload", what);
        bean.setRequestMethod(RequestMethod.POST);
        return bean;
    }

    private static <T> TestSubscriber<T> await(Flowable<T> flowable) {
        // test() subscribes at once, and waitFor polls until the subscriber has completed or
        // failed. The values and errors are final by the time the subscriber is returned.
        TestSubscriber<T> subscriber = flowable.test();
        waitFor(subscriber::isTerminated);
        return subscriber;
    }

    private static ApiException error(Flowable<?> flowable) {
        // Casts the first error. A stream that succeeded makes get(0) throw, and an error of
        // another type makes the cast throw, so either case fails the test.
        return (ApiException) await(flowable).errors().get(0);
    }

    private static JsonObject json(TestSubscriber<String> subscriber) {
        // Parses only the first emitted value, which these tests expect to be a JSON object.
        return JsonParser.parseString(subscriber.values().get(0)).getAsJsonObject();
    }
}
