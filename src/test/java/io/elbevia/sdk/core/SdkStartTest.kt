package io.elbevia.sdk.core

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import stubserver.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {
    /**
     * A var, so a test can swap in a host with other server settings.
     */
    private var host = SdkTestHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun initializeFetchesConfigAuthenticatesAndStartsTracking() {
        ElbeVia.initialize(host.app, host.config())

        // Waits for each endpoint in turn; each wait passes once at least one request has arrived,
        // whatever order they came in.
        for (endpoint in listOf("config", "auth", "sdk_clicks", "sessions", "attributions", "package_infos", "heartbeats")) {
            host.awaitRecords(endpoint)
        }
        assertTrue(ElbeVia.isInitialized)
        assertTrue(ElbeVia.isEnabled)
        val session = host.records("sessions").first()["body"] as Map<*, *>
        assertEquals(host.settings.appToken, session["app_token"])
    }

    @Test
    fun destroyedSdkTracksAgainWhenInitializedAgain() {
        ElbeVia.initialize(host.app, host.config())
        // The start is over: package info is sent after the attribution, and the start's last step
        // (it marks the tracker running again) follows its second heartbeat.
        host.awaitRecords("package_infos")
        host.awaitRecords("heartbeats", 2)
        // Extra margin, so destroy does not cut into the start's last step.
        Thread.sleep(500)

        ElbeVia.destroy()
        ElbeVia.initialize(host.app, host.config())

        // Counts of 2: the second initialize runs the whole start again, from config on.
        host.awaitRecords("config", 2)
        host.awaitRecords("attributions", 2)
        assertTrue(ElbeVia.isInitialized)
    }

    @Test
    fun serverDisabledConfigLeavesSdkDisabledAndSendsNothingElse() {
        // The default host is closed before it is replaced, so its server stops.
        host.close()
        host = SdkTestHost(StandInServer.Settings().recordFile(null).sdkEnabled(false))

        ElbeVia.initialize(host.app, host.config())

        host.awaitRecords("config")
        // Gives any later request time to reach the server before checking that none did.
        Thread.sleep(1_500)
        assertEquals(listOf("config"), host.server.records().map { it["endpoint"] })
        assertFalse(ElbeVia.isEnabled)
        assertFalse(ElbeVia.isInitialized)
    }

    @Test
    fun wrongClientSecretDisablesSdk() {
        // The secret differs from the one the server expects; the config request still arrives,
        // but nothing follows it.
        ElbeVia.initialize(host.app, host.config(clientSecret = "wrong-secret"))

        host.awaitRecords("config")
        Thread.sleep(1_500)
        assertEquals(listOf("config"), host.server.records().map { it["endpoint"] })
        assertFalse(ElbeVia.isEnabled)
        assertFalse(ElbeVia.isInitialized)
    }
}
