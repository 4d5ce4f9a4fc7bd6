package io.elbevia.sdk.core

import android.os.Looper
import io.elbevia.sdk.core.models.WTInitialConfig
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

    fun close() {
        server.stop()
        System.clearProperty("elbevia.base_url")
    }

    companion object {
        private val singletons = listOf(
            "internal.RequestQueue", "internal.SdkAuthService", "internal.AuthRetryHandler",
            "internal.TrackingResolver", "internal.PreferenceStore", "internal.AppLifecycleTracker",
            "internal.RequestManager", "internal.HeartbeatManager",
        )

        fun resetSdk() {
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
