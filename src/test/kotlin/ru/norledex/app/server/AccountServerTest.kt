/*
 * Runs account flows against the test server. The first test covers sign-in by an emailed code,
 * including a rejected wrong code. The second covers a child device joining through a parent's
 * invitation code. TestServer builds the repositories, reads the code issued for an email address,
 * creates the invitation and performs the device connection.
 */
package ru.norledex.app.server

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norledex.app.TestServer
import ru.norledex.app.data.ApiException

@RunWith(RobolectricTestRunner::class)
class AccountServerTest {
    @Test
    fun signInByCodeThenMe() = runBlocking {
        val repository = TestServer.repository()
        val email = TestServer.newEmail()
        repository.requestEmailLoginCode(email)
        // A wrong code is a refusal (4xx, not 401), so the app shows its text and keeps nothing.
        val wrongCode = if (TestServer.code(email) == "000000") "111111" else "000000"
        val wrong = runCatching { repository.verifyEmailLoginCode(email, wrongCode, "Мама") }
        // The wrong code is rejected with status 422.
        assertEquals(422, (wrong.exceptionOrNull() as ApiException).status)
        val user = repository.verifyEmailLoginCode(email, TestServer.code(email), "Мама")
        assertEquals("parent" to "Мама", user.role to user.displayName)
        assertEquals(email, repository.me().email)
    }

    @Test
    fun childDeviceConnectsByInvitationCode() = runBlocking {
        val parent = TestServer.repository("parent")
        TestServer.signInParent(parent)
        val invitation = TestServer.addChild(parent, "Петя")
        assertEquals("Петя", invitation.childName)
        // The invitation carries a six-digit code and a QR matrix with at least one set cell.
        assertTrue(invitation.code.matches(Regex("\\d{6}")) && invitation.qrMatrix.flatten().any { it })
        val child = TestServer.repository("child")
        val user = TestServer.connectChild(child, invitation.code)
        // The connected device signs in as role "child" with the invited child's id as its user
        // id.
        assertEquals("child" to invitation.childId, user.role to user.id)
        assertEquals(listOf("Петя"), child.children(user).map { it.displayName })
        // The parent now sees one connected device on the single child.
        assertEquals(1, parent.children(parent.me()).single().connectedDevices)
        // The code is single-use.
        assertEquals(422, (runCatching { TestServer.connectChild(TestServer.repository("other"), invitation.code) }.exceptionOrNull() as ApiException).status)
    }
}
