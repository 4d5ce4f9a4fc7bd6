/*
 * Reads device state from Android system services, sysfs and content providers, and reduces each
 * reading to a compact code, enum or identifier. Every function is stateless and independent. Each
 * one looks up the service it needs from the given Context and branches on Build.VERSION.SDK_INT,
 * using the newer API where it exists and an older source otherwise. Failures in file or provider
 * access are caught, logged through SdkLogger and turned into a fallback value instead of being
 * thrown.
 */
package io.elbevia.sdk.core.internal

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import java.io.File
import java.io.RandomAccessFile

/**
 * Centralized device utility functions for retrieving device information.
 */
internal object DeviceUtils {

    /**
     * Retrieves the active network type.
     * @param context Used to access [ConnectivityManager]
     * @return "1" for Wi-Fi, "0" for Cellular, "2" for Ethernet, "-1" for None/Unknown.
     */
    fun getNetworkType(context: Context): String {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Caps are null when there is no active network, which falls through to "-1". Wi-Fi is
            // tested first, so a network reporting both Wi-Fi and cellular transports yields "1".
            val caps = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            when {
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "1"
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "0"
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "2"
                else -> "-1"
            }
        } else {
            @Suppress("DEPRECATION")
            val activeNetwork = connectivityManager.activeNetworkInfo
            // Below API 23 the legacy NetworkInfo type is used; a null active network or any type
            // not listed gives "-1".
            when (activeNetwork?.type) {
                ConnectivityManager.TYPE_WIFI -> "1"
                ConnectivityManager.TYPE_MOBILE -> "0"
                ConnectivityManager.TYPE_ETHERNET -> "2"
                else -> "-1"
            }
        }
    }

    /**
     * Retrieves the CPU architecture for native libraries.
     */
    fun getCpuArchitecture(): String {
        // This table is used only as a fallback that turns kernel-style os.arch names into ABI
        // names, for example "aarch64" becomes "arm64-v8a". A name not in the map is returned
        // unchanged.
        val architectureMapping = mapOf(
            "aarch64" to "arm64-v8a",
            "armv8l" to "arm64-v8a",
            "armv7l" to "armeabi-v7a",
            "armeabi" to "armeabi",
            "i686" to "x86",
            "x86" to "x86",
            "x86_64" to "x86_64",
            "amd64" to "x86_64"
        )
        // The first entry of SUPPORTED_ABIS wins whenever the array is non-empty, so the mapping
        // is reached only when the array is empty.
        Build.SUPPORTED_ABIS.firstOrNull()?.let {
            return it
        }
        // A missing os.arch property yields the literal "Unknown", which is not in the map and so
        // is returned as is.
        val javaOsArch = System.getProperty("os.arch") ?: "Unknown"
        return architectureMapping[javaOsArch] ?: javaOsArch
    }

    /**
     * Returns the number of active CPU cores.
     * Cores without an "online" file are counted as active.
     */
    fun getActiveCpuCount(): Int {
        return try {
            val cpuDir = File("/sys/devices/system/cpu/")
            // Only entries named cpu followed by digits are kept. A null listing returns 0
            // directly instead of taking the processor-count fallback.
            val cpuFiles = cpuDir.listFiles { file ->
                file.isCpuDirectory()
            } ?: return 0

            // For example, cpu0 to cpu7 where cpu0 has no online file and cpu5 reads "0" counts 7.
            // Only a missing file or a first line of exactly "1" counts as active.
            cpuFiles.count { cpuPath ->
                val onlineFile = File(cpuPath, "online")
                if (!onlineFile.exists()) return@count true
                RandomAccessFile(onlineFile, "r").use { reader ->
                    reader.readLine() == "1"
                }
            }
        } catch (e: Throwable) {
            SdkLogger.getInstance().error("Failed to get active cpu cores", throwable = e)
            // Any I/O or security failure falls back to the JVM's processor count, which can
            // differ from the sysfs count.
            Runtime.getRuntime().availableProcessors()
        }
    }

    /**
     * The whole name must match, so "cpu12" passes but "cpufreq" and "cpuidle" do not.
     */
    fun File.isCpuDirectory(): Boolean = name.matches("cpu[0-9]+".toRegex())

    /**
     * Retrieves the current thermal state of the device.
     * Uses [PowerManager.getCurrentThermalStatus] for API 29+ or battery temperature for older devices.
     */
    fun getThermalState(context: Context): ThermalState {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // THERMAL_STATUS_LIGHT is folded into NORMAL, and any status not listed also maps to
            // NORMAL.
            when (powerManager.currentThermalStatus) {
                PowerManager.THERMAL_STATUS_NONE, PowerManager.THERMAL_STATUS_LIGHT -> ThermalState.NORMAL
                PowerManager.THERMAL_STATUS_MODERATE -> ThermalState.FAIR
                PowerManager.THERMAL_STATUS_SEVERE -> ThermalState.SERIOUS
                PowerManager.THERMAL_STATUS_CRITICAL,
                PowerManager.THERMAL_STATUS_EMERGENCY,
                PowerManager.THERMAL_STATUS_SHUTDOWN -> ThermalState.CRITICAL

                else -> ThermalState.NORMAL
            }
        } else {
            // Passing a null receiver for the sticky battery broadcast returns the last
            // ACTION_BATTERY_CHANGED intent without subscribing.
            val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val temp = batteryIntent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 412 becomes 41.2 and lands in
            // FAIR. A missing intent or extra assumes 25 degrees, which gives NORMAL.
            val tempCelsius: Float = if (temp != -1) temp / 10f else 25.0f
            // The thresholds are inclusive upper bounds: exactly 35.0 is NORMAL, 45.0 is FAIR,
            // 55.0 is SERIOUS, and anything above 55.0 is CRITICAL.
            when {
                tempCelsius <= 35.0f -> ThermalState.NORMAL
                tempCelsius <= 45.0f -> ThermalState.FAIR
                tempCelsius <= 55.0f -> ThermalState.SERIOUS
                else -> ThermalState.CRITICAL
            }
        }
    }

    /**
     * Determines if the device is currently in a power-saving mode.
     */
    fun isPowerSaveMode(context: Context): Boolean {
        // This reports only the system battery saver flag, which getBackgroundRestriction also
        // reads as one of its inputs.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isPowerSaveMode
    }

    /**
     * Retrieves the total and available RAM in bytes.
     */
    fun getMemoryStatus(context: Context): RamInfo {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        // getMemoryInfo fills the passed MemoryInfo in place, so its fields hold data only after
        // this call; total and free carry totalMem and availMem in bytes.
        activityManager.getMemoryInfo(memoryInfo)
        val totalMemory = memoryInfo.totalMem
        val availableMemory = memoryInfo.availMem
        return RamInfo(
            totalMemory,
            availableMemory,
            totalMemory - availableMemory
        )
    }

    /**
     * Determines the current Background Activity Restriction status for the application.
     */
    fun getBackgroundRestriction(context: Context): BackgroundRestriction {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val packageName = context.packageName
        val isWhiteListedFromBatteryOptimization: Boolean
        // isIgnoringBatteryOptimizations exists only from API 23, so on earlier releases the app
        // is treated as exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isWhiteListedFromBatteryOptimization = powerManager.isIgnoringBatteryOptimizations(packageName)
        } else {
            isWhiteListedFromBatteryOptimization = true
        }
        val isPowerSavingModeEnabled = powerManager.isPowerSaveMode
        var isAppInactiveMode = false
        // App inactivity is queried only from API 28 on. On older releases it stays false and
        // cannot lead to RESTRICTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            isAppInactiveMode = usageStatsManager.isAppInactive(packageName)
        }

        // Battery saver or an inactive app takes precedence and gives RESTRICTED even for an
        // exempt app. Otherwise a non-exempt app is DENIED and an exempt one is AVAILABLE; for
        // example, saver off, app active and not ignoring optimizations gives DENIED.
        return if (isPowerSavingModeEnabled || isAppInactiveMode) {
            BackgroundRestriction.RESTRICTED
        } else {
            if (!isWhiteListedFromBatteryOptimization) {
                BackgroundRestriction.DENIED
            } else {
                BackgroundRestriction.AVAILABLE
            }
        }
    }

    /**
     * Retrieves the Google Services Framework (GSF) ID.
     */
    fun getGsfId(context: Context): String? {
        return try {
            val URI = "content://com.google.android.gsf.gservices"
            val ID_KEY = "android_id"
            // The key travels in the selection arguments; a null cursor returns null.
            val cursor: Cursor = context.contentResolver.query(Uri.parse(URI), null, null, arrayOf(ID_KEY), null)
                ?: return null

            cursor.use {
                // An empty result, or one without a second column, gives null, because the value
                // is read from column index 1.
                if (!it.moveToFirst() || it.columnCount < 2) {
                    return null
                }

                val hex = it.getString(1)
                // The value is parsed as a base-10 long and returned in lowercase base 16, so
                // "255" becomes "ff". A non-numeric or null value throws, and the catch below
                // turns that into null.
                hex.toLong().toString(16)
            }
        } catch (e: Throwable) {
            SdkLogger.getInstance().error("Error retrieving GSF ID: $e", e, "GSFIDHelper")
            null
        }
    }

    /**
     * Retrieves the Wi-Fi MAC address of the device.
     * Note: Returns null on Android 8.0 (API 26) and above.
     */
    @Suppress("DEPRECATION")
    fun getWifiMacAddress(context: Context): String? {
        // From API 26 this returns null without touching WifiManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return null
        }
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.connectionInfo.macAddress
    }
}
