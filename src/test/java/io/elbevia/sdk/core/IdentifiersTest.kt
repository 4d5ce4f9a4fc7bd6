/*
 * Checks that advertising id, app set id, OAID and install referrer values reach the SDK's
 * payloads and getters, and that device values and sensor readings are read and formatted as
 * expected. Play services are replaced by Robolectric shadows whose static device field decides
 * whether an id exists. A content provider returns the OAID, and a binder registered for the Play
 * Store's referrer service answers the referrer request. The SDK keeps these identifiers in
 * process-wide state, so init clears that state, the shadows and the provider's counter before
 * each test. Tests keep only requests carrying this install's device id and wait for the whole
 * start sequence, so requests left over from other tests are not counted.
 */
package io.elbevia.sdk.core

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.Cursor
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.telephony.TelephonyManager
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdClient
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import io.elbevia.sdk.core.internal.AdIdInfo
import io.elbevia.sdk.core.internal.AdIdentifierManager
import io.elbevia.sdk.core.internal.HeadingSensorListener
import io.elbevia.sdk.core.internal.SensorHelper
import io.elbevia.sdk.core.internal.OaidCollector
import io.elbevia.sdk.core.internal.PreferenceKey
import io.elbevia.sdk.core.internal.PreferenceStore
import io.elbevia.sdk.core.internal.ReferrerService
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import java.util.concurrent.atomic.AtomicInteger

/**
 * An id made only of zeros; the test that reports it expects the SDK to treat it as no id at all.
 */
private const val ZERO_ID = "00000000-0000-0000-0000-000000000000"

/** The device's Play services, as far as the advertising id goes: null = not on the device. */
@Implements(AdvertisingIdClient::class)
class ShadowAdvertisingIdClient {
    companion object {
        /**
         * Volatile because the SDK reads it on its own threads while the test sets it.
         */
        @Volatile var device: AdvertisingIdClient.Info? = null

        @JvmStatic @Implementation
        fun getAdvertisingIdInfo(context: Context): AdvertisingIdClient.Info =
            device ?: throw GooglePlayServicesNotAvailableException(1)
    }
}

/** The device's Play services, as far as the app set id goes: null = not on the device. */
@Implements(AppSet::class)
class ShadowAppSet {
    companion object {
        /**
         * Volatile for the same reason: the test writes it and the SDK's threads read it.
         */
        @Volatile var device: AppSetIdInfo? = null

        @JvmStatic @Implementation
        fun getClient(context: Context): AppSetIdClient = object : AppSetIdClient {
            override fun getAppSetIdInfo(): Task<AppSetIdInfo> =
                device?.let { Tasks.forResult(it) } ?: Tasks.forException(GooglePlayServicesNotAvailableException(1))
        }
    }
}

/** A vendor's OAID provider on the device (the authority the OAID plug-in reads). */
class OaidProvider : ContentProvider() {
    companion object {
        /**
         * Null is still returned as a row, with a null cell in the value column.
         */
        @Volatile var oaid: String? = null
        /**
         * Counts reads so a test can show the provider was read exactly once, or never.
         */
        val queries = AtomicInteger()
    }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        queries.incrementAndGet()
        return MatrixCursor(arrayOf("value")).apply { addRow(arrayOf(oaid)) }
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** The Play Store's install referrer service, bound by com.android.installreferrer. */
class PlayStoreReferrerService(private val referrer: String) : IGetInstallReferrerService.Stub() {
    /**
     * Counts calls so a test can show the referrer was requested only once.
     */
    val calls = AtomicInteger()
    /**
     * Each call returns the referrer string and two times in seconds, which the payloads carry in
     * milliseconds: 1_700_000_000 becomes 1700000000000.
     */
    override fun c(request: Bundle?): Bundle = Bundle().apply {
        calls.incrementAndGet()
        putString("install_referrer", referrer)
        putLong("referrer_click_timestamp_seconds", 1_700_000_000)
        putLong("install_begin_timestamp_seconds", 1_700_000_100)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowAdvertisingIdClient::class, ShadowAppSet::class],
    instrumentedPackages = ["com.google.android.gms.ads.identifier", "com.google.android.gms.appset"],
)
class IdentifiersTest {
    private val host = SdkTestHost()
    /**
     * A getter, so each use looks up the store for the current application.
     */
    private val store get() = PreferenceStore.getInstance(host.app)

    init {
        // The process-wide identifier state is cleared before the shadows and provider are set, so
        // no value from a previous test is reused.
        resetProcessIdentifiers()
        ShadowAdvertisingIdClient.device = null
        ShadowAppSet.device = null
        OaidProvider.oaid = null
        OaidProvider.queries.set(0)
        // Registers the provider under the authority that the session later reports as oaid_src.
        Robolectric.setupContentProvider(OaidProvider::class.java, "com.vivo.vms.IdProvider")
    }

    @After
    fun tearDown() = host.close()

    /**
     * Installs the Play Store as a system package, declares its referrer service with the bind
     * intent filter, and routes bindService for that component to the given binder.
     */
    private fun installPlayStore(service: PlayStoreReferrerService) {
        val pm = shadowOf(host.app.packageManager)
        @Suppress("DEPRECATION")
        pm.installPackage(PackageInfo().apply {
            packageName = "com.android.vending"
            versionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.vending"; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        pm.addServiceIfNotPresent(component)
        pm.addIntentFilterForService(component, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        shadowOf(host.app).setComponentNameAndServiceForBindService(component, service)
    }

    /** This install's requests (work left over from an earlier test may reach the server too). */
    private fun records(endpoint: String) = host.records(endpoint).map { it["body"] as Map<*, *> }.filter { it["uuid"] == store.getDeviceId() }

    /**
     * Start counts as finished once each of the four endpoints has a request from this install;
     * heartbeats come last.
     */
    private fun startedSequence() = listOf("sessions", "attributions", "package_infos", "heartbeats").all { records(it).isNotEmpty() }

    /** Starts the SDK and waits for the whole start sequence (its last requests), so little of it outlives the test. */
    private fun startAndAwaitSession(oaidEnabled: Boolean): Map<*, *> {
        ElbeVia.initialize(host.app, host.config().copy(oaidEnabled = oaidEnabled))
        host.waitUntil(what = "the start sequence") { startedSequence() }
        // The first sessions request of this install is the payload checked.
        return records("sessions").first()
    }

    @Test
    fun deviceIdentifiersAndReferrerReachEveryPayloadAndTheGetters() {
        ShadowAdvertisingIdClient.device = AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", false)
        ShadowAppSet.device = AppSetIdInfo("app-set-1", AppSetIdInfo.SCOPE_DEVELOPER)
        OaidProvider.oaid = "oaid-1"
        val playStore = PlayStoreReferrerService("utm_source=ads&utm_campaign=spring")
        installPlayStore(playStore)
        // The previous run stored another advertising id: the user has reset it since.
        store.putPrefValue(PreferenceKey.GAID_INFO, AdIdInfo("old-adid", "service", true, 0))

        // The provider is only read when OAID is enabled in the config.
        val session = startAndAwaitSession(oaidEnabled = true)

        // The old advertising id comes from the stored AdIdInfo. The Info flag false gives
        // tracking_enabled true, and the referrer times are carried as millisecond strings.
        val identifiers = mapOf("gps_adid" to "38400000-8cf0-11bd-b23e-10b96e40000d", "old_gps_adid" to "old-adid",
            "tracking_enabled" to true, "gps_adid_src" to "service", "app_set_id" to "app-set-1", "app_set_scope" to "developer",
            "oaid" to "oaid-1", "oaid_src" to "com.vivo.vms.IdProvider", "oaid_tracking_enabled" to true, "oaid_attempt" to "1",
            "referrer" to "utm_source=ads&utm_campaign=spring", "referrer_src" to "com.android.vending",
            "referrer_click_time" to "1700000000000", "referrer_install_time" to "1700000100000")
        assertEquals(identifiers, session.filterKeys { it in identifiers })
        // Firebase is on the class path but the host app never initialized it: no id.
        assertFalse(session.containsKey("firebase_id"))
        // No key may be sent with a null value.
        assertFalse(session.values.contains(null))

        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", ElbeVia.getADID())
        assertEquals("utm_source=ads&utm_campaign=spring", ElbeVia.getReferrer())
        // Later payloads carry the same values; the referrer and OAID were each read once.
        val later = records("package_infos").first()
        assertEquals(listOf("oaid-1", "app-set-1", "utm_source=ads&utm_campaign=spring"), listOf(later["oaid"], later["app_set_id"], later["referrer"]))
        // One referrer call and one provider query across all the payloads show both values are
        // read once and then reused.
        assertEquals(1, playStore.calls.get())
        assertEquals(1, OaidProvider.queries.get())
    }

    @Test
    fun allZeroIdsCountAsNoneAndWithoutAReferrerTheInstallIsOrganic() {
        // The second argument true sets the limit flag, so tracking_enabled is expected to be
        // false.
        ShadowAdvertisingIdClient.device = AdvertisingIdClient.Info(ZERO_ID, true)
        OaidProvider.oaid = ZERO_ID

        val session = startAndAwaitSession(oaidEnabled = true)

        assertFalse(session.containsKey("gps_adid"))
        assertEquals(false, session["tracking_enabled"])
        assertFalse(session.containsKey("oaid"))
        assertEquals(false, session["oaid_tracking_enabled"])
        assertFalse(session.containsKey("app_set_id"))
        // With no Play Store installed, the session carries an organic referrer with no source,
        // while getReferrer still returns null.
        assertEquals("utm_source=other&utm_medium=organic", session["referrer"])
        assertFalse(session.containsKey("referrer_src"))
        assertNull(ElbeVia.getADID())
        assertNull(ElbeVia.getReferrer())
    }

    @Test
    fun withOaidDisabledTheProviderIsNeverRead() {
        OaidProvider.oaid = "oaid-1"

        val session = startAndAwaitSession(oaidEnabled = false)

        // With OAID disabled the provider is never queried, and no OAID key of any kind is sent.
        assertEquals(0, OaidProvider.queries.get())
        assertFalse(session.keys.any { it.toString().startsWith("oaid") })
        assertFalse(session.containsKey("gps_adid"))
    }

    @Test
    fun devicePayloadCarriesTheDevicesValuesAndReadsSensorsOnlyWherePayloadsAskForThem() {
        // A level of 150 on a scale of 200 is sent as battery_level 75.
        host.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 150)
            .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        // The operator code is sent split into mcc 310 and mnc 260.
        shadowOf(host.app.getSystemService(TelephonyManager::class.java)).setNetworkOperator("310260")
        shadowOf(host.app.packageManager).getInternalMutablePackageInfo(host.app.packageName).versionName = "2.1"
        val sensors = shadowOf(host.app.getSystemService(SensorManager::class.java))
        val gravitySensor = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY).also { sensors.addSensor(it) }
        val gravity = SensorEventBuilder.newBuilder(gravitySensor, floatArrayOf(0.5f, 9.75f, 0f)).build()
        // A gyroscope lying still reads all zeros first; then the device turns.
        val gyroSensor = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE).also { sensors.addSensor(it) }
        val gyro = listOf(floatArrayOf(0f, 0f, 0f), floatArrayOf(0f, 0f, 0.5f)).map { SensorEventBuilder.newBuilder(gyroSensor, it).build() }

        // The shadow's listener registry is not thread-safe: a reading that meets a registration on
        // the SDK's thread is dropped, as a device skips a sample.
        fun report(event: SensorEvent, sensor: Sensor) =
            try { sensors.sendSensorEventToListeners(event, sensor) } catch (e: ConcurrentModificationException) {}

        ElbeVia.initialize(host.app, host.config())
        // The sensors report while any payload listens to them.
        host.waitUntil(what = "the start sequence") {
            report(gravity, gravitySensor)
            gyro.forEach { report(it, gyroSensor) }
            startedSequence()
        }

        val session = records("sessions").first()
        val expected = mapOf("battery_level" to "75", "battery_state" to "charging", "mcc" to "310", "mnc" to "260",
            "app_version" to "2.1", "os_name" to "android", "app_token" to host.settings.appToken, "session_count" to 1.0)
        assertEquals(expected, session.filterKeys { it in expected })
        // The first session reports no time spent.
        assertEquals(0.0, session["time_spent"])
        assertFalse(session.values.contains(null) || session.containsKey("android_id"))
        // The first session does not ask for sensor readings; attributions do.
        assertFalse(session.containsKey("device_gravity"))
        val attribution = records("attributions").first()
        // Sensor values are sent with two decimals: 0.5f becomes 0.50.
        assertEquals(mapOf("x" to "0.50", "y" to "9.75", "z" to "0.00"), attribution["device_gravity"])
        // The gyro's first reading is all zeros, yet the sent value is the later reading of the
        // device turning.
        assertEquals(mapOf("x" to "0.00", "y" to "0.00", "z" to "0.50"), attribution["device_gyro_data"])
    }

    @Test
    fun headingReadEndsOnceWhenNoRotationMatrixCanBeBuilt() {
        val sensors = shadowOf(host.app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }
        val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD).also { sensors.addSensor(it) }
        // In free fall the accelerometer reads no gravity, so no rotation matrix can be built.
        val freeFall = SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, 0f)).build()
        val magnetic = SensorEventBuilder.newBuilder(magnetometer, floatArrayOf(20f, 0f, -40f)).build()

        val heading = runBlocking {
            // UNDISPATCHED runs readHeading up to its first suspension, so its listener is
            // registered before the test looks it up.
            val reading = async(start = CoroutineStart.UNDISPATCHED) { SensorHelper(host.app).readHeading() }
            val listener = sensors.listeners.filterIsInstance<HeadingSensorListener>().first()
            // The last reading was already queued when the one before it ended the read.
            listOf(freeFall, magnetic, magnetic).forEach { listener.onSensorChanged(it) }
            reading.await()
        }
        // No rotation matrix could be built, so the read ends with a null heading, and the reading
        // after the end does not resume it again.
        assertNull(heading)
    }

    companion object {
        /** A new process starts with none of the identifiers the SDK keeps in process-wide state. */
        fun resetProcessIdentifiers() {
            AdIdentifierManager.initialized = false
            AdIdentifierManager.adIdInfo = null
            fun clear(owner: Class<*>, flag: String, value: String) = owner.run {
                // The fields are static, so null is passed as the receiver.
                getDeclaredField(flag).apply { isAccessible = true }.setBoolean(null, false)
                getDeclaredField(value).apply { isAccessible = true }.set(null, null)
            }
            clear(ReferrerService::class.java, "referrerFetched", "referrerInfo")
            clear(OaidCollector::class.java, "oaidReady", "cachedOaidInfo")
        }
    }
}
