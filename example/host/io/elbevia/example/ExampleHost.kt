/*
 * The Android host for the example: Robolectric runs ExampleActivity against the stand-in server
 * started on a free loopback port (elbevia.base_url points the SDK at it), then prints what the
 * server recorded. Run by `mvn -q -Pexample test`.
 */
package io.elbevia.example

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StandInServer

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val server = StandInServer(StandInServer.Settings().recordFile(null)).start(0)
        System.setProperty("elbevia.base_url", server.baseUrl())
        Robolectric.buildActivity(ExampleActivity::class.java).setup()

        val expected = listOf("config", "auth", "events", "screens", "push_tokens")
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end && !expected.all { e -> server.records(e).isNotEmpty() }) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        server.stop()
        println("\n== The stand-in server recorded ==")
        val shown = listOf("app_token", "uuid", "wise_id", "event", "screen", "push_token", "trigger", "session_count")
        server.records().forEach { record ->
            val body = record["body"] as Map<*, *>
            println("${record["endpoint"]}  ${body.filterKeys { it in shown }}")
        }
        check(expected.all { e -> server.records(e).isNotEmpty() }) { "missing: ${expected.filter { server.records(it).isEmpty() }}" }
    }
}
