/*
 * Robolectric tests of the older push handling: payload bytes go into PushReceiver.onReceive or
 * PushIntentService.onReceiveMessageData, and the test reads back the single notification that was
 * posted. Tapping the notification is simulated by sending its contentIntent, and the test then
 * checks the activity started or the URL loaded in an already open web screen. shown() waits until
 * exactly one notification exists and returns the one with id 1, so every push in a test is
 * expected to replace the previous notification under that id.
 */
package com.brivatia.peanuthull;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.brivatia.peanuthull.receiver.PushReceiver;
import com.brivatia.peanuthull.service.PushIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import static com.brivatia.peanuthull.AppTestSupport.idleFor;
import static com.brivatia.peanuthull.AppTestSupport.nextStarted;
import static com.brivatia.peanuthull.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The older version's Getui push: a message becomes a notification; tapping it is routed by StaticReceiver. */
@RunWith(RobolectricTestRunner.class)
public class OldPushTest {
    /**
     * Obtained from the Robolectric application so that every notification posted by the code
     * under test can be read back through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void aPushShowsANotificationWhoseTapOpensItsLinkInTheBrowser() throws Exception {
        // The intent carries action 10001 with the message JSON as UTF-8 bytes in "payload"; with
        // target "_blank", the tap is expected to open the URL outside the app.
        Intent push = new Intent().putExtra("action", 10001).putExtra("payload",
                "{\"title\":\"Offer\",\"content\":\"Half price\",\"url\":\"https://www.example/offer\",\"target\":\"_blank\"}".getBytes(StandardCharsets.UTF_8));
        new PushReceiver().onReceive(app, push);
        Notification notification = shown();
        assertEquals("Offer", shadowOf(notification).getContentTitle());
        assertEquals("Half price", shadowOf(notification).getContentText());

        // Sending the pending intent directly does what a tap on the notification would do.
        notification.contentIntent.send();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example/offer", browser.getDataString());
    }

    @Test
    public void aPushForTheAppItselfLoadsItsLinkInTheOpenWebScreen() throws Exception {
        // A WebActivity is already open on the home page, so a "_self" push should load its URL
        // inside that screen instead of starting a new activity.
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("URL_INIT", "https://www.example/home")).setup().get();
        new PushReceiver().onReceive(app, new Intent().putExtra("action", 10001).putExtra("payload",
                "{\"title\":\"Offer\",\"url\":\"https://www.example/offer\",\"target\":\"_self\"}".getBytes(StandardCharsets.UTF_8)));
        shown().contentIntent.send();
        WebView webView = web.findViewById(R.id.webview);
        // The load may happen after a posted task, so the test polls the WebView's last loaded URL
        // instead of asserting at once.
        waitFor(() -> "https://www.example/offer".equals(shadowOf(webView).getLastLoadedUrl()));
    }

    @Test
    public void aGetuiMessageWithoutATitleIsShownUnderTheAppName() {
        PushIntentService service = Robolectric.buildService(PushIntentService.class).create().get();
        // The message has no title field, so the app name is expected to serve as the title.
        service.onReceiveMessageData(app, new GTTransmitMessage("{\"content\":\"Device online\"}".getBytes(StandardCharsets.UTF_8)));
        assertEquals(app.getString(R.string.app_name), shadowOf(shown()).getContentTitle());
    }

    /** Words such as url or page in the text are no keys: the push is still shown. */
    @Test
    public void aPushWhoseTextNamesAKeyIsStillShown() {
        new PushReceiver().onReceive(app, new Intent().putExtra("action", 10001).putExtra("payload",
                "{\"title\":\"Offer\",\"content\":\"Open the page at this url\"}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("Open the page at this url", shadowOf(shown()).getContentText());
    }

    /** Each Getui message is shown with its own title, text and link, none left from the message before. */
    @Test
    public void eachGetuiMessageIsShownWithItsOwnFields() throws Exception {
        PushIntentService service = Robolectric.buildService(PushIntentService.class).create().get();
        service.onReceiveMessageData(app, new GTTransmitMessage(
                "{\"title\":\"Offer\",\"url\":\"https://www.example/offer\",\"target\":\"_blank\"}".getBytes(StandardCharsets.UTF_8)));
        // Each wait checks for the new message's own text, because the count stays at one while
        // the notification is replaced.
        waitFor(() -> "Offer".equals(String.valueOf(shadowOf(shown()).getContentTitle())));
        service.onReceiveMessageData(app, new GTTransmitMessage("{\"content\":\"Device online\"}".getBytes(StandardCharsets.UTF_8)));
        waitFor(() -> "Device online".equals(String.valueOf(shadowOf(shown()).getContentText())));
        assertEquals(app.getString(R.string.app_name), shadowOf(shown()).getContentTitle());
        shown().contentIntent.send();
        // Idling 100 ms gives any start posted by the tap time to run before the test asserts that
        // nothing was started, since the second message carried no URL.
        idleFor(100);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The text contains the words page and url only as plain text, and the notification must
        // still show it unchanged.
        service.onReceiveMessageData(app, new GTTransmitMessage("{\"content\":\"See its page for the url\"}".getBytes(StandardCharsets.UTF_8)));
        waitFor(() -> "See its page for the url".equals(String.valueOf(shadowOf(shown()).getContentText())));
    }

    /**
     * Waits for exactly one posted notification and returns the one with id 1, so a second
     * notification under another id would make this wait fail.
     */
    private Notification shown() {
        waitFor(() -> shadowOf(notifications).size() == 1);
        return shadowOf(notifications).getNotification(1);
    }
}
