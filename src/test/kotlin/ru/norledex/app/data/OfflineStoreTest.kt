/*
 * Walks offline packs through OfflineStore. Packs saved for a child become ready. beginTraining
 * takes the lowest id, prunes expired packs and marks the taken pack active. finishTraining ends
 * it and queues a result event whose id it returns. acceptResults then applies the server's
 * verdicts to that queue. The test also checks that cached pending settings count as pending, and
 * that clearAll removes queued events, ready packs and stored packs.
 */
package ru.norledex.app.data

import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineStoreTest {
    private val store = OfflineStore(ApplicationProvider.getApplicationContext())

    /**
     * Builds one server verdict, matched to a queued result by event_id. Reason is empty unless a
     * rejection needs one.
     */
    private fun result(eventId: String, trainingId: Int, accepted: Boolean, reason: String = "") =
        JSONObject().put("event_id", eventId).put("training_id", trainingId).put("accepted", accepted).put("reason", reason)

    @Test
    fun packsGoFromReadyToCompletedAndResultsAreAcceptedOrMarkedConflict() {
        val packs = JSONArray()
        listOf(4, 1, 2, 3).forEach { packs.put(JSONObject().put("id", it).put("child_id", 1)) }
        // Pack 5 expired long ago. It is still counted among the 5 ready packs until beginTraining
        // prunes it.
        packs.put(JSONObject().put("id", 5).put("child_id", 1).put("expires_at", "2000-01-01T00:00:00Z"))
        store.replaceReadyPacks(1, JSONObject().put("packs", packs))
        assertEquals(5, store.readyCount())
        // Saving packs also records a non-blank last sync time.
        assertTrue(store.lastSyncedAt().isNotBlank())

        // The lowest id starts first; the expired pack is pruned on the way.
        val first = store.beginTraining(1)!!
        assertEquals(1, first.getInt("id"))
        assertEquals(1, store.activeTraining()!!.getInt("id"))
        // Three packs remain: pack 1 was taken and expired pack 5 was removed.
        assertEquals(3, store.readyCount())
        // Packs 1, 2 and 3 are started one at a time and each is finished at once. Pack 4 is left
        // ready, and each finish returns the event id used in the verdicts.
        val events = listOf(first, store.beginTraining(1)!!, store.beginTraining(1)!!).map { store.finishTraining(it, "finished") }
        assertEquals(1, store.readyCount())
        assertNull(store.activeTraining())
        assertEquals(3, store.pendingCount())
        assertEquals(3, store.pendingBatch().getJSONArray("events").length())

        store.acceptResults(JSONObject().put("results", JSONArray()
            .put(result(events[0], 1, true))
            .put(result(events[1], 2, false, "package_already_used"))
            .put(result(events[2], 3, false, "server_busy"))))
        // An accepted result removes its pack. A conflicting result drops its event while pack 2
        // itself stays readable.
        assertNull(store.pack(1))
        assertNotNull(store.pack(2))
        // The conflict leaves the queue; an unknown reason stays pending.
        assertEquals(1, store.pendingCount())

        // A "pending_settings:" cache entry counts as one more pending item next to the queued
        // result.
        store.cache("pending_settings:1", "{}")
        assertEquals(2, store.pendingCount())
        store.clearAll()
        assertEquals(0, store.pendingCount())
        assertEquals(0, store.readyCount())
        assertNull(store.pack(4))
    }
}
