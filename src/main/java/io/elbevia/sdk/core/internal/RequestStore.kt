/*
 * Keeps the outgoing request queue in SharedPreferences. Each record is stored as JSON under its
 * own key, and a comma-separated index lists the ids that belong to the queue. Every public call
 * takes the same lock, reads the index, and writes record and index through one editor. loadAll
 * first folds any old single-key queue into this layout. It then decodes each indexed record
 * through prepareRecord and drops from the index any id it can't read.
 */
package io.elbevia.sdk.core.internal

import android.content.SharedPreferences

import com.google.gson.Gson

class RequestStore(private val prefs: SharedPreferences, private val gson: Gson) {

    /**
     * Serializes every read-modify-write of the index within this store instance.
     */
    private val lock = Any()

    companion object {
        private const val REQUEST_KEY_PREFIX = "WT.Req."
        private val INDEX_KEY = PreferenceKey.REQUEST_INDEX.key
        private val LEGACY_KEY = PreferenceKey.REQUEST_QUEUE.key

        // For id abc the record key is WT.Req.abc, while the index holds only the bare id abc.
        fun requestKey(requestId: String?): String = "$REQUEST_KEY_PREFIX$requestId"

        /**
         * Normalizes a loaded record: skips records with an unknown endpoint, falls back
         * to the storage id when the record's own id is missing or blank, uses the current
         * time when the timestamp is missing, sanitizes the params and normalizes the state.
         */
        private fun prepareRecord(record: RequestRecord?, requestId: String): RequestRecord? {
            if (record == null) return null
            if (record.endpoint == null) {
                WTLogger.instance.error(
                    "\u203c\ufe0f Queued request '$requestId' has an unknown endpoint, skipped (kept in storage)"
                )
                return null
            }
            // A blank or missing id falls back to the id the record was stored under.
            val id = record.requestId?.takeIf { !it.isBlank() } ?: requestId
            @Suppress("UNCHECKED_CAST")
            val params = MapSanitizer.sanitize(record.params) as HashMap<String, Any>
            // A zero or negative timestamp counts as missing.
            val timestamp = if (record.timestamp <= 0L) System.currentTimeMillis() else record.timestamp
            return record.copy(
                id = id,
                parameters = params,
                timestamp = timestamp,
                stateName = RequestState.fromValue(record.state).name,
                schema = 2
            )
        }
    }

    /** All queued records, sorted. Also migrates any legacy queue still present. */
    fun loadAll(): List<RequestRecord> = synchronized(lock) {
        // Called on every load, but it returns at once when the legacy key is absent.
        migrateLegacyQueue()
        val ids = readIndex()
        val records = ArrayList<RequestRecord>(ids.size)
        val unreadableIds = ArrayList<String>()
        for (requestId in ids) {
            val record = loadRecord(requestId)
            // Null covers three cases: a missing key, a decode failure, and a record rejected by
            // prepareRecord.
            if (record == null) unreadableIds.add(requestId) else records.add(record)
        }
        if (unreadableIds.isNotEmpty()) {
            // Only the index is rewritten; the record keys of unreadable ids stay in preferences.
            // For example, with index a,b,c and b unreadable, the new index is a,c.
            prefs.edit()
                .putString(INDEX_KEY, ids.filterNot { it in unreadableIds }.joinToString(","))
                .apply()
            WTLogger.instance.warn(
                "\u203c\ufe0f Request queue index had ${unreadableIds.size} unreadable entrie(s), index cleaned"
            )
        }
        records.sortedWith(AscendingRecordComparator())
    }

    fun save(record: RequestRecord) {
        synchronized(lock) {
            val ids = readIndex()
            // commit writes synchronously, so a saved record and its index entry are persisted
            // together before save returns.
            prefs.edit().apply {
                putString(requestKey(record.requestId), gson.toJson(record))
                // Saving an id that is already indexed overwrites the record without adding a
                // second index entry.
                if (record.requestId !in ids) {
                    putString(INDEX_KEY, (ids + record.requestId).joinToString(","))
                }
                commit()
            }
        }
    }

    fun update(record: RequestRecord) = synchronized(lock) {
        // Only update records in the queue: an update never creates an orphan.
        if (record.requestId !in readIndex()) return@synchronized
        // apply persists in the background, unlike the commit used in save.
        prefs.edit().putString(requestKey(record.requestId), gson.toJson(record)).apply()
    }

    fun remove(id: String) {
        synchronized(lock) {
            val ids = readIndex()
            prefs.edit().apply {
                remove(requestKey(id))
                // Removing an id that isn't indexed still deletes its record key but leaves the
                // index unchanged.
                if (id in ids) {
                    putString(INDEX_KEY, ids.filterNot { it == id }.joinToString(","))
                }
                apply()
            }
        }
    }

    fun enqueue(record: RequestRecord) = save(record)
    fun getRequests(): List<RequestRecord> = loadAll()
    fun delete(id: String) = remove(id)

    private fun readIndex(): List<String> {
        val index = prefs.getString(INDEX_KEY, null) ?: return emptyList()
        if (index.isBlank()) return emptyList()
        // Entries are trimmed, empty ones dropped and duplicates removed, so " a, ,a,b" reads as
        // [a, b].
        return index.split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }

    private fun loadRecord(requestId: String): RequestRecord? {
        val json = prefs.getString(requestKey(requestId), null) ?: return null
        // A decode exception is logged and turned into null, so one corrupt entry doesn't stop the
        // rest of the queue from loading.
        return runCatching { prepareRecord(gson.fromJson(json, RequestRecord::class.java), requestId) }
            .onFailure { error ->
                WTLogger.instance.error("Error decoding queued request '$requestId': $error", throwable = error)
            }
            .getOrNull()
    }

    /**
     * Migrates the legacy single-key queue to one key per record (schema 2). If the legacy
     * value can't be decoded, the key is kept for inspection.
     */
    private fun migrateLegacyQueue() {
        val json = prefs.getString(LEGACY_KEY, null) ?: return
        val legacy = runCatching {
            // A stored JSON null decodes to null and is treated as an empty queue.
            gson.fromJson<List<RequestRecord>>(json, RequestListTypeToken().type) ?: emptyList()
        }.getOrElse { error ->
            WTLogger.instance.error(
                "Error decoding legacy request queue, keeping the key for inspection: $error",
                throwable = error
            )
            return
        }

        // Records that prepareRecord rejects are dropped here and are not written in the new
        // layout.
        val migrated = legacy
            .map { prepareRecord(it, it.requestId ?: "") }
            .mapNotNull { it }
        val ids = readIndex()
        prefs.edit().apply {
            migrated.forEach { record ->
                putString(requestKey(record.requestId), gson.toJson(record))
            }
            // New ids are appended after the existing ones and de-duplicated, so an id that is
            // already indexed keeps its position and appears once.
            putString(INDEX_KEY, (ids + migrated.map { it.requestId }).distinct().joinToString(","))
            commit()
        }
        // The legacy key is removed in a separate edit, only after the per-record entries were
        // committed.
        prefs.edit().remove(LEGACY_KEY).apply()
        WTLogger.instance.info("Request queue migrated to schema 2: ${migrated.size} record(s)")
    }
}
