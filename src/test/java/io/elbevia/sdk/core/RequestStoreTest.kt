/*
 * Tests RequestStore directly on the SDK's preference file. Each record has its own key, and a
 * comma-separated index of ids is written at save time and can be read by a fresh store. A new
 * RequestStore is built for each step, so nothing is served from memory.
 */
package io.elbevia.sdk.core

import android.content.Context
import com.google.gson.Gson
import io.elbevia.sdk.core.internal.PreferenceKey
import io.elbevia.sdk.core.internal.RequestRecord
import io.elbevia.sdk.core.internal.RequestStore
import io.elbevia.sdk.core.internal.RequestType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RequestStoreTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ElbeViaPrefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Ids of the stored records, comma-separated.
     */
    private val index get() = prefs.getString(PreferenceKey.REQUEST_INDEX.key, null)

    private fun record(timestamp: Long, params: HashMap<String, Any> = hashMapOf()) =
        RequestRecord(RequestType.EVENTS, params).copy(timestamp = timestamp)

    @Test
    fun savedRecordIsStoredAtOnceUnderItsOwnKeyAndLoadsWithSanitizedParams() {
        // Mixed number types and a nested map. Equality after loading needs 3 to come back as an
        // Int, 5_000_000_000 as a Long and 2.5 as a Double.
        val saved = record(1_000, hashMapOf("count" to 3, "big" to 5_000_000_000L, "ratio" to 2.5, "nested" to mapOf("n" to 1)))
        RequestStore(prefs, gson).save(saved)
        // The test commits nothing itself: the index is already in the preferences once save
        // returns.
        assertEquals(saved.id, index)
        val key = RequestStore.requestKey(saved.id)
        // As a store that kept nulls would have written it.
        prefs.edit().putString(key, prefs.getString(key, null)!!.replace("\"parameters\":{", "\"parameters\":{\"gone\":null,")).commit()

        // The injected null entry must be gone for the loaded record to equal the saved one.
        assertEquals(saved, RequestStore(prefs, gson).loadAll().single())

        RequestStore(prefs, gson).remove(saved.id)
        // Removing the last record leaves an empty string, not a missing key.
        assertEquals("", index)
        assertTrue(RequestStore(prefs, gson).loadAll().isEmpty())
    }

    @Test
    fun legacyQueueIsMigratedAndUnreadableRecordsAreDroppedFromTheIndexWhileTheRestLoad() {
        val kept = record(3_000)
        val legacy = listOf(record(2_000), record(1_000))
        // Two records sit in the old single-key queue. The index names one good record, one with
        // broken JSON and one with a type RequestType lacks.
        prefs.edit()
            .putString(PreferenceKey.REQUEST_QUEUE.key, gson.toJson(legacy))
            .putString(PreferenceKey.REQUEST_INDEX.key, "broken,${kept.id},unknown")
            .putString(RequestStore.requestKey("broken"), "{not json")
            .putString(RequestStore.requestKey(kept.id), gson.toJson(kept))
            .putString(RequestStore.requestKey("unknown"), gson.toJson(record(500)).replace("\"EVENTS\"", "\"NO_SUCH_TYPE\""))
            .commit()

        val loaded = RequestStore(prefs, gson).loadAll()

        // Loaded in timestamp order: 1_000, 2_000, 3_000. The unknown record, with timestamp 500,
        // would come first if it had loaded.
        assertEquals(listOf(legacy[1], legacy[0], kept).map { it.id }, loaded.map { it.id })
        // The index keeps its readable entry first, then appends the migrated ids in their old
        // queue order, and drops both unreadable ids.
        assertEquals(listOf(kept.id, legacy[0].id, legacy[1].id).joinToString(","), index)
        assertFalse(prefs.contains(PreferenceKey.REQUEST_QUEUE.key))
    }
}
