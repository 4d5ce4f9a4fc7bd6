/*
 * Gathers advertising-related identifiers from the optional Google Play services and Firebase
 * libraries and publishes them in companion fields shared across the process. fetchIdentifiers
 * drives the sequence: Play services availability, then the AppSet id and scope, then the
 * advertising id via fetchAdInfo, then the Firebase installation id. Each library is probed with
 * Class.forName before use, so apps without it still run. Blocking Tasks.await calls run on
 * Dispatchers.IO. Stored values are reused instead of refetched, except the advertising id, which
 * is looked up on every run.
 */
package io.elbevia.sdk.core.internal

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Tasks
import com.google.firebase.installations.FirebaseInstallations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdIdentifierManager(internal val context: Context) {

    internal val logger: SdkLogger = SdkLogger.getInstance()
    private val storage: PreferenceStore = PreferenceStore.getInstance(context)

    /**
     * These fields hold process-wide results written by fetchIdentifiers and fetchAdInfo.
     * initialized becomes true only at the end of fetchIdentifiers, on both the cached and the
     * fetched Firebase paths.
     */
    companion object {
        var initialized: Boolean = false
        var gmsAvailable: Boolean = false
        var firebaseId: String? = null
        var appSetId: String? = null
        var appSetScope: String? = null
        var adIdInfo: AdIdInfo? = null

        /** Callers' names for [initialized] and [gmsAvailable]. */
        val isInitialized: Boolean get() = initialized
        val isGmsAvailable: Boolean get() = gmsAvailable

        // Loading the class by name detects whether the library is on the classpath; a
        // ClassNotFoundException or linkage error returns false.
        fun isGooglePlayServicesPresent(): Boolean {
            return try {
                Class.forName("com.google.android.gms.common.GoogleApiAvailability")
                true
            } catch (e: Throwable) {
                SdkLogger.getInstance().debug("GooglePlay is not available, error= $e")
                false
            }
        }

        fun isFirebaseInstallationsPresent(): Boolean {
            return try {
                Class.forName("com.google.firebase.installations.FirebaseInstallations")
                true
            } catch (e: Throwable) {
                SdkLogger.getInstance().debug("FirebaseInstallations is not available, error= $e")
                false
            }
        }

        fun isAppSetPresent(): Boolean {
            return try {
                Class.forName("com.google.android.gms.appset.AppSet")
                true
            } catch (e: Throwable) {
                SdkLogger.getInstance().debug("AppSet Info is not available, error= $e")
                false
            }
        }

        // All three classes must load, because getAdvertisingIdInfo declares the two Play services
        // exception types.
        fun isAdvertisingIdPresent(): Boolean {
            return try {
                Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                Class.forName("com.google.android.gms.common.GooglePlayServicesNotAvailableException")
                Class.forName("com.google.android.gms.common.GooglePlayServicesRepairableException")
                true
            } catch (e: Throwable) {
                SdkLogger.getInstance().debug("Advertising Info is not available, error= $e")
                false
            }
        }

        private fun AppSetIdInfo.getScopeName(): String {
            // Any scope other than SCOPE_APP is reported as "developer".
            return if (scope == AppSetIdInfo.SCOPE_APP) "app" else "developer"
        }

        // Readiness here means only that the Firebase Installations class can be loaded.
        fun isFirebaseReady() : Boolean {
            return isFirebaseInstallationsPresent()
        }
    }
    // The forms the fetch steps (AdvertisingIdFetcher, AppSetIdFetcher) and AppInfoCollector call.
    fun isAdvertisingAvailable(): Boolean = isAdvertisingIdPresent()
    fun isAppSetAvailable(): Boolean = isAppSetPresent()
    fun getAppSetScopeName(info: AppSetIdInfo): String = info.getScopeName()
    suspend fun initialize() = fetchIdentifiers()
    suspend fun fetchAdIdInfo() = fetchAdInfo()

    fun isGooglePlayAvailable(): Boolean {
        return try {
            // The class check comes before GoogleApiAvailability is touched. Only
            // ConnectionResult.SUCCESS counts as available, so services that are outdated,
            // disabled or missing give false.
            if (!isGooglePlayServicesPresent()) {
                SdkLogger.getInstance().warn("GooglePlayService is not available")
                return false
            }
            val availability = GoogleApiAvailability.getInstance()
            availability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (e: Throwable) {
            SdkLogger.getInstance().error("Check GooglePlayService availability failed: $e", throwable = e)
            false
        }
    }


    internal suspend fun fetchIdentifiers() {
        // This is stored in the companion for other readers and does not gate the fetches below.
        gmsAvailable = isGooglePlayAvailable()

        // AppSet is fetched only when the stored id or scope is missing. When both exist, the pair
        // is null and the stored values are used.
        val appSetIdPair = if (storage.preferences.getString(PreferenceKey.GPS_APP_SET_ID.key, null) != null && storage.preferences.getString(PreferenceKey.GPS_APP_SET_SCOPE.key, null) != null) {
            null
        } else {
            withContext(Dispatchers.IO) {
                if (!isAppSetPresent()) {
                    return@withContext null
                }
                try {
                    // Tasks.await blocks the current thread until the task completes, which is why
                    // this runs on the IO dispatcher.
                    AppSetIdFetcher(this@AdIdentifierManager).fetch()
                } catch (e: Throwable) {
                    logger.error("Failed to get AppSet info: $e", throwable = e)
                    null
                }
            }
        }
        // A fetched value takes priority. If the fetch failed or was skipped, the stored value,
        // possibly null, is used instead.
        appSetId = (appSetIdPair?.first ?: storage.preferences.getString(PreferenceKey.GPS_APP_SET_ID.key, null))
        appSetScope = (appSetIdPair?.second ?: storage.preferences.getString(PreferenceKey.GPS_APP_SET_SCOPE.key, null))

        // This runs before the Firebase step, so the early return for a cached Firebase id never
        // skips the advertising id lookup.
        fetchAdInfo()

        val firebaseId = storage.preferences.getString(PreferenceKey.FIREBASE_ID.key, null)
        // A stored Firebase id ends the run without contacting Firebase.
        if (firebaseId != null) {
            AdIdentifierManager.firebaseId = firebaseId
            initialized = true
            return
        }
        val firebaseResult = withContext(Dispatchers.IO) {
            if (!isFirebaseReady()) {
                return@withContext null
            }
            try {
                InstallationIdLambda(this@AdIdentifierManager).invoke(this)
            } catch (e: Throwable) {
                logger.error("Failed to get Firebase installation id: $e", throwable = e)
                null
            }
        }

        // The result goes to both storage and the companion field; it is null when the library is
        // absent or the call failed.
        storage.setFirebaseId(firebaseResult)
        AdIdentifierManager.firebaseId = firebaseResult
        initialized = true
    }


    /**
     * Looks up the advertising id and records in PreferenceStore whether it changed since the last
     * stored value.
     */
    internal suspend fun fetchAdInfo() {

        val result = withContext(Dispatchers.IO) {
            if (!isAdvertisingIdPresent()) {
                return@withContext null
            }
            try {
                // An all-zero id becomes null and the source is "service" (AdvertisingIdFetcher).
                AdvertisingIdFetcher(this@AdIdentifierManager).fetch()
            } catch (e: Throwable) {
                logger.error("Failed to get advertising id: $e", throwable = e)
                null
            }
        }
        if (result != null) {
            // When the fresh id differs from the stored one, the previous GAID_INFO is copied to
            // OLD_GAID_INFO before being overwritten. On a first run that copied value is null.
            if (result.adId != storage.getGaidInfo()?.adId) {
                val savedAdInfo = storage.getGaidInfo()
                storage.putPrefValue(PreferenceKey.OLD_GAID_INFO, savedAdInfo)
            }
            storage.putPrefValue(PreferenceKey.GAID_INFO, result)
        }
        // adIdInfo is read back from storage rather than taken from result, so a failed lookup
        // leaves it at whatever was stored earlier.
        adIdInfo = storage.getGaidInfo()


    }
}
