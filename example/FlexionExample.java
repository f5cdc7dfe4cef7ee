import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game as built for the Flexion store (a game build starts one store): under Robolectric it
 * starts an Activity, sets UnityPlayer.currentActivity and runs the game's purchases part.
 */
@RunWith(RobolectricTestRunner.class)
public class FlexionExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The only part run in this test, since UnityPurchasesWrapper must not already be
        // initialized with another store.
        FlexionPart.run(activity);
    }
}
