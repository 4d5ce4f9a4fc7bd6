/*
 * Builds the flat key-value map of app, device, network, screen, battery, identifier and optional
 * sensor data that the SDK reports. The entry point is collectFields, which passes its flag to
 * collectAllFields as the switch for sensor reading. collectAllFields merges, in order, the
 * stored-config fields, the device identifiers, the system and screen values, the package values
 * and the sensor readings. It then records the elapsed time and removes every null entry. Config,
 * session counters and earlier ad identifiers come from the shared PreferenceStore; referrer, ad-ID
 * and OAID values come from static state on ReferrerState, AdIdentifierManager and OaidCollector.
 */
package io.elbevia.sdk.core.internal

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.hardware.Sensor
import android.os.BatteryManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The payload base under the names its callers use. */
internal typealias BaseEvent = AppInfoCollector
internal typealias RequestParams = AppInfoCollector

/**
 * Collects device, screen, battery, app, referrer, OAID, sensor and other metadata fields
 * reported by the SDK.
 */
internal open class AppInfoCollector(
    val context: Context,
    private val storage: PreferenceStore = PreferenceStore.getInstance(context),
) {

    /** The store this payload reads from. */
    val preferences: PreferenceStore get() = storage

    private val logger = WTLoggerProvider.instance
    /**
     * The shared DeviceUtils object, used for the network, CPU, memory, thermal, power-save and
     * background-restriction lookups below.
     */
    private val deviceUtils = DeviceUtils

    @Suppress("DEPRECATION")
    @SuppressLint("HardwareIds")
    suspend fun collectAllFields(includeSensors: Boolean): HashMap<String, Any?> {
        // The request timestamp and the later time_spent value both come from this one instant, so
        // they describe the same collection run.
        val startTime = Date()
        val fields =
            hashMapOf<String, Any?>("sdk_requested_at" to formatIso8601(startTime))
                .apply {
                    // App token / environment / store / referrer / session counters / SDK version
                    putAll(getAppFields())

                    // UUID, ANDROID_ID, MAC, IMEI, ADID, OAID, etc.
                    putAll(getDeviceIds(context))

                    // TELEPHONY_SERVICE is cast without a null check, so collection relies on the
                    // system returning a TelephonyManager here.
                    val telephonyManager =
                        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    val audioInfo = AudioInfoReader.getAudioInfo(context)

                    putAll(
                        mapOf(
                            "api_level" to Build.VERSION.SDK_INT.toString(),
                            "connectivity_type" to deviceUtils.getNetworkType(context),
                            "language" to Locale.getDefault().language,
                            "country" to Locale.getDefault().country,
                            "device_manufacturer" to Build.MANUFACTURER,
                            "device_name" to Build.MODEL,
                            "device_type" to getDeviceType(context),
                            "mcc" to
                                try {
                                    // networkOperator is MCC followed by MNC, for example "310260"
                                    // gives mcc "310". If the operator string is shorter than
                                    // three characters, substring throws and the catch turns the
                                    // value into null, so the key is later dropped.
                                    telephonyManager.networkOperator?.substring(0, 3)
                                } catch (e: Exception) {
                                    null
                                },
                            "mnc" to
                                try {
                                    // With the same "310260" input this gives mnc "260". The MNC
                                    // is taken as everything after the first three characters, so
                                    // both two- and three-digit MNCs are kept whole.
                                    telephonyManager.networkOperator?.substring(3)
                                } catch (e: Exception) {
                                    null
                                },
                            "os_build" to Build.ID,
                            "os_name" to "android",
                            "os_version" to Build.VERSION.RELEASE,
                            "cpu_type" to deviceUtils.getCpuArchitecture(),
                            "cpu_machine" to Build.HARDWARE,
                            "process_id" to android.os.Process.myPid().toString(),
                            "total_ram" to deviceUtils.getMemoryStatus(context).totalRam.toString(),
                            "cpu_lpc" to Runtime.getRuntime().availableProcessors().toString(),
                            "active_cpu_lpc" to deviceUtils.getActiveCpuCount().toString(),
                            "system_uptime" to (SystemClock.elapsedRealtime() / 1000).toInt().toString(),
                            "thermal_state" to deviceUtils.getThermalState(context).name.lowercase(),
                            "low_power_mode" to deviceUtils.isPowerSaveMode(context),
                            "battery_level" to getBatteryLevel(context).toString(),
                            "battery_state" to getBatteryState(context),
                            "time_zone" to TimeZone.getDefault().id,
                            "output_volume" to audioInfo.volume.toString(),
                            "device_sample_rate" to audioInfo.sampleRate?.toString(),
                            "hardware_name" to Build.DISPLAY,
                        ),
                    )

                    // heightDp/widthDp give the display size in density-independent units and
                    // widthPx/heightPx give it in pixels. screen_scale and screen_native_scale
                    // below both repeat the density value.
                    val screenInfo = ScreenInfoProvider.collectScreenInfo(context)
                    putAll(
                        mapOf(
                            "display_height" to screenInfo.heightDp.toString(),
                            "display_width" to screenInfo.widthDp.toString(),
                            "screen_resolution_width" to screenInfo.widthPx.toString(),
                            "screen_resolution_height" to screenInfo.heightPx.toString(),
                            "screen_density" to screenInfo.density,
                            "screen_size" to screenInfo.screenSizeCategory,
                            "screen_format" to screenInfo.screenFormat,
                            "ui_mode" to screenInfo.uiMode,
                            "ui_style" to screenInfo.uiStyle,
                            "screen_scale" to screenInfo.density,
                            "screen_native_scale" to screenInfo.density,
                            "content_size_category" to screenInfo.fontScaleCategory.toString(),
                            "software_dimming" to screenInfo.softwareDimming,
                            "screen_idle_timer" to screenInfo.screenAlwaysOn,
                            "screen_frame_ps" to screenInfo.refreshRate.toString(),
                            "orientation" to screenInfo.orientation.toString(),
                        ),
                    )

                    // Reads PackageInfo directly. getFirstInstallTime and getLastUpdateTime each
                    // fetch it again, so this section queries the package manager three times.
                    val packageInfo = getPackageInfo()
                    val packageName = getPackageName()
                    putAll(
                        mapOf(
                            "app_version" to packageInfo.versionName,
                            "package_name" to packageName,
                            "installed_at" to formatIso8601(getFirstInstallTime()),
                            "application_updated_at" to formatIso8601(getLastUpdateTime()),
                            "application_state" to getApplicationState(context),
                            "application_background_state" to
                                deviceUtils.getBackgroundRestriction(context).name.lowercase(),
                        ),
                    )

                    // Sensor reading can wait up to 3 s per sensor, so it runs only when the
                    // caller asks for it.
                    if (includeSensors) {
                        putAll(getSensorFields(context))
                    }
                }

        // Measured after every section above has finished, including any sensor waits, so
        // time_spent covers the whole collection.
        val endTime = Date()
        val timeSpent = endTime.time - startTime.time
        // Stored as whole seconds by integer division, for example 2500 ms becomes 2. The log line
        // keeps the exact milliseconds.
        fields["time_spent"] = (timeSpent / 1000).toInt()
        logger.info("☑\uFE0F Got All Fields - ($timeSpent ms)")

        // Null values are replaced by a placeholder, and placeholder entries are dropped
        return fields
            .mapValues { (_, v) -> v ?: "---" }
            .filterNot { it.value == "---" }
            .let { HashMap(it) }
    }

    /**
     * includeSensors decides whether sensor fields are included. The result is the filtered map
     * with null entries removed; subclasses override this to add their own section.
     */
    open suspend fun collectFields(includeSensors: Boolean): HashMap<String, Any?> = collectAllFields(includeSensors)

    /** The request body: this payload's map with any null value left out. */
    suspend fun build(includeSensors: Boolean): HashMap<String, Any> =
        HashMap<String, Any>().apply { collectFields(includeSensors).forEach { (k, v) -> if (v != null) put(k, v) } }

    private fun formatIso8601(date: Date): String = DateUtils.formatIso8601(date)

    /** The first install time of the app from PackageInfo */
    fun getFirstInstallTime(): Date = Date(getPackageInfo().firstInstallTime)

    /** The last update time of the app from PackageInfo */
    fun getLastUpdateTime(): Date = Date(getPackageInfo().lastUpdateTime)

    /** Package name of the app */
    fun getPackageName(): String = context.packageName

    /** Version name from PackageInfo */
    val versionName: String? get() = getPackageInfo().versionName

    /** Gets PackageInfo for this app */
    fun getPackageInfo(): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)

    /**
     * App-level fields — app token, environment, store, referrer, session counters,
     * SDK version, wiseId, push token, etc.
     */
    @SuppressLint("HardwareIds")
    suspend fun getAppFields(): HashMap<String, Any?> {
        // With no stored initial config, no app fields are returned and no referrer fetch starts.
        // The device fields in the final map are unaffected.
        val c = storage.initialConfig ?: return hashMapOf()
        val store = c.storeName.value
        // The referrer is fetched here only while ReferrerState reports it as not yet fetched. The
        // referrer fields below read whatever referrer state exists after this call.
        if (!ReferrerState.isReferrerFetched()) {
            ReferrerService(context).fetchReferrer()
        }
        // When no referrer has been stored, the referrer defaults to an organic one built from the
        // store name, for example store "play" gives "utm_source=play&utm_medium=organic".
        // last_session_count is sessionCount minus one, so 5 gives 4. session_length and
        // last_interval turn millisecond durations into whole seconds.
        return hashMapOf(
            "app_token" to c.appToken,
            "environment" to c.environment.name.lowercase(),
            "store_name" to store,
            "push_token" to storage.fcmToken,
            "custom_device_id" to c.customDeviceId,
            "default_tracker" to c.defaultTracker,
            "client_secret" to c.clientSecret,
            "deeplink_enabled" to c.deeplinkEnabled,
            "platform" to "android",
            "framework" to storage.sdkFramework,
            "initiated_by" to storage.platformTag,
            "initiated_version" to storage.sdkVersion,
            "referrer" to (ReferrerState.getReferrerInfo()?.referrer ?: "utm_source=$store&utm_medium=organic"),
            "referrer_api" to "google",
            "referrer_src" to ReferrerState.getReferrerInfo()?.src,
            "referrer_install_time" to ReferrerState.getReferrerInfo()?.installTime?.toString(),
            "referrer_click_time" to ReferrerState.getReferrerInfo()?.clickTime?.toString(),
            "session_count" to storage.sessionCount,
            "last_session_count" to storage.sessionCount - 1,
            "session_length" to (storage.activeDuration / 1000).toInt(),
            "subsession_count" to storage.subSessionCount,
            "last_interval" to (storage.inactiveDuration / 1000).toInt(),
            "cs_id" to storage.getClientSessionId(),
            "next_cs_id" to storage.getNextClientSessionId(),
            "last_session_created_at" to storage.lastSessionStart,
            "last_active_time" to storage.lastActiveTime?.let { formatIso8601(Date(it)) },
            "last_screen_name" to storage.getLastScreen()?.name,
            "wise_id" to storage.wiseId,
        )
    }

    /**
     * Device identifiers — UUID, ANDROID_ID, MAC, IMEI, MEID, SimSerial,
     * GAID/OAID (current + previous), AppSet ID/scope, Firebase ID, GSF ID.
     */
    @SuppressLint("HardwareIds")
    suspend fun getDeviceIds(context: Context): HashMap<String, Any?> {
        // The ad identifier manager is initialized once; the advertising ID is read on every call
        val adIdentifierManager = AdIdentifierManager(context)
        // The initialized flag is static on AdIdentifierManager, so initialize runs only in the
        // first call in the process. fetchAdIdInfo runs on every call, and its result is then read
        // from the static adIdInfo.
        if (!AdIdentifierManager.isInitialized) {
            adIdentifierManager.initialize()
        }
        adIdentifierManager.fetchAdIdInfo()

        // OAID is fetched only when the stored config turns it on and OaidCollector is not yet
        // marked ready. Otherwise the static OaidCollector.adIdInfo from an earlier fetch is used,
        // or null if no fetch has happened.
        if (storage.initialConfig?.oaidEnabled == true && !OaidCollector.isOaidReady) {
            OaidCollector(context).fetchOaid()
        }
        val telephonyInfo = TelephonyInfoReader.readTelephonyInfo(context)
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        val adInfo = AdIdentifierManager.adIdInfo
        val oaidInfo = OaidCollector.adIdInfo

        // takeIf keeps an earlier ID only when it differs from the current stored one. With old
        // "a" and current "a" the value is null, so old_gps_adid is left out. The same rule
        // applies to old_oaid on the next line.
        val oldGps = storage.getOldGaidInfo()?.adId.takeIf { it != storage.getGaidInfo()?.adId }
        val oldOaid = storage.getOldOaidInfo()?.adId.takeIf { it != storage.getOaidInfo()?.adId }

        // The uuid is read straight from shared preferences under DEVICE_ID and is not created
        // here. If it is absent, the null is removed later.
        return hashMapOf(
            "uuid" to storage.preferences.getString(PreferenceKey.DEVICE_ID.key, null),
            "android_id" to androidId,
            "app_set_id" to AdIdentifierManager.appSetId,
            "app_set_scope" to AdIdentifierManager.appSetScope,
            "firebase_id" to AdIdentifierManager.firebaseId,
            "gsf_id" to deviceUtils.getGsfId(context),
            "mac_address" to deviceUtils.getWifiMacAddress(context),
            "imei" to telephonyInfo?.imei,
            "meid" to telephonyInfo?.meid,
            "sim_serial" to telephonyInfo?.simSerialNumber,
            "gps_enabled" to AdIdentifierManager.isGmsAvailable,
            "gps_adid" to adInfo?.adId,
            "old_gps_adid" to oldGps,
            "tracking_enabled" to adInfo?.trackingEnabled,
            "gps_adid_attempt" to adInfo?.attempt?.toString(),
            "gps_adid_src" to adInfo?.source,
            "oaid" to oaidInfo?.adId,
            "old_oaid" to oldOaid,
            "oaid_tracking_enabled" to oaidInfo?.trackingEnabled,
            "oaid_attempt" to oaidInfo?.attempt?.toString(),
            "oaid_src" to oaidInfo?.source,
        )
    }

    /**
     * One-shot sensor readings (heading, gravity, user acceleration, attitude, rotation rate,
     * gyro, magnetic field, acceleration). Collected only when requested.
     */
    suspend fun getSensorFields(context: Context): HashMap<String, Any?> {
        // The seven reads run one after another, each capped at 3000 ms, so the worst case adds
        // about 21 s to collection.
        val sensorHelper = SensorHelper(context)
        // withTimeoutOrNull yields null when a sensor gives no reading in time, and that key is
        // dropped by the final null filter. A missing sensor therefore does not fail the whole
        // map.
        val heading = withTimeoutOrNull(3000) { sensorHelper.readHeading() }
        val gyro = withTimeoutOrNull(3000) { sensorHelper.readSensor(Sensor.TYPE_GYROSCOPE, "Gyroscope") }
        val gravity = withTimeoutOrNull(3000) { sensorHelper.readSensor(Sensor.TYPE_GRAVITY, "Gravity") }
        val attitude = withTimeoutOrNull(3000) { sensorHelper.readRotationVector() }
        val magnetometer =
            withTimeoutOrNull(3000) { sensorHelper.readSensor(Sensor.TYPE_MAGNETIC_FIELD, "Magnetometer") }
        val acceleration =
            withTimeoutOrNull(3000) { sensorHelper.readSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer") }
        val userAcceleration = withTimeoutOrNull(3000) { sensorHelper.readSensor(Sensor.TYPE_LINEAR_ACCELERATION, "Linear Accelerometer") }

        return hashMapOf(
            "device_heading" to heading?.toString(),
            "device_gravity" to gravity?.toMap(),
            "device_user_acceleration" to userAcceleration?.toMap(),
            "device_attitude" to
                attitude?.let {
                    // The rotation vector's x, y and z components are reported under the names
                    // roll, pitch and yaw.
                    mapOf(
                        "roll" to it.x.formatValue(),
                        "pitch" to it.y.formatValue(),
                        "yaw" to it.z.formatValue(),
                    )
                },
            "device_rotation_rate" to gyro?.toMap(),
            "device_gyro_data" to gyro?.toMap(),
            "device_magnetic_data" to magnetometer?.toMap(),
            "device_acceleration" to acceleration?.toMap(),
        )
    }

    /** Determines device type based on configuration. */
    private fun getDeviceType(context: Context): String {
        // The checks run in a fixed order: television UI mode first, then the screen-layout size
        // class, and then a build-string check only when the size class is undefined.
        val config = context.resources.configuration
        // This test comes first, so a TV is reported as "tv" whatever its screen-size class.
        if (config.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION) {
            return "tv"
        }

        return when (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_SMALL, Configuration.SCREENLAYOUT_SIZE_NORMAL -> "mobile"
            Configuration.SCREENLAYOUT_SIZE_LARGE, Configuration.SCREENLAYOUT_SIZE_XLARGE -> "tablet"
            else -> {
                // This branch is reached only for a size class outside small to xlarge. A device
                // string containing "generic" (ignoring case) or a product containing "sdk" gives
                // "pc", and anything else gives "mobile".
                if (Build.DEVICE.contains("generic", ignoreCase = true) ||
                    Build.PRODUCT.contains("sdk")
                ) {
                    "pc"
                } else {
                    "mobile"
                }
            }
        }
    }

    /** Returns the current application state (active/inactive/background) from ActivityManager. */
    private fun getApplicationState(context: Context): String? {
        // Finds this process's own entry among the running processes by matching its PID, and
        // reads its importance level.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // Returns null when the process list or this process's entry is missing. The
        // application_state key is then omitted from the report.
        val appProcesses = activityManager.runningAppProcesses ?: return null
        val myProcess =
            android.os.Process.myPid().let { pid ->
                appProcesses.firstOrNull { it.pid == pid }
            } ?: return null

        // Foreground maps to "active". Visible, perceptible and top-sleeping map to "inactive".
        // Cached, service, foreground-service, gone and can't-save-state map to "background". Any
        // other importance value gives null.
        return when (myProcess.importance) {
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "active"
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE,
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE,
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING,
            -> "inactive"
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED,
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE,
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE,
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE,
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE,
            -> "background"
            else -> null
        }
    }

    /** Returns the battery level in percent, or -1 if it is unavailable. */
    private fun getBatteryLevel(context: Context): Int {
        // registerReceiver with a null receiver only returns the current sticky battery intent and
        // registers nothing. Because the intent is read again for each value, level and state can
        // come from slightly different moments.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1

        // Scales the raw level to a percentage with integer division, for example level 150 of
        // scale 200 gives 75. If either extra is missing, the result is -1, which is reported as
        // "-1" and not removed.
        return if (level == -1 || scale == -1) -1 else level * 100 / scale
    }

    /** Returns the battery state (charging/unplugged/full/unknown). */
    private fun getBatteryState(context: Context): String {
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // Discharging and not-charging are both reported as unplugged. A missing intent or an
        // unrecognised status gives "unknown", so this field is always present.
        return when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> BatteryState.CHARGING
            BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_NOT_CHARGING -> BatteryState.UNPLUGGED
            BatteryManager.BATTERY_STATUS_FULL -> BatteryState.FULL
            else -> BatteryState.UNKNOWN
        }.name.lowercase()
    }
}
