/*
 * Keeps a local SQLite copy of server data so a child's training can run offline: cached JSON by
 * key, downloaded training packs, and events for finished trainings that wait for upload. Packs
 * move from ready to active to completed. replaceReadyPacks stores a fresh set, beginTraining
 * opens one, and finishTraining records a pending event. pendingBatch builds the upload body, and
 * acceptResults applies the server's verdict for each event. Most methods are synchronized on the
 * store instance, and they share one writable database.
 */
package ru.norledex.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class OfflineStore(context: Context) :
    SQLiteOpenHelper(context, "masha_offline.db", null, 1) {
    /**
     * The application context is kept instead of the caller's context, and it is used only to
     * locate the database file in dataSizeBytes.
     */
    private val appContext = context.applicationContext

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE cache(cache_key TEXT PRIMARY KEY,json TEXT NOT NULL,updated_at TEXT NOT NULL)")
        // training_id is the primary key across all children, so one training can exist only once,
        // whatever its state.
        db.execSQL("CREATE TABLE packs(training_id INTEGER PRIMARY KEY,child_id INTEGER NOT NULL,json TEXT NOT NULL,state TEXT NOT NULL DEFAULT 'ready',updated_at TEXT NOT NULL)")
        // Event rows are keyed by a random UUID, and this code sets their state to either pending
        // or conflict.
        db.execSQL("CREATE TABLE events(event_id TEXT PRIMARY KEY,training_id INTEGER NOT NULL,child_id INTEGER NOT NULL,json TEXT NOT NULL,state TEXT NOT NULL DEFAULT 'pending',created_at TEXT NOT NULL)")
        // These two indexes match the queries below: packs filtered by child and state, and events
        // filtered by state and read oldest first.
        db.execSQL("CREATE INDEX packs_child_state_idx ON packs(child_id,state)")
        db.execSQL("CREATE INDEX events_state_idx ON events(state,created_at)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * CONFLICT_REPLACE means writing an existing key overwrites both its JSON and its timestamp.
     */
    @Synchronized fun cache(key: String, json: String) {
        writableDatabase.insertWithOnConflict("cache", null, ContentValues().apply {
            put("cache_key", key); put("json", json); put("updated_at", Instant.now().toString())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @Synchronized fun cached(key: String): String? = readableDatabase.rawQuery(
        "SELECT json FROM cache WHERE cache_key=?", arrayOf(key)
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    @Synchronized fun removeCache(key: String) {
        writableDatabase.delete("cache", "cache_key=?", arrayOf(key))
    }

    /**
     * Only this child's ready packs are deleted, so active and completed rows survive.
     * CONFLICT_IGNORE then skips any incoming pack whose id is still held by such a row. If the
     * response has no packs array, the child's ready packs are cleared and last_sync is still
     * written.
     */
    @Synchronized fun replaceReadyPacks(childId: Int, response: JSONObject) {
        // Pruning runs outside the transaction below, so it commits even if the transaction rolls
        // back.
        pruneExpiredReadyPacks()
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("packs", "child_id=? AND state='ready'", arrayOf(childId.toString()))
            val packs = response.optJSONArray("packs") ?: JSONArray()
            for (i in 0 until packs.length()) {
                val pack = packs.getJSONObject(i)
                db.insertWithOnConflict("packs", null, ContentValues().apply {
                    put("training_id", pack.getInt("id")); put("child_id", childId)
                    put("json", pack.toString()); put("state", "ready")
                    put("updated_at", Instant.now().toString())
                }, SQLiteDatabase.CONFLICT_IGNORE)
            }
            // cache() reuses the same writable database, so last_sync commits or rolls back
            // together with the packs.
            cache("last_sync", JSONObject().put("at", Instant.now().toString()).toString())
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * ORDER BY training_id picks the lowest-numbered ready pack. The method returns null when no
     * ready pack remains after pruning.
     */
    @Synchronized fun beginTraining(childId: Int): JSONObject? {
        pruneExpiredReadyPacks()
        val row = writableDatabase.rawQuery(
            "SELECT training_id,json FROM packs WHERE child_id=? AND state='ready' ORDER BY training_id LIMIT 1",
            arrayOf(childId.toString())
        ).use { if (!it.moveToFirst()) null else it.getInt(0) to JSONObject(it.getString(1)) } ?: return null
        // put mutates the parsed object and returns it, so the local progress fields are added to
        // the pack JSON itself: index 0, no answers, a start time and a zero star delta.
        val updated = row.second.put("local_status", "active").put("local_index", 0)
            .put("local_answers", JSONArray()).put("local_started_at", Instant.now().toString())
            .put("local_stars_delta", 0)
        updatePack(row.first, updated, "active")
        return updated
    }

    /**
     * There is no child filter here, so if several packs are active, the row with the greatest
     * updated_at text is returned.
     */
    @Synchronized fun activeTraining(): JSONObject? =
        readableDatabase.rawQuery("SELECT json FROM packs WHERE state='active' ORDER BY updated_at DESC LIMIT 1", emptyArray())
            .use { if (it.moveToFirst()) JSONObject(it.getString(0)) else null }

    @Synchronized fun pack(trainingId: Int): JSONObject? = readableDatabase.rawQuery(
        "SELECT json FROM packs WHERE training_id=?", arrayOf(trainingId.toString())
    ).use { if (it.moveToFirst()) JSONObject(it.getString(0)) else null }

    /**
     * The update matches on training_id only, and it changes nothing if no such row exists.
     */
    @Synchronized fun updatePack(trainingId: Int, json: JSONObject, state: String = "active") {
        writableDatabase.update("packs", ContentValues().apply {
            put("json", json.toString()); put("state", state); put("updated_at", Instant.now().toString())
        }, "training_id=?", arrayOf(trainingId.toString()))
    }

    /**
     * The pack must contain id and child_id, because getInt throws before the insert if either is
     * missing. started_at falls back to the current time when the pack has no local_started_at.
     */
    @Synchronized fun finishTraining(pack: JSONObject, status: String): String {
        val eventId = UUID.randomUUID().toString()
        val event = JSONObject()
            .put("event_id", eventId).put("training_id", pack.getInt("id"))
            .put("started_at", pack.optString("local_started_at", Instant.now().toString()))
            .put("finished_at", Instant.now().toString()).put("status", status)
            .put("answers", pack.optJSONArray("local_answers") ?: JSONArray())
        writableDatabase.insertOrThrow("events", null, ContentValues().apply {
            put("event_id", eventId); put("training_id", pack.getInt("id"))
            put("child_id", pack.getInt("child_id")); put("json", event.toString())
            put("state", "pending"); put("created_at", Instant.now().toString())
        })
        // put also changes the caller's pack object, which then carries the final status.
        updatePack(pack.getInt("id"), pack.put("local_status", status), "completed")
        return eventId
    }

    /**
     * Returns the oldest pending events, at most limit of them, wrapped as {"events":[...]}. The
     * array is empty when nothing is pending.
     */
    @Synchronized fun pendingBatch(limit: Int = 20): JSONObject {
        val events = JSONArray()
        readableDatabase.rawQuery("SELECT json FROM events WHERE state='pending' ORDER BY created_at LIMIT ?", arrayOf(limit.toString()))
            .use { while (it.moveToNext()) events.put(JSONObject(it.getString(0))) }
        return JSONObject().put("events", events)
    }

    /**
     * Without a results array, nothing changes, not even last_sync. An accepted event is deleted
     * together with its pack. A rejection for one of the three listed reasons becomes conflict, so
     * pendingBatch skips it from then on. Any other rejection stays pending and is sent again.
     */
    @Synchronized fun acceptResults(response: JSONObject) {
        val results = response.optJSONArray("results") ?: return
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (i in 0 until results.length()) {
                val result = results.getJSONObject(i)
                if (result.optBoolean("accepted")) {
                    db.delete("events", "event_id=?", arrayOf(result.getString("event_id")))
                    db.delete("packs", "training_id=?", arrayOf(result.getInt("training_id").toString()))
                } else if (result.optString("reason") in setOf("package_not_found", "package_already_used", "wrong_device")) {
                    db.update("events", ContentValues().apply { put("state", "conflict") },
                        "event_id=?", arrayOf(result.getString("event_id")))
                }
            }
            cache("last_sync", JSONObject().put("at", Instant.now().toString()).toString())
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * The total adds pending events to cache entries whose keys match the LIKE pattern.
     */
    @Synchronized fun pendingCount() = count("events", "state='pending'") + count("cache", "cache_key LIKE 'pending_%'")
    @Synchronized fun readyCount() = count("packs", "state='ready'")
    /**
     * Returns an empty string when no sync has been recorded.
     */
    fun lastSyncedAt(): String = cached("last_sync")?.let { JSONObject(it).optString("at") }.orEmpty()

    /**
     * Removes ready packs for every child, while active and completed packs remain.
     */
    @Synchronized fun clearReadyPacks() {
        writableDatabase.delete("packs", "state='ready'", emptyArray())
    }

    /**
     * Reports the length of the main database file.
     */
    fun dataSizeBytes(): Long = appContext.getDatabasePath(databaseName).length()

    /**
     * All three tables are cleared in one transaction, so either everything is removed or nothing
     * is.
     */
    @Synchronized fun clearAll() {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("events", null, null)
            db.delete("packs", null, null)
            db.delete("cache", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Удаляет готовые пакеты с истёкшим или нечитаемым expires_at. */
    @Synchronized private fun pruneExpiredReadyPacks() {
        // A blank expires_at keeps the pack. For example, "2020-01-01T00:00:00Z" parses to an
        // instant before now, so that pack is deleted. Ids are collected first and deleted only
        // after the cursor is closed.
        val expired = mutableListOf<String>()
        readableDatabase.rawQuery("SELECT training_id,json FROM packs WHERE state='ready'", emptyArray())
            .use { while (it.moveToNext()) {
                val expiresAt = JSONObject(it.getString(1)).optString("expires_at")
                if (expiresAt.isNotBlank() && runCatching { Instant.parse(expiresAt).isBefore(Instant.now()) }.getOrDefault(true))
                    expired.add(it.getInt(0).toString())
            } }
        expired.forEach { writableDatabase.delete("packs", "training_id=?", arrayOf(it)) }
    }

    /**
     * table and where are inserted into the SQL as text, and every caller here passes constant
     * strings. COUNT(*) always yields one row, so moveToFirst succeeds.
     */
    private fun count(table: String, where: String) = readableDatabase
        .rawQuery("SELECT COUNT(*) FROM $table WHERE $where", emptyArray())
        .use { it.moveToFirst(); it.getInt(0) }
}
