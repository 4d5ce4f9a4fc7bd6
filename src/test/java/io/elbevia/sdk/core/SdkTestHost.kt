package io.elbevia.sdk.core

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import io.elbevia.sdk.core.internal.HeartbeatManager
import io.elbevia.sdk.core.internal.IoScope
import io.elbevia.sdk.core.models.WTInitialConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StandInServer

/**
 * The host side of a test: the stand-in server on an ephemeral loopback port, the SDK pointed at
 * it through elbevia.base_url, and the SDK's process-wide singletons cleared between tests (a
 * real process starts with none).
 */
class SdkTestHost(val settings: StandInServer.Settings = StandInServer.Settings().recordFile(null)) {
    val server: StandInServer = StandInServer(settings).start(0)
    val app = RuntimeEnvironment.getApplication()

    init {
        resetSdk()
        System.setProperty("elbevia.base_url", server.baseUrl())
        startProcessLifecycle()
    }

    /**
     * Starts the process lifecycle as an app's startup provider (ProcessLifecycleInitializer) does.
     * ProcessLifecycleOwner is process-wide, so an earlier test's state and observers are dropped.
     */
    fun startProcessLifecycle() {
        val owner = ProcessLifecycleOwner.get()
        fun field(name: String) = ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }
        field("registry").set(owner, LifecycleRegistry(owner))
        listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true).forEach { (name, value) -> field(name).set(owner, value) }
        ProcessLifecycleOwner::class.java.getDeclaredMethod("attach\$lifecycle_process_release", Context::class.java).invoke(owner, app)
    }

    fun config(appToken: String = settings.appToken, clientSecret: String = settings.clientSecret) =
        WTInitialConfig(appToken = appToken, clientSecret = clientSecret)

    /** Idles the main looper until [done] holds, or fails after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 15_000, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what; server saw ${server.records().map { it["endpoint"] }}")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun records(endpoint: String) = server.records(endpoint)

    fun awaitRecords(endpoint: String, count: Int = 1, timeoutMs: Long = 15_000): List<Map<String, Any?>> {
        waitUntil(timeoutMs, "$count $endpoint request(s)") { records(endpoint).size >= count }
        return records(endpoint)
    }

    /** Stops the server; elbevia.base_url keeps pointing at it, so leftover work stays on loopback. */
    fun close() = server.stop()

    companion object {
        private val singletons = listOf(
            "internal.RequestQueue", "internal.SdkAuthService", "internal.SdkInitializer",
            "internal.TrackingResolver", "internal.PreferenceStore", "internal.AppLifecycleTracker",
            "internal.RequestManager", "internal.HeartbeatManager",
        )

        fun resetSdk() {
            // A process's coroutines end with it: an earlier test's SDK work must not reach this one.
            runBlocking {
                for (scope in listOfNotNull(IoScope, HeartbeatManager.instance)) {
                    val job = scope.coroutineContext[Job]!!
                    job.cancelChildren()
                    withTimeoutOrNull(5_000) { job.children.forEach { it.join() } }
                }
            }
            ElbeVia::class.java.getDeclaredField("trackerCore").apply { isAccessible = true }.set(null, null)
            for (name in singletons) {
                val owner = Class.forName("io.elbevia.sdk.core.$name")
                val field = runCatching { owner.getDeclaredField("instance") }.getOrNull()
                    ?: owner.getDeclaredClasses().first { it.simpleName == "Companion" }.getDeclaredField("instance")
                field.isAccessible = true
                field.set(if (java.lang.reflect.Modifier.isStatic(field.modifiers)) null else owner.getDeclaredField("Companion").get(null), null)
            }
        }
    }
}
