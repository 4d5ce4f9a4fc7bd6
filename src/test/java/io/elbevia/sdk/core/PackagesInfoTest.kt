package io.elbevia.sdk.core

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import io.elbevia.sdk.core.internal.PreferenceStore
import io.elbevia.sdk.core.internal.RequestQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PackagesInfoTest {
    private val host = SdkTestHost()
    @After
    fun tearDown() = host.close()

    /**
     * Every app gets the same version and times, so the expected map differs only in name and
     * label. launchable adds a MAIN/LAUNCHER activity, and system sets FLAG_SYSTEM.
     */
    private fun install(name: String, label: String, launchable: Boolean = true, system: Boolean = false) {
        val pm = shadowOf(host.app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = name
            versionName = "1.2"
            longVersionCode = 12
            firstInstallTime = 1_000
            lastUpdateTime = 2_000
            applicationInfo = ApplicationInfo().apply {
                packageName = name
                nonLocalizedLabel = label
                if (system) flags = ApplicationInfo.FLAG_SYSTEM
            }
        })
        if (launchable) {
            val main = ComponentName(name, "$name.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /** This install's requests (work left over from an earlier test may reach the server too). */
    private fun records(endpoint: String) = host.records(endpoint).map { it["body"] as Map<*, *> }
        .filter { it["uuid"] == PreferenceStore.getInstance(host.app).getDeviceId() }

    /**
     * The count is the total over the test, not the count for one start.
     */
    private fun await(endpoint: String, count: Int) = host.waitUntil(what = "$count $endpoint") { records(endpoint).size >= count }

    private fun packages(index: Int) = (records("package_infos")[index]["package_info"] as List<*>).map { it as Map<*, *> }

    /** Starts the SDK (as a new process would) and waits until its start sequence is delivered. */
    private fun start(times: Int) {
        // Cancels the previous run's coroutines and clears the singletons, as a new process would.
        SdkTestHost.resetSdk()
        ElbeVia.initialize(host.app, host.config())
        await("attributions", times)
        await("heartbeats", times)
        // Waiting for an empty queue keeps the next resetSdk from cancelling requests of this
        // start that are still pending.
        host.waitUntil(what = "the queue drained") { RequestQueue.instance!!.store.loadAll().isEmpty() }
    }

    @Test
    fun setPackagesInfoSendsLaunchableUserAppsEvenWhenUnchanged() {
        install("com.example.maps", "Maps")
        install("com.example.chat", "Chat")
        // A system app and an app without a launcher activity are both left out of the report.
        install("com.example.settings", "Settings", system = true)
        install("com.example.service", "Service", launchable = false)

        start(times = 1)
        await("package_infos", 1)
        // Sent on request even though the list has not changed since the start's report.
        ElbeVia.setPackagesInfo()
        await("package_infos", 2)

        // Numbers arrive as strings: versionCode 12 as "12" and firstInstallTime 1_000 as "1000".
        val expected = mapOf("package_name" to "com.example.chat", "label" to "Chat", "version_name" to "1.2",
            "version_code" to "12", "first_install_time" to "1000", "last_update_time" to "2000")
        // Sorted, because the order of the reported list is not part of what is checked.
        assertEquals(listOf("com.example.chat", "com.example.maps"), packages(0).map { it["package_name"] }.sortedBy { it.toString() })
        assertEquals(expected, packages(0).first { it["package_name"] == "com.example.chat" })
        assertEquals(packages(0), packages(1))
    }

    @Test
    fun startSendsTheAppsOnlyWhenTheListChanged() {
        install("com.example.maps", "Maps")
        start(times = 1)
        await("package_infos", 1)

        start(times = 2)
        // Gives an unwanted second report time to arrive before asserting there is none.
        Thread.sleep(1_000)
        assertEquals(1, records("package_infos").size)

        // One new launchable app changes the list, so the third start reports both apps.
        install("com.example.chat", "Chat")
        start(times = 3)
        await("package_infos", 2)
        assertEquals(2, packages(1).size)
    }
}
