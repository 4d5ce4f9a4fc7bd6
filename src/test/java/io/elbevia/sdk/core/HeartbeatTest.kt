/*
 * Covers the heartbeat path. Starting the SDK removes a legacy JobScheduler job and a legacy
 * alarm, enqueues unique periodic WorkManager work and sends a scheduler heartbeat. The worker,
 * run on its own, sends a heartbeat, asks for a retry or fails according to its attempt count and
 * the stored SDK state. A logger output added in init collects every log message so the tests can
 * assert on them. tearDown removes that output and clears the WorkManager delegate because both
 * are process-wide and would otherwise carry into the next test.
 */
package io.elbevia.sdk.core

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.work.Configuration
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import io.elbevia.sdk.core.internal.HeartbeatManager
import io.elbevia.sdk.core.internal.PreferenceKey
import io.elbevia.sdk.core.internal.PreferenceStore
import io.elbevia.sdk.core.internal.WTLogger
import io.elbevia.sdk.core.models.WTLogLevel
import io.elbevia.sdk.core.resources.WTLoggerOutput
import io.elbevia.sdk.core.services.WTHeartbeatWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StandInServer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HeartbeatTest {
    /**
     * The server keeps no record file and is set to a 3600-second heartbeat interval, which the
     * enqueued work is checked to adopt.
     */
    private val host = SdkTestHost(StandInServer.Settings().recordFile(null).heartbeatInterval(3600))
    private val logs = CopyOnWriteArrayList<String>()
    private val output = object : WTLoggerOutput {
        // Keeps only the message text; the level, tag and throwable are dropped.
        override fun log(level: WTLogLevel, tag: String, message: String, throwable: Throwable?) { logs.add(message) }
    }

    init {
        WTLogger.getInstance().outputs.add(output)
    }

    @After
    fun tearDown() {
        WTLogger.getInstance().outputs.remove(output)
        // Clearing the delegate means a later test starts with no WorkManager, which the
        // worker-retry test relies on.
        WorkManagerImpl.setDelegate(null)
        host.close()
    }

    /** This install's heartbeats (work left over from an earlier test may reach the server too). */
    private fun beats() = host.records("heartbeats").map { it["body"] as Map<*, *> }
        .filter { it["uuid"] == PreferenceStore.getInstance(host.app).getDeviceId() }

    /**
     * Starts at debug level, so the log lines the tests match are collected from this run.
     */
    private fun startSdk() = ElbeVia.initialize(host.app, host.config().copy(logLevel = WTLogLevel.DEBUG))

    /**
     * Runs the worker directly in the calling thread, outside WorkManager; attempt sets the run
     * attempt count that decides between retry and failure.
     */
    private fun runWorker(attempt: Int = 0) = runBlocking {
        TestListenableWorkerBuilder<WTHeartbeatWorker>(host.app).setRunAttemptCount(attempt).build().doWork()
    }

    @Test
    fun startClearsLegacyEntriesEnqueuesPeriodicWorkAndSendsSchedulerHeartbeat() {
        // An app's startup provider initializes WorkManager; a legacy job and alarm are left over.
        WorkManagerTestInitHelper.initializeTestWorkManager(host.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val jobs = host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // A job under the legacy service name with id 2001, and an alarm to the legacy receiver
        // with request code 1001, are what start is expected to remove.
        jobs.schedule(JobInfo.Builder(2001, ComponentName(host.app, "io.elbevia.sdk.core.services.WTHeartbeatJobService"))
            .setPeriodic(TimeUnit.HOURS.toMillis(1)).build())
        val alarm = Intent("io.elbevia.sdk.HEARTBEAT").setComponent(ComponentName(host.app, "io.elbevia.sdk.core.services.WTHeartbeatReceiver"))
        // With FLAG_NO_CREATE the lookup returns null once the matching alarm intent no longer
        // exists, which the check after start relies on.
        fun legacyAlarm() = PendingIntent.getBroadcast(host.app, 1001, alarm, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        (host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .set(AlarmManager.RTC, 0, PendingIntent.getBroadcast(host.app, 1001, alarm, PendingIntent.FLAG_IMMUTABLE))

        startSdk()

        // Start sends its requests asynchronously, so the test polls until this install's first
        // heartbeat is recorded.
        host.waitUntil(what = "a heartbeat") { beats().isNotEmpty() }
        val beat = beats().first()
        val store = PreferenceStore.getInstance(host.app)
        assertEquals("scheduler", beat["trigger"])
        assertEquals(store.wiseId, beat["wise_id"])
        assertEquals(store.getClientSessionId(), beat["cs_id"])
        assertEquals(host.settings.appToken, beat["app_token"])
        assertNotNull(store.lastHeartbeat)
        assertTrue(jobs.allPendingJobs.isEmpty())
        assertNull(legacyAlarm())

        val wm = WorkManager.getInstance(host.app)
        val work = wm.getWorkInfosForUniqueWork("WTHeartbeatWorker").get().single()
        assertTrue("WTHeartbeatWorker" in work.tags)
        // The 3600 seconds set on the server become the work's repeat interval, 3 600 000 ms.
        assertEquals(TimeUnit.SECONDS.toMillis(3600), work.periodicityInfo!!.repeatIntervalMillis)
        assertTrue(logs.any { it.startsWith("Work count: 1") && "ID: ${work.id}" in it })

        // A period whose delay is met runs the worker, which sends one more heartbeat.
        host.waitUntil(what = "the work enqueued") { wm.getWorkInfoById(work.id).get()!!.state == WorkInfo.State.ENQUEUED }
        // Counting beforehand ties the increase that follows to the worker run.
        val before = beats().size
        WorkManagerTestInitHelper.getTestDriver(host.app)!!.setPeriodDelayMet(work.id)
        host.waitUntil(what = "a worker run") { beats().size > before }
        // A heartbeat sent moments ago is reported as 0 minutes old.
        assertTrue(HeartbeatManager.getInstance(host.app).getStatusReport().contains("Last heartbeat: 0 minutes ago"))

        ElbeVia.stopTracking()
        // stopTracking leaves the unique work cancelled by the time it returns, since the test
        // WorkManager runs on a synchronous executor.
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfoById(work.id).get()!!.state)
    }

    @Test
    fun withoutWorkManagerStartHeartbeatIsStillSentAndWorkerRetriesThenFails() {
        // No test WorkManager is set up here, so start has to send its heartbeat without one.
        startSdk()

        host.waitUntil(what = "the start sequence") { beats().isNotEmpty() && host.records("attributions").isNotEmpty() }
        assertTrue(logs.any { it.startsWith("WorkManager is not available") })
        Thread.sleep(1_000) // the start's last steps settle

        val before = beats().size
        assertEquals(Result.success(), runWorker())
        assertEquals(before + 1, beats().size)
        // failNext(4, 500) makes the next four requests answer 500: attempts 0 to 2 return retry
        // and attempt 3 gives up with failure.
        host.server.failNext(4, 500)
        assertEquals(listOf(Result.retry(), Result.retry(), Result.retry(), Result.failure()), (0..3).map { runWorker(it) })
    }

    @Test
    fun disabledOrUnconfiguredSdkSkipsTheSendAndCountsItSent() {
        val store = PreferenceStore.getInstance(host.app)
        // Each run returns success without sending while the SDK is not enabled, and then while no
        // wise id is set, even at attempt 3, where a failed send returns failure.
        assertEquals(Result.success(), runWorker(3))
        store.setSdkEnabled(true)
        assertEquals(Result.success(), runWorker(3))
        store.setWiseId("wise")
        assertEquals(Result.success(), runWorker(3))

        // None of the three runs stored a heartbeat time, so none of them sent.
        assertNull(store.lastHeartbeat)

        // Configured: the send is tried (and fails without a session id).
        store.putPrefValue(PreferenceKey.INITIAL_CONFIG, host.config())
        // With a config stored the send is tried; at attempt 3 its failure is returned as failure.
        assertEquals(Result.failure(), runWorker(3))
    }
}
