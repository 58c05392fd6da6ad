/*
 * Checks how the repository falls back to local data when the server cannot serve a request.
 * Before each test the API base URL system property is pointed at a local port with nothing
 * listening, and it is cleared after each test. Offline training runs from packs placed in the
 * shared OfflineStore through replaceReadyPacks. The repository serves tasks, help, answers and
 * results from those packs and queues the finished result in the same store. Cached JSON under
 * keys such as "me" and "stars:3" is returned when the server is unreachable or answers 500, while
 * a 400 reaches the caller as ApiException.
 */
package ru.norledex.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MashaRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The repository is built on this same store instance, so the tests can seed packs and count
     * queued results directly.
     */
    private val store = OfflineStore(context)
    private val repository = MashaRepository(ApiClient(SessionStore(context)), store)

    @Before
    fun pointAtClosedPort() {
        // Port 0 asks the OS for a free port, and closing the socket at once through use leaves
        // nothing listening on it, so connections there are refused.
        val port = ServerSocket(0).use { it.localPort }
        // Each test starts pointed at the dead port. The caching test later moves this same
        // property to its own HttpServer while it is running.
        System.setProperty("ru.norledex.app.api_base_url", "http://127.0.0.1:$port")
    }

    @After
    fun clearProperty() {
        // Clearing the property keeps one test's address out of later tests in the same JVM.
        System.clearProperty("ru.norledex.app.api_base_url")
    }

    /**
     * Every task has position equal to its id, total 2, a placeholder question and the given
     * correct answer, so ids 1 and 2 make a two-task pack.
     */
    private fun task(id: Int, answer: Int) =
        JSONObject().put("id", id).put("position", id).put("total", 2).put("question", "?").put("correct_answer", answer)

    @Test
    fun offlineTrainingEarnsStarsGivesHelpAndQueuesResultOnce() = runBlocking {
        // Pack 10 belongs to child 1 and awards 2 stars per correct answer, 1 per wrong answer and
        // 5 for a whole training.
        val pack = JSONObject().put("id", 10).put("child_id", 1).put("task_count", 2).put("stars_per_correct", 2)
            .put("stars_per_wrong", 1).put("stars_per_training", 5).put("tasks", JSONArray().put(task(1, 4)).put(task(2, 6)))
        store.replaceReadyPacks(1, JSONObject().put("packs", JSONArray().put(pack)))
        // The server is unreachable, so a general training starts from the downloaded pack.
        assertEquals(10, repository.startTraining(1, null).id)
        // Answer 4 matches task 1's correct_answer of 4, so the reply is "feedback" with
        // stars_per_correct, which is 2.
        val correct = repository.answer(10, 1, 4)
        assertEquals("feedback" to 2, correct.status to correct.starsAwarded)
        assertEquals(2, repository.continueTraining(10)!!.task!!.id)

        // The first call opens help without advancing and gets level 1. Each later call advances:
        // 2, then 3, then 3 again, because level 3 is the last one.
        val levels = listOf(false, true, true, true).map { repository.requestTrainingHelp(10, advance = it).help!! }
        assertEquals(listOf(1, 2, 3, 3), levels.map { it.level })
        // Level 2 must not give away task 2's answer 6. Level 3 states it and reports that no
        // further level exists.
        assertFalse(levels[1].text.contains("6"))
        assertTrue(levels[2].text.contains("правильный ответ — 6"))
        assertFalse(levels[2].hasNext)
        assertNull(repository.closeTrainingHelp(10).help)

        // Answer 5 is wrong for task 2, whose answer is 6, and it ends the training. With 1
        // correct out of 2 the result is 50 percent, and this answer is expected to award 6 stars.
        val finished = repository.answer(10, 2, 5)
        assertTrue(finished.finished)
        assertEquals(listOf(2 - 1 + 5, 50, 1, 1), listOf(finished.starsAwarded, finished.resultPercent, finished.correctCount, finished.errorCount))
        // After the finishing answer and stopTraining, the store holds exactly one pending result.
        repository.stopTraining(finished, 1, null)
        assertEquals(1, store.pendingCount())
    }

    @Test
    fun offlineTrainingCountsOnlyMatchingAnswersInTime() {
        // Task 1 is answered correctly. Task 2 has the right value but is timed out. Task 9 is not
        // in the training at all.
        val answers = JSONArray()
            .put(JSONObject().put("task_id", 1).put("answer", 4))
            .put(JSONObject().put("task_id", 2).put("answer", 6).put("timed_out", true))
            .put(JSONObject().put("task_id", 9).put("answer", 1))
        val training = JSONObject().put("id", 3).put("task_count", 2).put("local_status", "stopped")
            .put("tasks", JSONArray().put(task(1, 4)).put(task(2, 6))).put("local_answers", answers).toOfflineTraining()
        // All three entries count as answered. Only task 1 counts as correct, so there are 2
        // errors, and 1 correct of 3 answered gives 33 percent.
        assertEquals(listOf(3, 1, 2, 33), listOf(training.answeredCount, training.correctCount, training.errorCount, training.resultPercent))
        assertNull(training.task)
    }

    @Test
    fun cacheServesOnlyWhenServerUnreachableOrFailing() = runBlocking {
        // Cached entries are stored as JSON strings under the same keys the repository reads for
        // me() and stars(3).
        store.cache("me", JSONObject().put("id", 1).put("role", "parent").put("display_name", "Мама").toString())
        store.cache("stars:3", JSONObject().put("balance", 7).toString())
        // With the dead port, both calls are answered from the cache.
        assertEquals("Мама", repository.me().displayName)
        assertEquals(7, repository.stars(3).balance)

        // The handler reads this variable on every request, so the test can switch the response
        // status without restarting the server.
        var status = 500
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = JSONObject().put("detail", "Ошибка").toString().toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            System.setProperty("ru.norledex.app.api_base_url", "http://127.0.0.1:${server.address.port}")
            // A 500 from the server still falls back to the cached "me".
            assertEquals("Мама", repository.me().displayName)
            status = 400
            // A 400 is not replaced by the cache. It comes back as ApiException carrying the
            // status, with the detail text as its message.
            val failure = runCatching { repository.me() }.exceptionOrNull() as ApiException
            assertEquals(400 to "Ошибка", failure.status to failure.message)
        } finally {
            // The server is stopped in finally, so its port is released even when an assertion
            // fails.
            server.stop(0)
        }
    }
}
