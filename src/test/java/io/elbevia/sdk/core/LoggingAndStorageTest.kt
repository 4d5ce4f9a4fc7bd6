package io.elbevia.sdk.core

import android.content.Context
import io.elbevia.sdk.core.internal.PreferenceKey
import io.elbevia.sdk.core.internal.PreferenceStore
import io.elbevia.sdk.core.internal.WTLogger
import io.elbevia.sdk.core.models.WTLogLevel
import io.elbevia.sdk.core.resources.WTLoggerOutput
import io.elbevia.sdk.core.utils.wrapper.ResourceWrapper
import java.io.File
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SDK's log outputs, a wrapper's framework and version, and the backup check of its storage. */
@RunWith(RobolectricTestRunner::class)
class LoggingAndStorageTest {
    private val host = SdkTestHost()
    /**
     * Each entry keeps the level and the message only; the tag and throwable are dropped by the
     * output below.
     */
    private val lines = Collections.synchronizedList(mutableListOf<Pair<WTLogLevel, String>>())
    private val output = object : WTLoggerOutput {
        override fun log(level: WTLogLevel, tag: String, message: String, throwable: Throwable?) {
            lines += level to message
        }
    }

    @After
    fun tearDown() {
        // WTLogger is not among the singletons SdkTestHost clears, so without this the output and
        // a changed level would carry into the next test.
        WTLogger.getInstance().outputs.remove(output)
        WTLogger.getInstance().minLevel = WTLogLevel.INFO
        host.close()
    }

    private fun levels() = synchronized(lines) { lines.map { it.first }.toSet() }
    private fun logged(level: WTLogLevel, text: String) = synchronized(lines) { lines.any { it.first == level && text in it.second } }

    @Test
    fun loggerOutputGetsLinesAtOrAboveTheLevelOnly() {
        // The output is added after ensureInitialized and before initialize, so the start's own
        // INFO lines are captured, while DEBUG stays below the default INFO level.
        ElbeVia.ensureInitialized(host.app)
        ElbeVia.addLoggerOutput(output)
        ElbeVia.initialize(host.app, host.config())
        host.awaitRecords("sessions")
        assertTrue(WTLogLevel.INFO in levels())
        assertTrue(WTLogLevel.DEBUG !in levels())

        ElbeVia.setLogLevel(WTLogLevel.WARNING)
        // Cleared after the level change, so only lines logged at WARNING or above are compared.
        lines.clear()
        ElbeVia.initialize(host.app, host.config())
        // A blank token is rejected with an ERROR; the repeated initialize with the valid config
        // only warns.
        ElbeVia.initialize(host.app, host.config(appToken = " "))
        ElbeVia.clearDataAndStop()
        assertTrue(logged(WTLogLevel.WARNING, "already initialized"))
        assertTrue(logged(WTLogLevel.ERROR, "AppToken is empty"))
        // Anything clearDataAndStop logs below WARNING is filtered out, so exactly these two
        // levels remain.
        assertEquals(setOf(WTLogLevel.WARNING, WTLogLevel.ERROR), levels())

        // Lowering the level to DEBUG lets stopTracking's debug line through.
        ElbeVia.setLogLevel(WTLogLevel.DEBUG)
        ElbeVia.stopTracking()
        assertTrue(logged(WTLogLevel.DEBUG, "Tracker stopped"))
    }

    @Test
    fun wrapperFrameworkAndVersionReachThePayloads() {
        ResourceWrapper(host.app).apply {
            setFramework("flutter")
            setVersion("3.1.0")
        }
        ElbeVia.initialize(host.app, host.config())

        // single() also asserts that exactly one session was sent.
        val session = host.awaitRecords("sessions").single()["body"] as Map<*, *>
        assertEquals("flutter", session["framework"])
        assertEquals("android_flutter", session["initiated_by"])
        assertEquals("3.1.0", session["initiated_version"])
    }

    @Test
    fun dataRestoredWithoutItsSentinelIsWipedOnFirstUse() {
        val stored = host.app.getSharedPreferences("ElbeViaPrefs", Context.MODE_PRIVATE)
        // Values the first start would normally clear: the marker says storage was set up, and the
        // two submit flags say the click and first session already went out.
        stored.edit().putBoolean(PreferenceKey.STORAGE_MARKER.key, true)
            .putBoolean(PreferenceKey.SDK_CLICK_SUBMIT.key, true)
            .putBoolean(PreferenceKey.FIRST_SESSION_SUBMIT.key, true).commit()
        // noBackupFilesDir is excluded from Android backups, so a restore brings back the
        // preferences but not this file.
        val sentinel = File(host.app.noBackupFilesDir, "elbevia_storage.marker").apply { createNewFile() }
        // A normal relaunch: the sentinel is there, the data stays.
        assertTrue(PreferenceStore.getInstance(host.app).preferences.getBoolean(PreferenceKey.FIRST_SESSION_SUBMIT.key, false))

        // The same data restored on a new device comes without the sentinel.
        PreferenceStore.instance = null
        // Without the sentinel, the next store created has to treat the preferences as restored
        // data.
        sentinel.delete()
        ElbeVia.initialize(host.app, host.config())

        // The click and session are sent again even though the restored flags said they were
        // submitted, which shows the flags were wiped.
        host.awaitRecords("sdk_clicks")
        host.awaitRecords("sessions")
    }
}
