/*
 * Persists the SDK's state in one private SharedPreferences file: identity, config, session
 * counters and timestamps, ad-identifier snapshots, screen state and one-shot flags. Primitive
 * values use typed getters and setters, while objects are stored as JSON through a shared Gson and
 * read back through getUntypedJson. One process-wide instance comes from the companion's get.
 * Building it first runs checkBackupRestore, so data restored from a backup is wiped before any
 * property is read.
 */
package io.elbevia.sdk.core.internal

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.elbevia.sdk.core.models.WTInitialConfig
import io.elbevia.sdk.core.models.WTScreen
import io.elbevia.sdk.core.models.WTStoreName
import io.elbevia.sdk.core.models.WTStoreNameTypeAdapter
import java.io.File

/** The stored long for [key], or null when the key is absent. */
internal fun SharedPreferences.getLongOrNull(key: String): Long? = PrefsUtils.getLongOrNull(this, key)

internal class PreferenceStore(context: Context) {

  /**
   * The also block runs the backup check before this property is assigned, so every later read
   * sees data that has already been checked.
   */
  val preferences: SharedPreferences =
    context.getSharedPreferences("ElbeViaPrefs", Context.MODE_PRIVATE).also {
      checkBackupRestore(context, it)
    }

  /**
   * WTStoreName values pass through WTStoreNameTypeAdapter instead of Gson's default reflection.
   */
  val gson: Gson = GsonBuilder()
    .registerTypeAdapter(WTStoreName::class.java, WTStoreNameTypeAdapter())
    .create()

  // Reads a JSON-encoded value; a value that fails to decode is logged and treated as absent.
  private inline fun <reified T : Any> SharedPreferences.getUntypedJson(k: PreferenceKey, gson: Gson): T? {
    // A missing key returns null without touching Gson; because T is reified, T::class.java names
    // the class to decode into.
    val string = getString(k.key, null) ?: return null
    return try {
      gson.fromJson(string, T::class.java)
    } catch (e: Throwable) {
      WTLogger.error("Error in JsonDecoding for key '${k.name}': $e", throwable = e)
      null
    }
  }

  /**
   * Null removes the key; anything else is stored as its Gson JSON, so it must be read back with
   * getUntypedJson, since a plain String, for example, is saved with its JSON quotes.
   */
  fun putPrefValue(k: PreferenceKey, o: Any?) {
    preferences.edit {
      when (o) {
        null -> remove(k.key)
        else -> putString(k.key, gson.toJson(o))
      }
    }
  }

  /**
   * The storage marker goes too, but the sentinel file stays, so the next backup check finds no
   * marker and re-records it instead of reporting a restore.
   */
  fun clearAll() {
    preferences.edit { clear() }
  }

  val sharedPreferences: SharedPreferences get() = preferences

  /**
   * For example "android_native" when no framework has been stored.
   */
  val platformTag get() = "android_$sdkFramework"

  var sdkVersion: String
    get() = preferences.getString(PreferenceKey.SDK_VERSION.key, "2.5.0-alpha")!!
    set(value) = preferences.edit().putString(PreferenceKey.SDK_VERSION.key, value).apply()

  var sdkFramework: String
    get() = preferences.getString(PreferenceKey.SDK_FRAMEWORK.key, "native")!!
    set(value) = preferences.edit().putString(PreferenceKey.SDK_FRAMEWORK.key, value).apply()

  /**
   * SharedPreferences treats putString with null as remove, which holds for every nullable String
   * setter here.
   */
  fun setDeviceId(s: String?) {
    preferences.edit { putString(PreferenceKey.DEVICE_ID.key, s) }
  }
  // ============================================
  // Core Configuration & Identity
  // ============================================

  val wiseId: String? get() = preferences.getString(PreferenceKey.WISE_ID.key, null)
  fun setWiseId(s: String?) {
    preferences.edit { putString(PreferenceKey.WISE_ID.key, s) }
  }

  val authToken: String? get() = preferences.getString(PreferenceKey.AUTH_TOKEN.key, null)
  fun setAuthToken(s: String?) {
    preferences.edit { putString(PreferenceKey.AUTH_TOKEN.key, s) }
  }
  fun getDeviceId(): String? = preferences.getString(PreferenceKey.DEVICE_ID.key, null)

  /** The id the server gave this install. */
  fun getInstallId(): String? = wiseId

  fun setAuthCredentialsHash(s: String?) {
    preferences.edit { putString(PreferenceKey.AUTH_CREDENTIALS_HASH.key, s) }
  }

  /**
   * Null both when nothing is stored and when the stored JSON no longer decodes.
   */
  val initialConfig: WTInitialConfig?
    get() = preferences.getUntypedJson(PreferenceKey.INITIAL_CONFIG, gson)

  val config: WTConfig?
    get() = preferences.getUntypedJson(PreferenceKey.CONFIG, gson)

  fun setConfig(w: WTConfig?) = putPrefValue(PreferenceKey.CONFIG, w)

  val isSdkEnabled: Boolean
    get() = preferences.getBoolean(PreferenceKey.SDK_ENABLED.key, false)

  fun setSdkEnabled(z: Boolean) {
    preferences.edit { putBoolean(PreferenceKey.SDK_ENABLED.key, z) }
  }

  /**
   * Assigning null removes the key, so the value is either a stored timestamp or absent.
   */
  var lastHeartbeat: Long?
    get() = preferences.getLongOrNull(PreferenceKey.LAST_HEARTBEAT.key)
    set(value) { preferences.edit { if (value != null) putLong(PreferenceKey.LAST_HEARTBEAT.key, value) else remove(PreferenceKey.LAST_HEARTBEAT.key) } }

  val deferredData: WTDeferredLookup?
    get() = preferences.getUntypedJson(PreferenceKey.DEFERRED_DATA, gson)

  fun setDeferredData(k: WTDeferredLookup?) = putPrefValue(PreferenceKey.DEFERRED_DATA, k)

  fun setAppDeeplink(s: String?) {
    preferences.edit { putString(PreferenceKey.APP_DEEPLINK.key, s) }
  }

  /**
   * An absent key reads as 1, so the first session is numbered 1 without a prior write;
   * subSessionCount follows the same rule.
   */
  var sessionCount: Int
    get() = preferences.getInt(PreferenceKey.SESSION_COUNT.key, 1)
    set(value) = preferences.edit { putInt(PreferenceKey.SESSION_COUNT.key, value) }

  var subSessionCount: Int
    get() = preferences.getInt(PreferenceKey.SUB_SESSION_COUNT.key, 1)
    set(value) = preferences.edit { putInt(PreferenceKey.SUB_SESSION_COUNT.key, value) }

  fun sessionCount(): Int = sessionCount
  fun updateSessionCount(count: Int) { sessionCount = count }
  fun subSessionCount(): Int = subSessionCount
  fun updateSubSessionCount(count: Int) { subSessionCount = count }
  fun initialSubSessionCount(): Int = 1

  var activeDuration: Long
    get() = preferences.getLong(PreferenceKey.ACTIVE_DURATION.key, 0L)
    set(value) = preferences.edit { putLong(PreferenceKey.ACTIVE_DURATION.key, value) }

  var inactiveDuration: Long
    get() = preferences.getLong(PreferenceKey.INACTIVE_DURATION.key, 0L)
    set(value) = preferences.edit { putLong(PreferenceKey.INACTIVE_DURATION.key, value) }

  fun setSessionLength(value: Long) { activeDuration = value }
  fun setSubSessionLength(value: Long) { inactiveDuration = value }
  fun getSubSessionLength(): Long = inactiveDuration

  fun setInactiveTime(value: Long?) {
    preferences.edit { if (value != null) putLong(PreferenceKey.INACTIVE_TIME.key, value) else remove(PreferenceKey.INACTIVE_TIME.key) }
  }

  var lastActiveTime: Long?
    get() = preferences.getLongOrNull(PreferenceKey.LAST_ACTIVE_TIME.key)
    set(value) = preferences.edit { if (value != null) putLong(PreferenceKey.LAST_ACTIVE_TIME.key, value) else remove(PreferenceKey.LAST_ACTIVE_TIME.key) }

  fun setAppStartTime(value: Long?) {
    preferences.edit { if (value != null) putLong(PreferenceKey.APP_START_TIME.key, value) else remove(PreferenceKey.APP_START_TIME.key) }
  }

  fun getClientSessionId(): String? {
    return preferences.getString(PreferenceKey.CLIENT_SESSION_ID.key, null)
  }

  fun setClientSessionId(s: String?) {
    preferences.edit { putString(PreferenceKey.CLIENT_SESSION_ID.key, s) }
  }

  fun getNextClientSessionId(): String? {
    return preferences.getString(PreferenceKey.NEXT_CLIENT_SESSION_ID.key, null)
  }

  fun setNextClientSessionId(s: String?) {
    preferences.edit { putString(PreferenceKey.NEXT_CLIENT_SESSION_ID.key, s) }
  }

  var lastSessionStart: String?
    get() = preferences.getString(PreferenceKey.LAST_SESSION_START.key, null)
    set(value) = preferences.edit { putString(PreferenceKey.LAST_SESSION_START.key, value) }

  var fcmToken: String?
    get() = preferences.getString(PreferenceKey.FCM_TOKEN.key, null)
    set(value) = preferences.edit { putString(PreferenceKey.FCM_TOKEN.key, value) }

  fun getPushToken(): String? = fcmToken
  fun setPushToken(token: String?) { fcmToken = token }

  val installInfo: WTInstallInfo?
    get() = preferences.getUntypedJson(PreferenceKey.INSTALL_INFO, gson)

  fun updateEventCounter(i: Int) = setEventCount(i)

   fun setEventCount(i: Int) {
    preferences.edit { putInt(PreferenceKey.EVENT_COUNT.key, i) }
  }
  // ============================================
  // Screen Tracking
  // ============================================

  internal var screenCount: Int
    get() = preferences.getInt(PreferenceKey.SCREEN_COUNT.key, 0)
    set(value) = preferences.edit { putInt(PreferenceKey.SCREEN_COUNT.key, value) }

  internal fun getLastScreen(): WTScreen? {
    return preferences.getUntypedJson(PreferenceKey.LAST_SCREEN, gson)
  }

  internal fun setLastScreen(screen: WTScreen?) = putPrefValue(PreferenceKey.LAST_SCREEN, screen)

  internal fun updateScreenCount(count: Int) { screenCount = count }
  internal fun screenCount(): Int = screenCount
  internal fun saveLastScreen(screen: WTScreen?) = setLastScreen(screen)

  // ============================================
  // Identifiers & Privacy
  // ============================================

  fun getGaidInfo(): AdIdInfo? = preferences.getUntypedJson(PreferenceKey.GAID_INFO, gson)
  /**
   * Current and old GAID/OAID snapshots sit under separate keys and are decoded independently, so
   * one corrupt entry makes only that getter return null.
   */
  fun getOaidInfo(): AdIdInfo? = preferences.getUntypedJson(PreferenceKey.OAID_INFO, gson)
  fun getOldGaidInfo(): AdIdInfo? = preferences.getUntypedJson(PreferenceKey.OLD_GAID_INFO, gson)
  fun getOldOaidInfo(): AdIdInfo? = preferences.getUntypedJson(PreferenceKey.OLD_OAID_INFO, gson)

  fun getReferrerInfo(): ReferrerInfo? {
    return preferences.getUntypedJson(PreferenceKey.REFERRER_INFO, gson)
  }

  fun setFirebaseId(s: String?) {
    preferences.edit { putString(PreferenceKey.FIREBASE_ID.key, s) }
  }

  fun setPackagesInfoHash(s: String?) {
    preferences.edit { putString(PreferenceKey.PACKAGES_INFO_HASH.key, s) }
  }

  // ============================================
  // Flags & Status
  // ============================================

  val isDeferredLinkHandled: Boolean
    get() = preferences.getBoolean(PreferenceKey.DEFERRED_LINK_HANDLED.key, false)

  /**
   * Kept as one string joined by line breaks, which cannot stand in a link, so a link with commas
   * reads back whole: the setter trims each entry, and the getter splits on line breaks, trims
   * again and drops empty pieces, so [" a ", ""] is stored as "a\n" and read back as ["a"].
   * An empty list is stored as an empty string and reads back empty, as does a missing key.
   */
  var unmatchedDeeplinks: List<String>
    get() = preferences
      .getString(PreferenceKey.UNMATCHED_DEEPLINKS.key, null)
      ?.split("\n")
      ?.map { it.trim() }
      ?.filter { it.isNotEmpty() }
      ?: emptyList()
    set(value) {
      preferences.edit {
        putString(PreferenceKey.UNMATCHED_DEEPLINKS.key, value.joinToString("\n") { it.trim() })
      }
    }

  /**
   * These flags are never written false here; they disappear only through clearAll, the backup
   * wipe, or putPrefValue with null for the same key.
   */
  fun getPendingClickMatches(): List<String> = unmatchedDeeplinks
  fun setPendingClickMatches(links: List<String>) { unmatchedDeeplinks = links }

  fun markSdkClicksSubmitted() = markSdkClickSubmitted()

  fun markSdkClickSubmitted() =
    preferences.edit { putBoolean(PreferenceKey.SDK_CLICK_SUBMIT.key, true) }

  fun markFirstSessionSubmitted() =
    preferences.edit { putBoolean(PreferenceKey.FIRST_SESSION_SUBMIT.key, true) }

  fun markDeferredLinkHandled() = preferences.edit {
    putBoolean(
      PreferenceKey.DEFERRED_LINK_HANDLED.key, true
    )
  }

  companion object {

    fun getInstance(context: Context): PreferenceStore = get(context)

    /**
     * Double-checked locking: the unlocked read serves the common case, and the second read inside
     * synchronized stops two threads that both saw null from each building a store. Only the first
     * caller's context is used.
     */
    fun get(context: Context): PreferenceStore =
      instance ?: synchronized(this) {
        instance ?: PreferenceStore(context).also { instance = it }
      }

    /**
     * Volatile, so a thread reading a non-null instance without the lock sees a fully constructed
     * store.
     */
    @Volatile
    var instance: PreferenceStore? = null

    // Data marked in SharedPreferences that is absent from the sentinel file in
    // noBackupFilesDir was restored from a backup and is no longer trustworthy;
    // discard it so the SDK starts as a fresh install.
    fun checkBackupRestore(context: Context, preferences: SharedPreferences) {
      try {
        val sentinel = File(context.noBackupFilesDir, "elbevia_storage.marker")
        val marker = PreferenceKey.STORAGE_MARKER
        // First launch has no marker, so restored is false; a normal relaunch has both marker and
        // sentinel. A restore brings back the marker but not the sentinel, because Android leaves
        // noBackupFilesDir out of backups, so only that case counts as restored.
        val restored = preferences.getBoolean(marker.key, false) && !sentinel.exists()
        if (restored) {
          // commit = true finishes the wipe on disk before this method goes on to re-record the
          // marker.
          preferences.edit(commit = true) { clear() }
          WTLogger.warn("SDK data restored from a backup was discarded, starting as a new install")
        }
        // Created only after the check, because a sentinel made earlier would let a restored
        // install keep its stale data.
        if (sentinel.exists().not()) sentinel.createNewFile()
        // Record the marker and drop the legacy environment key.
        if (sentinel.exists()) {
          preferences.edit {
            putBoolean(marker.key, true)
            remove(PreferenceKey.LEGACY_SDK_ENVIRONMENT.key)
          }
        }
      } catch (e: Throwable) {
        // Any failure, such as an I/O error creating the sentinel, is logged and swallowed, so the
        // store is still built.
        WTLogger.warn("Backup restore check failed: $e")
      }
    }
  }
}
