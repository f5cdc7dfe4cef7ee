/*
 * Exercises AnalyticsWrapper under Robolectric and sends its uploads to a local
 * AnalyticsUploadServer, whose address reaches the client through the topaz.upload.url system
 * property. A test calls init and idles the main looper so the posted session start runs. It then
 * triggers an upload and reads the JSON lines and request headers the server received. The close
 * callback handed to Init records the session length and counts down a latch, so a test can pause
 * the activity and wait for the close. Singletons and static fields outlive a test in one sandbox,
 * so tearDown clears them, partly by reflection, before the next test runs.
 */
package com.beltatia.platform_unity.services.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.beltatia.platform.PlatformIdentification;
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever;
import com.beltatia.platform.services.analytics.AnalyticsManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import localserver.AnalyticsUploadServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsWrapperTest {
    /**
     * Passed to Init as the first-install id and expected back unchanged from
     * getLegacyFirstInstallId.
     */
    private static final String FIRST_INSTALL_ID = "11111111-1111-1111-1111-111111111111";
    private final AnalyticsUploadServer server;
    /**
     * JUnit makes a new instance per test, so each test gets its own activity, already resumed by
     * setup(); controller.pause() later ends the session.
     */
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    private final Activity activity = controller.get();
    private final CountDownLatch sessionClosed = new CountDownLatch(1);
    /**
     * Written by the close callback and read by the test thread, hence volatile; -1 means no close
     * has been reported yet.
     */
    private volatile double sessionLength = -1;

    public AnalyticsWrapperTest() throws Exception {
        server = new AnalyticsUploadServer();
        // Set in the constructor so the URL is in place before any init; the failed-upload test
        // shows the property is read again for later uploads, not only at init.
        System.setProperty("topaz.upload.url", server.url());
    }

    /** Static state lives on across tests in one Robolectric sandbox: start each test from nothing. */
    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("topaz.upload.url");
        AnalyticsWrapper.instance = null;
        AnalyticsManager.instance = null;
        // resetInternalState is private and static, so it is made accessible and invoked with a
        // null receiver.
        Method reset = Class.forName("com.beltatia.platform.services.analytics.topaz.TopazClient").getDeclaredMethod("resetInternalState");
        reset.setAccessible(true);
        reset.invoke(null);
        Field firstRun = Class.forName("com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever").getDeclaredField("isFirstRun");
        firstRun.setAccessible(true);
        // Nulling the static isFirstRun makes the next init decide first-run afresh, which the
        // first-run assertions in a later test depend on.
        firstRun.set(null, null);
        Field providers = Class.forName("com.beltatia.platform.services.analytics.topaz.LocalyticsProvider").getDeclaredField("instances");
        // Clearing the static instances map keeps providers made for one test's activity from
        // being reused in the next.
        providers.setAccessible(true);
        ((java.util.Map<?, ?>) providers.get(null)).clear();
    }

    private void init() {
        // A full UTC timestamp: the first-run test expects its day part, 2020-05-01, back as the
        // activation date.
        init("2020-05-01T10:00:00Z");
    }

    private void init(String firstInstallDate) {
        AnalyticsWrapper.Init(activity, false, "app-key", "account-7", FIRST_INSTALL_ID,
                "22222222-2222-2222-2222-222222222222", firstInstallDate, "1.0", "1", false,
                length -> {
                    sessionLength = length;
                    sessionClosed.countDown();
                }, null);
    }

    private static JsonObject json(String line) {
        // Checked first so a line that never arrived fails as an assertion instead of inside the
        // parser.
        assertNotNull(line);
        return JsonParser.parseString(line).getAsJsonObject();
    }

    @Test
    public void initOpensSessionUploadsEventsAndReportsTheClose() throws Exception {
        init();
        // Sent before the posted session start runs: queued, then sent once the session opens.
        AnalyticsWrapper.LogEvent("tutorial_done", Collections.singletonMap("step", "3"), true);
        // Same name with unique set: the count at the end shows only the step 3 event is uploaded,
        // so this one and step 5 are dropped.
        AnalyticsWrapper.LogEvent("tutorial_done", Collections.singletonMap("step", "4"), true);
        // Runs the session start posted by Init; the queued step 3 event goes out right after
        // session_open, as the second and third uploaded lines show.
        shadowOf(Looper.getMainLooper()).idle();

        // Merged into later events' attributes: level_up carries level=5 next to its own pairs.
        AnalyticsWrapper.SetExtraData(Collections.singletonMap("level", "5"));
        AnalyticsWrapper.SetHeader(Collections.singletonMap("X-Game", "zoo"));
        AnalyticsWrapper.AddHeaderModifier("X-Extra", "on");
        // A count of 2 takes only the first two key/value pairs, so coins=10 and gems=2 are sent
        // and unused/x is not.
        AnalyticsWrapper.LogEvent("level_up", new String[] {"coins", "gems", "unused"}, new String[] {"10", "2", "x"}, 2, false);
        AnalyticsWrapper.LogEvent("tutorial_done", Collections.singletonMap("step", "5"), true);
        AnalyticsWrapper.TrackScreen("Shop");
        AnalyticsWrapper.TriggerAllEventsUpload();

        JsonObject header = json(server.awaitLine("\"type\":\"header\"", 10000));
        assertEquals("app-key", header.get("app_key").getAsString());
        assertEquals("GOOGLE", header.get("platform").getAsString());
        JsonObject levelUp = json(server.awaitLine("\"name\":\"level_up\"", 10000));
        assertEquals(json("{\"coins\":\"10\",\"gems\":\"2\",\"level\":\"5\"}"), levelUp.get("attributes"));
        // Read after level_up has arrived, so the first four entries are in place: header,
        // session_open, the queued step 3 event, then the foreground event.
        List<String> lines = server.lines();
        assertTrue(lines.get(1).contains("session_open"));
        JsonObject tutorial = json(lines.get(2));
        assertEquals("tutorial_done", tutorial.get("name").getAsString());
        // The event logged before the session opened carries event_sent_on_closed_session=true.
        assertEquals(json("{\"step\":\"3\",\"event_sent_on_closed_session\":\"true\"}"), tutorial.get("attributes"));
        assertTrue(lines.get(3).contains("catalog.libs.analytics.AppEnteredForeground"));
        assertEquals(1, lines.stream().filter(l -> l.contains("tutorial_done")).count());
        assertTrue(server.awaitLine("\"name\":\"Shop\"", 10000).contains("\"type\":\"screen\""));
        // Header names are looked up in the casing the server reports them with, so X-Game is read
        // as X-game.
        assertEquals("zoo", server.headers().get(0).get("X-game"));
        assertEquals("on", server.headers().get(0).get("X-extra"));
        // The account id given to Init goes out as the Tfgplayerid request header.
        assertEquals("account-7", server.headers().get(0).get("Tfgplayerid"));

        controller.pause();
        // Pausing ends the session; the callback fires within 10 s, and the background event and
        // session_close lines follow.
        assertTrue(sessionClosed.await(10, TimeUnit.SECONDS));
        assertTrue(sessionLength >= 0);
        assertNotNull(server.awaitLine("catalog.libs.analytics.AppEnteredBackground", 1000));
        assertNotNull(server.awaitLine("session_close", 1000));
    }

    @Test
    public void initGoesOnWithAFirstInstallDateThatDoesNotParse() throws Exception {
        // A date without a time part; Init must still go on, and uploads must still arrive.
        init("2023-07-15");
        shadowOf(Looper.getMainLooper()).idle();
        AnalyticsWrapper.TrackScreen("Shop");
        AnalyticsWrapper.TriggerAllEventsUpload();

        assertNotNull(server.awaitLine("\"name\":\"Shop\"", 10000));
        // An empty first-install date: the session's start day stands in for it.
        assertTrue(AnalyticsInfoRetriever.getLegacyActivationDate(activity).matches("\\d{4}-\\d\\d-\\d\\d"));
    }

    @Test
    public void aManagerWithoutTopazHasNothingToUpload() {
        // Passes if the chain completes without throwing; this manager is built by
        // AnalyticsManager.init directly, not through AnalyticsWrapper.Init.
        AnalyticsManager.init(activity).finishInit().triggerAllEventsUpload();
    }

    @Test
    public void failedUploadKeepsEventsAndReportsTheCloseOnlyOnceDelivered() throws Exception {
        AnalyticsUploadServer down = new AnalyticsUploadServer();
        // Stopping a fresh server leaves its URL with nothing listening, so the uploads in this
        // first phase fail.
        down.stop();
        System.setProperty("topaz.upload.url", down.url());
        init();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();
        // The close is not reported while the upload fails: the callback waits for the
        // session_close to be delivered.
        assertFalse(sessionClosed.await(3, TimeUnit.SECONDS));

        System.setProperty("topaz.upload.url", server.url());
        // After the property switch, uploads reach the live server; the kept events arrive as five
        // lines, session_open second and session_close last.
        AnalyticsWrapper.TriggerAllEventsUpload();
        assertTrue(sessionClosed.await(10, TimeUnit.SECONDS));
        List<String> lines = server.lines();
        assertEquals(5, lines.size());
        assertTrue(lines.get(1).contains("session_open"));
        assertTrue(lines.get(4).contains("session_close"));
    }

    @Test
    public void firstRunSessionCountAndInstallIdentifiers() throws Exception {
        Context context = activity.getApplicationContext();
        init();
        shadowOf(Looper.getMainLooper()).idle();
        AnalyticsWrapper.TriggerAllEventsUpload();
        JsonObject header = json(server.awaitLine("\"type\":\"header\"", 10000));

        // tearDown reset the static state, so this init counts as a first run with one session.
        assertTrue(AnalyticsWrapper.IsFirstRun());
        assertEquals(1, AnalyticsWrapper.GetSessionCount());
        assertEquals(FIRST_INSTALL_ID, AnalyticsInfoRetriever.getLegacyFirstInstallId(context));
        assertEquals("2020-05-01", AnalyticsInfoRetriever.getLegacyActivationDate(context));
        // The install id stored for app-key matches the header's topaz_install_id, and an unknown
        // key yields an empty string.
        assertEquals(header.get("topaz_install_id").getAsString(), PlatformIdentification.getLegacyInstallId(context, "app-key"));
        assertEquals("", PlatformIdentification.getLegacyInstallId(context, "other-key"));

        String[] adId = new String[1];
        // Array holders are used because the lambda cannot assign the test's locals; limited
        // starts true, so the false below proves it was written.
        boolean[] limited = new boolean[] {true};
        Thread background = new Thread(() -> {
            adId[0] = PlatformIdentification.getAdId(context);
            limited[0] = PlatformIdentification.getLimitedAdTrackingEnabled(context);
        });
        background.start();
        background.join();
        // Read on a background thread, the ad id comes back with 36 characters, while the same
        // call on the main thread returns an empty string.
        assertEquals(36, adId[0].length());
        assertFalse(limited[0]);
        assertEquals("", PlatformIdentification.getAdId(context)); // refused on the main thread

        // The last access date stays empty until the session closes, then holds a UTC timestamp to
        // the second.
        assertEquals("", AnalyticsInfoRetriever.getLegacyLastAccessDate(context));
        controller.pause();
        assertNotNull(server.awaitLine("session_close", 10000));
        assertTrue(AnalyticsInfoRetriever.getLegacyLastAccessDate(context).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        // The advertising id kept by AnalyticsInfoRetriever equals the one read on the background
        // thread.
        assertEquals(adId[0], AnalyticsInfoRetriever.getLegacyAdvertisingId());
    }
}
