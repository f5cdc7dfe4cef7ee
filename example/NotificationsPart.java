/*
 * Prepares the device, an installed com.google.android.gms package and an active network marked
 * validated, then WorkManager, the AnalyticsManager and a saved NotificationState carrying the
 * configuration and user id. FcmController is created over a NotificationApiService aimed at
 * NotificationServer and asked to register, and the part polls the loaded state until it reports
 * registration or the poll runs out. The server is stopped in finally, so a failure during
 * registration does not leave it running. Last, a RemoteMessage goes to FcmMessageListenerService
 * and every notification the NotificationManager holds is printed.
 */
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.beltatia.platform.services.analytics.AnalyticsManager;
import com.eldatec.libs.notifications.FcmController;
import com.eldatec.libs.notifications.FcmMessageListenerService;
import com.eldatec.libs.notifications.NotificationConfiguration;
import com.eldatec.libs.notifications.NotificationEventSender;
import com.eldatec.libs.notifications.NotificationState;
import com.eldatec.libs.notifications.NotificationStateManager;
import com.eldatec.libs.notifications.NotificationStatePersistence;
import com.eldatec.libs.notifications.network.NotificationApiService;
import com.google.firebase.messaging.RemoteMessage;

import localserver.NotificationServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's part for notifications: it stores its configuration, registers for push messages
 * (the token goes to the notification server stand-in), then a push message reaches the messaging
 * service; prints the token the server got and the notification shown.
 */
class NotificationsPart {

    static void run(Activity activity) throws Exception {
        Context context = activity.getApplicationContext();
        // The device: Play services installed and a working network.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // A PackageInfo with only its package name set is enough for the package manager to list
        // that package as installed.
        shadowOf(context.getPackageManager()).installPackage(playServices);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to getActiveNetwork(), so a lookup of the active network's
        // capabilities finds VALIDATED.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        // The app: WorkManager, analytics and the stored configuration.
        WorkManager.initialize(context, new Configuration.Builder().setExecutor(Runnable::run).build());
        AnalyticsManager analytics = AnalyticsManager.instance != null
                ? AnalyticsManager.instance : (AnalyticsManager) AnalyticsManager.init(activity).finishInit();
        NotificationConfiguration config = new NotificationConfiguration();
        // The same string is used below as the sender of the RemoteMessage.
        config.setGcmProjectNumber("123456789");
        config.setGcmAppName("example-game");
        config.setDefaultIcon(android.R.drawable.ic_dialog_info);
        config.setChannelID("game");
        // Load, change, save: the configuration and user id are stored before FcmController is
        // created, so anything reading the stored state afterwards finds them.
        NotificationState state = NotificationStatePersistence.load(context);
        state.setConfig(config);
        state.setUserId("player-42");
        NotificationStatePersistence.save(context, state);

        NotificationServer server = new NotificationServer();
        try {
            // Companion is how Java reaches a Kotlin companion object; createInstance takes a
            // state manager, the API service pointed at server.url() and an event sender over the
            // shared analytics, and requestRegistration starts the registration.
            FcmController.Companion.createInstance(context, new NotificationStateManager(context),
                    new NotificationApiService(server.url()), new NotificationEventSender(analytics, context))
                    .requestRegistration();
            // Up to 200 rounds of idle plus 50 ms, about 10 seconds; it ends early only when
            // isRegisteredOnTfg on the state object loaded above turns true.
            for (int i = 0; i < 200 && !state.isRegisteredOnTfg(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // Printed whether or not the loop saw registration, so the line also shows a server
            // that got nothing in time.
            System.out.println("Notification server received tokens: " + server.tokens);
        } finally {
            server.stop();
        }

        Map<String, String> data = new HashMap<>();
        data.put("title", "Your energy is full");
        data.put("body", "Come back and play!");
        // setupService creates the service through its lifecycle, then onMessageReceived is called
        // directly with a message whose data holds a title and a body.
        Robolectric.setupService(FcmMessageListenerService.class)
                .onMessageReceived(new RemoteMessage("123456789", data));
        // Runs anything the service posted to the main Looper before the shown notifications are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // One line per notification held by the manager; with none shown, nothing prints.
        for (Notification shown : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification shown: channel=" + shown.getChannelId()
                    + " title=" + shown.extras.getString(Notification.EXTRA_TITLE)
                    + " text=" + shown.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
