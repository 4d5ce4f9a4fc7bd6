/*
 * Collects the non-system apps that have a launcher activity and reports them, with a SHA-256
 * fingerprint of their package names. collectFields adds the list under
 * "package_info" to the map built by BaseEvent. queryInstalledPackages and getPackageHash call
 * each other, but the list cache is filled before the hash is requested, so the recursion stops.
 * Neither cache is ever cleared, so later calls return the first snapshot.
 */
package io.elbevia.sdk.core.internal

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

internal class InstalledAppsCollector(context: Context) :
    BaseEvent(context, PreferenceStore.getInstance(context)) {

    override suspend fun collectFields(includeSensors: Boolean): HashMap<String, Any?> {
        return super.collectFields(includeSensors).also {
            it["package_info"] = queryInstalledPackages()
        }
    }

    private val packageManager: PackageManager = context.packageManager
    private var cachedPackages: List<HashMap<String, String>>? = null
    private var cachedHash: String? = null

    fun queryInstalledPackages(): List<HashMap<String, String>> {
        if (cachedPackages != null) return cachedPackages!!

        val mainIntent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val activities = packageManager.queryIntentActivities(mainIntent, 0)

        // There is one entry per launcher activity, so a package with several launcher activities
        // appears more than once. A package that cannot be found between the two queries is
        // dropped.
        cachedPackages = activities.mapNotNull { resolveInfo ->
            val packageName = resolveInfo.activityInfo.packageName
            try {
                val pkgInfo = packageManager.getPackageInfo(packageName, 0)
                val appInfo = pkgInfo.applicationInfo ?: return@mapNotNull null
                val isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                if (isSystem) return@mapNotNull null
                // Every value is a string. version_code uses longVersionCode from API 28 and the
                // deprecated int field below it.
                hashMapOf(
                    "package_name" to packageName,
                    "label" to appInfo.loadLabel(packageManager).toString(),
                    "version_name" to (pkgInfo.versionName ?: "unknown"),
                    "version_code" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        pkgInfo.longVersionCode.toString()
                    else
                        @Suppress("DEPRECATION") pkgInfo.versionCode.toString(),
                    "first_install_time" to pkgInfo.firstInstallTime.toString(),
                    "last_update_time" to pkgInfo.lastUpdateTime.toString()
                )
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }

        getPackageHash()
        return cachedPackages!!
    }

    fun getPackageHash(): String {
        if (cachedHash != null) return cachedHash!!

        // For example, the names "b.app" and "a.app" sort to "a.app|b.app". The digest is rendered
        // as 64 lowercase hex characters, two per byte.
        val input = queryInstalledPackages()
            .map { it["package_name"] as String }
            .sorted()
            .joinToString("|")

        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        cachedHash = digest.joinToString("") { "%02x".format(it) }

        return cachedHash!!
    }
}
