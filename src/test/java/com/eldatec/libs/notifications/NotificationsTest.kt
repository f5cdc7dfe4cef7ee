/*
 * Exercises the notification library under Robolectric: FCM token registration through
 * FcmController against a local NotificationServer, display of push and local notifications, and
 * the analytics events and persisted state they leave. Each test starts a new WorkManager and
 * analytics manager, records analytics events with "Notification" in the name, installs the Play
 * services package and marks the active network validated. storeState writes configuration through
 * NotificationStatePersistence before the code runs, and storedState reads the saved JSON back
 * with Gson. The worker runs off the main thread and posts back to it, so tests poll with waitFor,
 * and tearDown waits for running FcmWorker jobs before clearing the process-wide singletons.
 */
package com.eldatec.libs.notifications

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.beltatia.platform.services.analytics.AnalyticsListener
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.eldatec.libs.core.Logger
import com.eldatec.libs.notifications.network.NotificationApiService
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import localserver.NotificationServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own activity, server and
     * event list.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val context: Context = activity.applicationContext
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    /**
     * The shadow lists posted notifications and can switch the app's notification permission, as
     * permissionStatusIsSentWhenItChanges does.
     */
    private val notifications = shadowOf(manager)
    /**
     * Tests give url() to NotificationApiService and read the received tokens from tokens.
     */
    private val server = NotificationServer()
    private val events = mutableListOf<Pair<String, Map<String, String>>>()
    private lateinit var analytics: AnalyticsManager

    @Before
    fun setUp() {
        // registrationStopsWithoutConfigurationOrProjectNumber reads the FcmController warnings
        // from ShadowLog; tearDown switches logging off again.
        Logger.setEnabled(true)
        // WorkManager.initialize throws when an instance already exists, so any instance left by
        // an earlier test is dropped first.
        resetWorkManager()
        // The executor runs each worker task on the thread that submits it rather than on a pool.
        WorkManager.initialize(context, Configuration.Builder().setExecutor { it.run() }.build())
        analytics = AnalyticsManager.init(activity).finishInit() as AnalyticsManager
        analytics.addListener(object : AnalyticsListener {
            override fun onSessionStarted() {}
            override fun onSessionEnded() {}
            override fun onEventPosted(name: String, params: Map<String, String>, unique: Boolean) {
                if (name.contains("Notification")) events += name to params
            }
        })
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }

    /** WorkManager and the analytics manager are process-wide: each test starts from none. */
    @After
    fun tearDown() {
        server.stop()
        // A worker still running would have its database closed under it.
        waitFor { WorkManager.getInstance(context).getWorkInfosByTag(FcmWorker::class.java.name).get().none { it.state == WorkInfo.State.RUNNING } }
        resetWorkManager()
        AnalyticsManager.instance = null
        FcmController.instance = null
        Logger.setEnabled(false)
    }

    private fun resetWorkManager() {
        // WorkManagerImpl keeps its instance in these two static fields. Each field's database is
        // closed before it is nulled, so the next initialize opens a fresh one.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            val field = WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }
            (field.get(null) as WorkManagerImpl?)?.workDatabase?.close()
            field.set(null, null)
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Sets a user and a usable configuration with project number "1234" and channel "game", then
     * applies configure so a test can override one of them, such as an empty project number,
     * before saving.
     */
    private fun storeState(configure: NotificationConfiguration.() -> Unit = {}) {
        val state = NotificationStatePersistence.load(context)
        state.userId = "player-1"
        state.config = NotificationConfiguration().apply {
            gcmProjectNumber = "1234"
            gcmAppName = "game"
            defaultIcon = android.R.drawable.ic_dialog_info
            channelID = "game"
            configure()
        }
        NotificationStatePersistence.save(context, state)
    }

    private fun register(url: String) {
        // A new controller each call, with its API service pointed at url; idle runs whatever the
        // request posted to the main looper.
        FcmController.createInstance(context, NotificationStateManager(context), NotificationApiService(url),
                NotificationEventSender(analytics, context)).requestRegistration()
        idle()
    }

    /** WorkManager works on its own thread and hands the worker to the main thread: runs both until done. */
    private fun waitFor(done: () -> Boolean) {
        // At most 200 rounds of 50 ms, about ten seconds. On timeout it returns quietly and the
        // caller's assertions report the failure.
        repeat(200) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    /**
     * Reads what was actually persisted, rather than the object NotificationStatePersistence.load
     * hands out.
     */
    private fun storedState(): NotificationState = Gson().fromJson(context.getSharedPreferences(
            "com.eldatec.libs.notifications", Context.MODE_PRIVATE).getString("state", null), NotificationState::class.java)

    private fun broadcast(action: String, info: NotificationInfo) {
        // An explicit intent, so only NotificationBroadcastReceiver gets it; the notification
        // travels as JSON under NotificationInfo.TAG.
        context.sendBroadcast(Intent(action).setClass(context, NotificationBroadcastReceiver::class.java)
                .putExtra(NotificationInfo.TAG, info.toJson(context)))
        idle()
    }

    @Test
    fun registrationSendsTokenToServer() {
        storeState()
        register(server.url())
        // The token is sent by the worker, so the test waits for the event that follows.
        waitFor { events.isNotEmpty() }

        // The server received exactly one token, the one Firebase reports.
        assertEquals(listOf(FirebaseMessaging.getInstance().token.result), server.tokens)
        assertEquals(listOf("NotificationTokenSent"), events.map { it.first })
        assertTrue(storedState().isRegistered)
    }

    @Test
    fun registrationStopsWithoutConfigurationOrProjectNumber() {
        // The first call finds no stored state. The second finds a configuration with an empty
        // project number. Each logs its own warning, in that order, and neither sends a token.
        register(server.url())
        storeState { gcmProjectNumber = "" }
        register(server.url())

        assertTrue(server.tokens.isEmpty())
        val warnings = ShadowLog.getLogsForTag("FcmController").map { it.msg }
        assertEquals(listOf("Cannot activate push messages: Configuration not available",
                "Cannot activate push messages: no project number specified"), warnings)
    }

    @Test
    fun refusedRegistrationIsReportedAndNotRecorded() {
        storeState()
        // Stopping the server first makes the token upload fail, which yields
        // NotificationTokenFailed and leaves isRegisteredOnTfg false.
        server.stop()
        register(server.url())
        waitFor { events.isNotEmpty() }

        assertEquals(listOf("NotificationTokenFailed"), events.map { it.first })
        assertFalse(storedState().isRegisteredOnTfg)
    }

    @Test
    fun pushMessageIsShownWithConfigurationAndDismissed() {
        storeState {
            vibrationPattern = longArrayOf(0, 200)
            lightColorArgb = 0xff00ff00.toInt()
            lightOnMs = 300
            lightOffMs = 700
            setSoundEnabled(true)
        }
        // The message's "jobId" becomes the campaign id of the events checked below.
        Robolectric.setupService(FcmMessageListenerService::class.java)
                .onMessageReceived(RemoteMessage("sender", mapOf("title" to "Hi", "body" to "Come back", "jobId" to "job-9")))
        idle()

        val shown = notifications.allNotifications.single()
        // The channel "game" comes from the stored configuration and carries its vibration, light
        // and sound settings.
        val channel = manager.getNotificationChannel("game")
        assertArrayEquals(longArrayOf(0, 200), channel.vibrationPattern)
        assertEquals(0xff00ff00.toInt(), channel.lightColor)
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel.sound)

        // Firing the delete intent removes the notification and queues a dismissal event in the
        // pending events.
        shown.deleteIntent.send()
        idle()
        assertTrue(notifications.allNotifications.isEmpty())

        // Publishing the pending events sends the received and dismissed events, in that order,
        // and empties pendingEvents in the saved state.
        NotificationEventSender(analytics, context).processPendingEvents(NotificationStatePersistence.load(context))
        assertEquals(listOf("catalog.libs.notifications.NotificationReceived", "catalog.libs.notifications.NotificationDismissed"),
                events.map { it.first })
        // The dismissal event reports the push source and the message's jobId as CampaignId.
        assertEquals(listOf("PUSH_NOTIFICATION", "job-9"), listOf(events[1].second["Source"], events[1].second["CampaignId"]))
        assertTrue(storedState().pendingEvents.isEmpty())
    }

    @Test
    fun localNotificationIsShown() {
        broadcast(NotificationBroadcastReceiver.DISPLAY_ACTION, NotificationInfo().withCode("daily").withTitle("Reward")
                .withText("Collect it").withSmallIcon(android.R.drawable.ic_dialog_info).withChannel("rewards"))

        // Local notifications are posted under their code as tag, with id 0.
        val shown = notifications.getNotification("daily", 0)
        assertEquals("Reward", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("rewards", shown.channelId)

        // Without a channel: Android refuses to create one with its reserved default id.
        broadcast(NotificationBroadcastReceiver.DISPLAY_ACTION, NotificationInfo().withCode("weekly").withTitle("Chest")
                .withText("Open it").withSmallIcon(android.R.drawable.ic_dialog_info))
        // The library picks this channel id itself when the info names none.
        val channelId = notifications.getNotification("weekly", 0).channelId
        assertNotEquals(NotificationChannel.DEFAULT_CHANNEL_ID, channelId)
        assertNotNull(manager.getNotificationChannel(channelId))
    }

    @Test
    fun invalidOrDisabledNotificationsAreNotShown() {
        // Every info built below carries app version "2.0" unless overridden. "old" overrides it
        // with "1.0", which differs from the version set here.
        NotificationStatePersistence.load(context).appVersionIdentifier = AppVersionIdentifier("2.0")
        val info = { code: String -> NotificationInfo().withCode(code).withTitle("T").withText("X").withAppVersion("2.0") }
        broadcast(NotificationBroadcastReceiver.DISPLAY_ACTION, info("old").withAppVersion("1.0").withSmallIcon(android.R.drawable.ic_dialog_info))
        // The small icon points at a string resource, not a drawable.
        broadcast(NotificationBroadcastReceiver.DISPLAY_ACTION, info("no-drawable").withSmallIcon(android.R.string.ok))
        // The first image property points at a string resource; the second is a valid drawable.
        val image = { id: Int -> CustomNotification.Property(PropertyType.IMAGE_VIEW_RESOURCE, id.toDouble()) }
        broadcast(NotificationBroadcastReceiver.DISPLAY_ACTION, info("broken-image").withSmallIcon(android.R.drawable.ic_dialog_info)
                .withCustomNotification(CustomNotification(listOf(image(android.R.string.ok), image(android.R.drawable.ic_dialog_info)))))
        // Disables remote notifications just before the push arrives.
        storeState { setShowRemoteNotifications(false) }
        Robolectric.setupService(FcmMessageListenerService::class.java).onMessageReceived(RemoteMessage("sender", mapOf("title" to "Hi")))
        idle()

        // None of the four notifications was posted.
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun permissionStatusIsSentWhenItChanges() {
        val sender = NotificationEventSender(analytics, context)
        val state = NotificationStatePersistence.load(context)
        // The second call has no change to report and sends nothing. Only the change after
        // notifications are disabled sends a second event, and false is saved as lastToggleStatus.
        sender.publishToggleStatus(state)
        sender.publishToggleStatus(state)
        notifications.setNotificationsEnabled(false)
        sender.publishToggleStatus(state)

        assertEquals(listOf("NotificationPermissionYes" to "GRANTED", "NotificationPermissionNo" to "NOT_GRANTED"),
                events.map { it.first to it.second["Status"] })
        assertFalse(storedState().lastToggleStatus)
    }
}
