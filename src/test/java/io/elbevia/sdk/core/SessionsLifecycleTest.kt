/*
 * Drives the app between foreground and background with Robolectric activities and
 * ProcessLifecycleOwner. It checks how the SDK opens sessions and subsessions, how it counts
 * active time, and how it holds work while stopped, disabled or destroyed. Time away is simulated
 * by moving PreferenceStore.lastActiveTime back instead of waiting. The first test is the
 * exception: it uses a 1 s session interval and real sleeps.
 */
package io.elbevia.sdk.core

import android.app.Activity
import android.os.Looper
import io.elbevia.sdk.core.internal.PreferenceStore
import io.elbevia.sdk.core.internal.RequestQueue
import io.elbevia.sdk.core.models.WTEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StandInServer
import java.time.Duration

/** Sessions across the app's foreground and background, and stopping / starting the SDK. */
@RunWith(RobolectricTestRunner::class)
class SessionsLifecycleTest {
    private var host = SdkTestHost()
    /**
     * A getter, so it is looked up again after each reset instead of being held.
     */
    private val prefs get() = PreferenceStore.getInstance(host.app)

    @After
    fun tearDown() = host.close()

    /**
     * setup() creates, starts and resumes the activity, and idling the main looper delivers the
     * resulting lifecycle events.
     */
    private fun foreground(): ActivityController<Activity> =
        Robolectric.buildActivity(Activity::class.java).setup().also { shadowOf(Looper.getMainLooper()).idle() }

    /** Leaves the app: the process lifecycle sends ON_PAUSE / ON_STOP once its delay has passed. */
    private fun background(activity: ActivityController<Activity>) {
        activity.pause().stop()
        // 700 ms covers ProcessLifecycleOwner's delay before it dispatches ON_PAUSE and ON_STOP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    }

    /** Goes to the background, as if [awayMs] passed there, and comes back. */
    private fun awayFor(activity: ActivityController<Activity>, awayMs: Long): ActivityController<Activity> {
        background(activity)
        // Backdating the last active time makes the return look awayMs later; for example,
        // 2_000_000 ms is 2000 s away.
        prefs.lastActiveTime = System.currentTimeMillis() - awayMs
        return foreground()
    }

    /**
     * Starts the SDK, then brings the app to the foreground. Each start sequence and each return
     * with the SDK running ends with a heartbeat, sent after its activity check.
     */
    private fun startInForeground(): ActivityController<Activity> {
        ElbeVia.initialize(host.app, host.config())
        // Two heartbeats end the start; the third comes from the return to the foreground.
        host.awaitRecords("heartbeats", 2)
        return foreground().also { host.awaitRecords("heartbeats", 3) }
    }

    /**
     * Waits for index + 1 records, so index 1 is the second request.
     */
    private fun body(endpoint: String, index: Int) = host.awaitRecords(endpoint, index + 1)[index]["body"] as Map<*, *>

    private fun sessions() = host.records("sessions").size

    @Test
    fun returningAfterTheSessionIntervalOpensASecondSession() {
        host.close()
        // A 1 s session interval lets a real sleep open a new session.
        host = SdkTestHost(StandInServer.Settings().recordFile(null).sessionInterval(1))
        // In the foreground before initialize, so the SDK starts with the app already visible.
        val activity = foreground()
        ElbeVia.initialize(host.app, host.config())
        assertEquals(1.0, body("sessions", 0)["session_count"])
        val firstSessionAt = System.currentTimeMillis()
        host.awaitRecords("heartbeats", 2)
        Thread.sleep(1_000)

        background(activity)
        // Upper bound for session_length: the time from the first session until the app went to
        // the background.
        val foregroundMs = System.currentTimeMillis() - firstSessionAt
        // 2.2 s away is more than the 1 s interval.
        Thread.sleep(2_200)
        foreground()

        val second = body("sessions", 1)
        assertEquals(2.0, second["session_count"])
        assertNotNull(second["next_cs_id"])
        assertNotNull(second["last_active_time"])
        // Active time ticked in the foreground only, and ticks again once back.
        val ticked = (second["session_length"] as Number).toLong()
        // In seconds: at least 1 after the 1 s sleep, and no more than the foreground time plus
        // one second for rounding.
        assertTrue("session_length $ticked s after $foregroundMs ms in the foreground", ticked >= 1 && ticked * 1000 <= foregroundMs + 1000)
        val back = prefs.activeDuration
        // Only after the return does the stored active duration grow again.
        host.waitUntil(3_000, "active time ticking again") { prefs.activeDuration > back }
    }

    @Test
    fun awayBelowBetweenAndAboveTheIntervals() {
        // The stand-in's config: session interval 1800 s, subsession interval 300 s.
        var activity = startInForeground()
        fun awayAndChecked(awayMs: Long) {
            val beats = host.records("heartbeats").size
            activity = awayFor(activity, awayMs)
            host.awaitRecords("heartbeats", beats + 1)
        }

        // 100 s is below the 300 s subsession interval, and the subsession count is 1.
        awayAndChecked(100_000)
        assertEquals(1, prefs.subSessionCount)
        // 600 s lies between the two intervals: a new subsession, but still one session.
        awayAndChecked(600_000)
        assertEquals(2, prefs.subSessionCount)
        assertEquals(1, sessions())

        // 2000 s is over 1800 s: a second session, with the subsession count starting again at 1.
        awayAndChecked(2_000_000)
        val second = body("sessions", 1)
        assertEquals(2.0, second["session_count"])
        assertEquals(1, prefs.subSessionCount)
        // last_interval is in seconds: at least the 2000 s spent away.
        assertTrue((second["last_interval"] as Number).toLong() >= 2_000)
    }

    @Test
    fun stopTrackingHoldsTheSdkUntilStartTracking() {
        val activity = startInForeground()
        // The attribution step marks the tracker running once more just after its heartbeat.
        Thread.sleep(500)

        ElbeVia.stopTracking()
        // Waits until the request queue reports it has stopped before anything is tracked.
        host.waitUntil(what = "the queue to stop") { RequestQueue.instance?.running == false }
        // Tracked while stopped: held, not sent.
        ElbeVia.trackEvent(WTEvent.defaultEvent("held"))
        awayFor(activity, 2_000_000)
        Thread.sleep(1_000)
        // Neither the long absence nor the event reached the server while tracking was stopped.
        assertEquals(1, sessions())
        assertEquals(0, host.records("events").size)

        ElbeVia.startTracking()
        // startTracking releases the held event and runs the session check that was skipped.
        host.awaitRecords("events")
        assertEquals(2.0, body("sessions", 1)["session_count"])
    }

    @Test
    fun startTrackingRetriesUntilInitializedAndDestroyUnhooksTheLifecycle() {
        val activity = foreground()
        ElbeVia.initialize(host.app, host.config().apply { startTrackerAutomatically = false })
        ElbeVia.startTracking()
        // The first startTracking comes before initialization has finished.
        assertFalse(ElbeVia.isInitialized)
        // Nothing else starts tracking: the retry 3 s later does.
        host.awaitRecords("sessions")
        host.awaitRecords("heartbeats", 2)

        ElbeVia.destroy()
        assertFalse(ElbeVia.isInitialized)
        // After destroy, returning after 2000 s opens no session, because the lifecycle is no
        // longer observed.
        awayFor(activity, 2_000_000)
        Thread.sleep(1_000)
        assertEquals(1, sessions())
    }

    @Test
    fun setEnabledHoldsTheSessionCheckWhileDisabled() {
        ElbeVia.ensureInitialized(host.app)
        ElbeVia.setEnabled(true)
        assertFalse("no config yet, nothing written", ElbeVia.isEnabled)
        val activity = startInForeground()

        ElbeVia.setEnabled(false)
        assertFalse(ElbeVia.isEnabled)
        // While disabled, a 2000 s absence does not open a session.
        awayFor(activity, 2_000_000)
        Thread.sleep(1_200)
        assertEquals(1, sessions())

        ElbeVia.setEnabled(true)
        assertTrue(ElbeVia.isEnabled)
        // Re-enabling runs the held session check at once.
        assertEquals(2.0, body("sessions", 1)["session_count"])
    }

    @Test
    fun clearDataAndStopWipesStoredDataAndStops() {
        ElbeVia.initialize(host.app, host.config())
        host.awaitRecords("heartbeats", 2)

        // Besides stopping, this clears the stored auth token and device id.
        ElbeVia.clearDataAndStop()

        assertFalse(ElbeVia.isEnabled)
        assertFalse(ElbeVia.isInitialized)
        assertEquals(null, prefs.authToken)
        assertEquals(null, prefs.getDeviceId())
    }
}
