/*
 * Checks the release endpoints of the test server. The latest release must equal its own details
 * entry, and its file must hash to the advertised SHA-256. History comes in pages of two that
 * together hold four distinct versions. An unknown version is answered with 404.
 */
package ru.norledex.app.server

import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norledex.app.TestServer
import ru.norledex.app.data.ApiException

@RunWith(RobolectricTestRunner::class)
class ReleasesServerTest {
    @Test
    fun latestReleaseHistoryAndUpdateFile() = runBlocking {
        val repository = TestServer.repository()
        val latest = repository.latestRelease()
        assertEquals(latest, repository.releaseDetails(latest.version))
        // The update file is fetched straight from the release URL with a plain OkHttp client,
        // outside the repository.
        val file = OkHttpClient().newCall(Request.Builder().url(latest.url).build()).execute().use { it.body!!.bytes() }
        // Each digest byte is formatted as two lowercase hex digits so the result can be compared
        // with the advertised sha256 string.
        assertEquals(latest.sha256, MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) })
        val first = repository.releaseHistory(0, 2)
        // The first page of two starts with the latest release and reports that more follow.
        assertTrue(first.hasMore && first.items.first() == latest)
        val rest = repository.releaseHistory(2, 2)
        assertFalse(rest.hasMore)
        // The two pages hold four versions with no repeats, and the second page reports no more.
        assertEquals(4, (first.items + rest.items).map { it.version }.distinct().size)
        assertEquals(404, (runCatching { repository.releaseDetails("9.9.9") }.exceptionOrNull() as ApiException).status)
    }
}
