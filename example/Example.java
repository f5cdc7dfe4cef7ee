import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the Unity game's part under Robolectric. It starts an Activity, hands it to the
 * plug-ins as UnityPlayer.currentActivity, calls them the way the game calls them and prints what
 * they hand back (UnityPlayer prints each UnitySendMessage). This is the game as built for Google Play;
 * FlexionExample is the same game built for the Flexion store, which runs in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // The plug-ins read UnityPlayer.currentActivity, so it is set before any part runs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        BackupAndContactsPart.run(activity);
        AnalyticsPart.run(activity);
        RemoteConfigPart.run(activity);
        BillingPart.run(activity);
        AmazonXiaomiPart.run(activity);
        NotificationsPart.run(activity);
        // PurchasesPart is the only part here that initializes UnityPurchasesWrapper; the Flexion
        // store needs a JVM of its own in FlexionExample.
        PurchasesPart.run(activity);
    }
}
