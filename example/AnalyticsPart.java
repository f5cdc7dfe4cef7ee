import android.app.Activity;
import android.os.Looper;

import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;

import localserver.AnalyticsUploadServer;

import org.robolectric.Shadows;

import java.util.Collections;

/**
 * The game's analytics part: Init, a few events and a screen, then an upload to the local stand-in
 * of the analytics upload service, whose received events are printed.
 */
public class AnalyticsPart {
    static void run(Activity activity) throws Exception {
        AnalyticsUploadServer server = new AnalyticsUploadServer();
        // Set before Init and cleared in the finally block, so later parts never see this server's
        // URL.
        System.setProperty("topaz.upload.url", server.url());
        try {
            AnalyticsWrapper.Init(activity, false, "example-app-key", "player-42",
                    "00000000-0000-0000-0000-000000000001", "00000000-0000-0000-0000-000000000002",
                    "2024-03-01T12:00:00Z", "1.0.0", "1", false,
                    length -> System.out.println("Analytics session closed, length " + length + " s"), null);
            // Lets the main looper run the session start that Init posted.
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            AnalyticsWrapper.SetExtraData(Collections.singletonMap("build", "example"));
            AnalyticsWrapper.LogEvent("game_started", new String[] {"mode"}, new String[] {"story"}, 1, false);
            AnalyticsWrapper.LogEvent("tutorial_completed", Collections.singletonMap("step", "5"), true);
            AnalyticsWrapper.TrackScreen("MainMenu");
            AnalyticsWrapper.TriggerAllEventsUpload();
            // Waits up to 10000 ms (10 s) for the line with the screen logged last, so the prints
            // below run after the upload arrived.
            server.awaitLine("MainMenu", 10000);

            System.out.println("Analytics IsFirstRun=" + AnalyticsWrapper.IsFirstRun()
                    + " GetSessionCount=" + AnalyticsWrapper.GetSessionCount());
            System.out.println("Analytics upload headers: " + server.headers());
            for (String line : server.lines()) {
                System.out.println("Analytics server received: " + line);
            }
        } finally {
            // Runs even when Init or the wait throws, so the server never outlives this part.
            server.stop();
            System.clearProperty("topaz.upload.url");
        }
    }
}
