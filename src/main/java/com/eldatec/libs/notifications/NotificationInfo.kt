/*
 * Describes one notification as a serializable value that callers fill through chained with*
 * methods, each of which changes this instance and returns it. prepareForDisplay merges defaults
 * from a NotificationState's config into some unset fields and then saves the state. toJson
 * records resource names for the drawable ids before Gson writes the object. fromJson, fromBundle
 * and fromIntent read it back and look the ids up again from those names, so JSON meant to be
 * restored must come from toJson. equals and hashCode compare code only.
 */
package com.eldatec.libs.notifications

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import java.io.Serializable
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

class NotificationInfo : Serializable {

    var code: String? = null
        private set

    var campaignId: String? = null
        private set

    @DrawableRes
    var smallIcon = 0
        private set

    /**
     * Entry name, package and type of smallIcon's resource. prepareForSerialization fills them and
     * repairAfterSerialization reads them to rebuild the id.
     */
    private var smallIcon_name: String? = null
    private var smallIcon_defPackage: String? = null
    private var smallIcon_defType: String? = null

    @DrawableRes
    var largeIcon = 0
        private set

    private var largeIcon_name: String? = null
    private var largeIcon_defPackage: String? = null
    private var largeIcon_defType: String? = null

    @ColorInt
    var lightColorArgb = 0
        set(value) {
            field = value
        }

    @ColorInt
    var colorArgb: Int? = null
        private set

    var lightOnMs = 0
        set(value) {
            field = value
        }

    var lightOffMs = 0
        set(value) {
            field = value
        }

    /**
     * Null means no pattern was chosen, which is what lets prepareForDisplay apply the config
     * pattern.
     */
    var vibrationPattern: LongArray? = null
        private set

    @NotificationCompat.NotificationVisibility
    var visibility = Notification.VISIBILITY_PRIVATE
        private set

    /**
     * Null means unset, so prepareForDisplay can still apply the config default; isSoundEnabled
     * reports null as false.
     */
    private var soundEnabled: Boolean? = null

    var priority = NotificationCompat.PRIORITY_DEFAULT
        private set

    var title: String? = null
        private set

    var bigPictureTitle: String? = null
        private set

    var text: String? = null
        private set

    var bigPictureText: String? = null
        private set

    var ticker: String? = null
        private set

    var appVersion: String? = null
        private set

    var isAutoCancel = true
        private set

    @DrawableRes
    var bigPicture: Int? = null
        private set

    private var bigPicture_name: String? = null
    private var bigPicture_defPackage: String? = null
    private var bigPicture_defType: String? = null

    var bigPictureUrl: String? = null
        private set

    var group: String? = null
        private set

    /**
     * After Gson restores this map, numeric values come back as Double, which is why the numeric
     * getExtra overloads accept any Number.
     */
    var extras: MutableMap<String, Any> = LinkedHashMap()
        private set

    var analyticsData: Map<String, String> = emptyMap()
        private set

    var schedule: Long? = null

    /**
     * Gson skips transient fields, so toJson does not write the delays and isTimestamped depends
     * only on values set on this instance.
     */
    @Transient
    val delayInMillis: MutableList<Long> = ArrayList()

    var isTargetMain: Boolean = true
        private set

    var targetActivity: String? = null
        private set

    var customNotification: CustomNotification? = null
        private set

    var channelID: String? = null
        private set

    private var wakeUp = true

    /**
     * Also transient and left out of the JSON; withRandomTexts may set it to null, which
     * prepareForDisplay treats the same as empty.
     */
    @Transient
    var randomTexts: Array<String>? = emptyArray()
        private set

    var isRemote = false
        private set

    fun withCode(code: String?): NotificationInfo {
        this.code = code
        return this
    }

    fun withSmallIcon(@DrawableRes value: Int): NotificationInfo {
        smallIcon = value
        return this
    }

    fun withLargeIcon(@DrawableRes value: Int): NotificationInfo {
        largeIcon = value
        return this
    }

    fun withPriority(value: Int): NotificationInfo {
        // Clamps into the range PRIORITY_MIN to PRIORITY_MAX: 5 becomes 2, -7 becomes -2, and 1
        // stays 1.
        priority = min(NotificationCompat.PRIORITY_MAX, max(NotificationCompat.PRIORITY_MIN, value))
        return this
    }

    fun withVisibility(@NotificationCompat.NotificationVisibility value: Int): NotificationInfo {
        // Clamps into the range VISIBILITY_SECRET to VISIBILITY_PUBLIC, so 4 becomes 1 and -3
        // becomes -1.
        visibility = min(NotificationCompat.VISIBILITY_PUBLIC, max(NotificationCompat.VISIBILITY_SECRET, value))
        return this
    }

    fun withAutoCancel(value: Boolean): NotificationInfo {
        isAutoCancel = value
        return this
    }

    fun withTargetMain(value: Boolean): NotificationInfo {
        isTargetMain = value
        return this
    }

    fun withBigPicture(@DrawableRes value: Int?): NotificationInfo {
        bigPicture = value
        return this
    }

    fun withBigPictureUrl(url: String?): NotificationInfo {
        bigPictureUrl = url
        return this
    }

    fun withColorArgb(@ColorInt value: Int?): NotificationInfo {
        colorArgb = value
        return this
    }

    fun withLights(@ColorInt colorArgb: Int?, onMs: Int?, offMs: Int?): NotificationInfo {
        // A null argument keeps the current value, so callers can change one light setting without
        // knowing the other two.
        lightColorArgb = colorArgb ?: lightColorArgb
        lightOnMs = onMs ?: lightOnMs
        lightOffMs = offMs ?: lightOffMs
        return this
    }

    fun withVibration(vararg pattern: Long): NotificationInfo {
        vibrationPattern = pattern
        return this
    }

    fun withDefaultSound(soundEnabled: Boolean): NotificationInfo {
        this.soundEnabled = soundEnabled
        return this
    }

    fun isSoundEnabled(): Boolean {
        return soundEnabled ?: false
    }

    fun withTitle(value: String?): NotificationInfo {
        title = value
        return this
    }

    fun withBigPictureTitle(value: String?): NotificationInfo {
        bigPictureTitle = value
        return this
    }

    fun withText(value: String?): NotificationInfo {
        text = value
        return this
    }

    fun withTicker(value: String?): NotificationInfo {
        ticker = value
        return this
    }

    fun withBigPictureText(value: String?): NotificationInfo {
        bigPictureText = value
        return this
    }

    /**
     * Only the class name is kept, so the JSON holds a string. Setting a target also clears
     * isTargetMain.
     */
    fun withTargetActivity(activity: Class<out Activity>): NotificationInfo {
        targetActivity = activity.name
        isTargetMain = false
        return this
    }

    fun withGroup(value: String?): NotificationInfo {
        group = value
        return this
    }

    fun hasAnalyticsData(): Boolean {
        return analyticsData.isNotEmpty()
    }

    /**
     * Each withDelay* method replaces the whole list rather than appending to it.
     */
    fun withDelayInMillis(vararg millis: Long): NotificationInfo {
        delayInMillis.clear()
        for (x in millis)
            delayInMillis.add(x)

        return this
    }

    fun withDelayInSeconds(vararg seconds: Long): NotificationInfo {
        delayInMillis.clear()
        for (x in seconds)
            // Each value is converted to milliseconds, e.g. 30 seconds is stored as 30000.
            delayInMillis.add(TimeUnit.SECONDS.toMillis(x))

        return this
    }

    fun withDelayInHours(vararg hours: Long): NotificationInfo {
        delayInMillis.clear()
        for (x in hours)
            delayInMillis.add(TimeUnit.HOURS.toMillis(x))

        return this
    }

    fun withDelayInDays(vararg days: Int): NotificationInfo {
        delayInMillis.clear()
        for (x in days)
            // The Int days are widened before conversion: 2 days is stored as 172800000.
            delayInMillis.add(TimeUnit.DAYS.toMillis(x.toLong()))

        return this
    }

    fun withRandomTexts(texts: Array<String>?): NotificationInfo {
        randomTexts = texts
        return this
    }

    fun withCampaignId(id: String?): NotificationInfo {
        campaignId = id
        return this
    }

    // Resource ids are not stable across builds, so names are stored alongside them for serialization.
    private fun prepareForSerialization(context: Context) {
        val resources = context.resources

        // The getResource*Name calls throw for id 0 or an unknown id. The exception is swallowed
        // and the name fields keep their earlier values.
        try {
            smallIcon_name = resources.getResourceEntryName(smallIcon)
            smallIcon_defType = resources.getResourceTypeName(smallIcon)
            smallIcon_defPackage = resources.getResourcePackageName(smallIcon)
        } catch (e: Exception) {
        }

        try {
            largeIcon_name = resources.getResourceEntryName(largeIcon)
            largeIcon_defType = resources.getResourceTypeName(largeIcon)
            largeIcon_defPackage = resources.getResourcePackageName(largeIcon)
        } catch (e: Exception) {
        }

        try {
            // A null bigPicture skips the lookup, so its name fields stay as they were.
            bigPicture?.let {
                bigPicture_name = resources.getResourceEntryName(it)
                bigPicture_defType = resources.getResourceTypeName(it)
                bigPicture_defPackage = resources.getResourcePackageName(it)
            }
        } catch (e: Exception) {
        }
    }

    private fun repairAfterSerialization(context: Context) {
        val resources = context.resources

        try {
            // getIdentifier returns 0 when nothing matches, which leaves smallIcon at 0 and makes
            // hasRequiredElements false.
            smallIcon = resources.getIdentifier(smallIcon_name, smallIcon_defType, smallIcon_defPackage)
        } catch (e: Exception) {
        }

        try {
            largeIcon = resources.getIdentifier(largeIcon_name, largeIcon_defType, largeIcon_defPackage)
        } catch (e: Exception) { }

        try {
            bigPicture = resources.getIdentifier(bigPicture_name, bigPicture_defType, bigPicture_defPackage)
        } catch (e: Exception) {
        }
    }

    /**
     * Without a config the state is saved as-is and no defaults are applied.
     */
    internal fun prepareForDisplay(context: Context, state: NotificationState) {

        val config = state.getConfig()

        if(config==null)
        {
            NotificationStatePersistence.save(context, state)
            return
        }



        // The config icon is used only while no icon has been set, i.e. while smallIcon is still
        // 0.
        if (smallIcon == 0 && config.getDefaultIcon() != null)
            config.getDefaultIcon()?.let { withSmallIcon(it) }

        if (title == null && config.getDefaultTitle() != null)
            withTitle(config.getDefaultTitle())

        randomTexts?.let {
            if (it.isNotEmpty())
                // Math.random() is below 1, so the index stays within the array: for 3 texts, 0.7
                // gives 2.1 and so index 2. The pick replaces any text set earlier.
                withText(it[(Math.random() * it.size).toInt()])
        }

        val vibPattern = config.getVibrationPattern()

        // The config pattern is used only when none was set. The config array is copied so later
        // edits to it don't reach this instance.
        if (vibrationPattern == null && vibPattern != null)
            withVibration(*vibPattern.copyOf())

        // Unlike the icon and title, the config wake-up value overrides whatever withWakeUp set.
        if (config.getWakeUp() != null)
            config.getWakeUp()?.let { withWakeUp(it) }

        if (soundEnabled == null && config.isSoundEnabled() != null)
            config.isSoundEnabled()?.let { withDefaultSound(it) }

        // Each light value the config provides overrides this instance's value. The other two are
        // passed back unchanged, so each call changes only one setting.
        if (config.getLightColorArgb() != null)
            withLights(config.getLightColorArgb(), lightOnMs, lightOffMs)

        if (config.getLightOnMs() != null)
            withLights(lightColorArgb, config.getLightOnMs(), lightOffMs)

        if (config.getLightOffMs() != null)
            withLights(lightColorArgb, lightOnMs, config.getLightOffMs())

        if (channelID == null && config.getChannelID() != null)
            withChannel(config.getChannelID())


        // The state is saved only after all defaults are applied.
        NotificationStatePersistence.save(context, state)
    }

    fun withRemote(remote: Boolean): NotificationInfo {
        this.isRemote = remote
        return this
    }

    fun shouldWakeUp(): Boolean {
        return wakeUp
    }

    fun withWakeUp(wakeUp : Boolean) : NotificationInfo
    {
        this.wakeUp = wakeUp
        return this
    }


    fun hasExtra(key: String): Boolean {
        return extras.containsKey(key)
    }

    /**
     * A missing key, or a value of another type, returns the default.
     */
    fun getExtra(key: String, defaultValue: Boolean): Boolean {
        val value = extras[key]

        if (value is Boolean)
            return value

        return defaultValue
    }

    fun getExtra(key: String, defaultValue: Int): Int {
        val value = extras[key]

        if (value is Number)
            // Any stored Number is converted by truncation: a restored 3.0 gives 3, and 3.9 also
            // gives 3.
            return value.toInt()

        return defaultValue
    }

    fun getExtra(key: String, defaultValue: Long): Long {
        val value = extras[key]

        if (value is Number)
            return value.toLong()

        return defaultValue
    }

    fun getExtra(key: String, defaultValue: Float): Float {
        val value = extras[key]

        if (value is Number)
            return value.toFloat()

        return defaultValue
    }

    fun getExtra(key: String, defaultValue: Double): Double {
        val value = extras[key]

        if (value is Number)
            return value.toDouble()

        return defaultValue
    }

    fun getExtra(key: String, defaultValue: String): String {
        val value = extras[key]

        if (value is String) {
            return value
        }

        return defaultValue
    }

    fun getExtra(key: String, defaultValue: Any): Any {
        // Returns the stored value whatever its type; only a missing key gives the default.
        return extras[key] ?: defaultValue
    }

    fun withExtras(extras: MutableMap<String, Any>?): NotificationInfo {
        // The given map is kept by reference, so later changes the caller makes to it show up
        // here. Null installs a fresh empty map.
        this.extras = extras ?: LinkedHashMap()
        return this
    }

    fun withExtra(key: String, value: Any): NotificationInfo {
        extras[key] = value
        return this
    }

    fun withCustomNotification(customNotification: CustomNotification): NotificationInfo {
        this.customNotification = customNotification
        return this
    }

    fun withAppVersion(appVersion: String?): NotificationInfo {
        this.appVersion = appVersion
        return this
    }

    fun withAnalyticsData(analyticsData: Map<String, String>?): NotificationInfo {
        this.analyticsData = analyticsData ?: emptyMap()
        return this
    }

    fun isTimestamped(): Boolean {
        return delayInMillis.isNotEmpty()
    }

    fun withChannel(channelID: String?): NotificationInfo {
        this.channelID = channelID
        return this
    }

    fun hasRequiredElements(): Boolean {
        // Needs a non-zero small icon. Without a custom notification it also needs a non-empty
        // title and text; otherwise the custom notification's own check decides.
        return smallIcon != 0 && if (customNotification == null) !TextUtils.isEmpty(title) && !TextUtils.isEmpty(text) else customNotification!!.hasRequiredElements()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as NotificationInfo

        // Only code is compared, so two instances with equal codes, or both with a null code, are
        // equal whatever their other fields.
        if (code != other.code) return false

        return true
    }

    override fun hashCode(): Int {
        return code?.hashCode() ?: 0
    }

    override fun toString(): String {
        return String.format(Locale.US, "NotificationInfo[id=%s]", code)
    }

    fun toJson(context: Context): String {
        // This writes the resource-name fields of this instance before Gson reads them.
        prepareForSerialization(context)
        return GSON.toJson(this)
    }

    companion object {
        const val TAG = "com.eldatec.libs.notifications.extra.notification_info"
        private val GSON = Gson()

        fun fromJson(content: String?, context: Context): NotificationInfo? {
            // Null or empty content gives null without calling Gson. Otherwise the resource ids
            // are rebuilt from the stored names for this context.
            val result = if (TextUtils.isEmpty(content)) null else GSON.fromJson(content, NotificationInfo::class.java)
            result?.repairAfterSerialization(context)
            return result
        }

        fun fromBundle(bundle: Bundle?, context: Context): NotificationInfo? {
            // Expects the JSON string under the TAG key. A missing bundle or key leads to null
            // through fromJson.
            return fromJson(bundle?.getString(TAG), context)
        }

        @JvmStatic
        fun fromIntent(intent: Intent?, context: Context): NotificationInfo? {
            return fromBundle(intent?.extras, context)
        }
    }
}
