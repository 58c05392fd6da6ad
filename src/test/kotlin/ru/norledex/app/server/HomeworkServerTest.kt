/*
 * Checks homework from creation to review against the test server. In the first test the child
 * creates a draft, uploads a page and submits it, and the parent finds it, downloads the page
 * bytes and marks the single task. In the second test the parent submits a page that is not an
 * image. The submission carries an error instead of a result and is then handled by manual review.
 */
package ru.norledex.app.server

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norledex.app.TestServer

@RunWith(RobolectricTestRunner::class)
class HomeworkServerTest {
    /**
     * A short byte array used as a page. The parent must get exactly these bytes back.
     */
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 1, 2, 3)

    @Test
    fun submittedPagesReachTheParentForReview() = runBlocking {
        val (parent, child, _) = TestServer.family()
        val draft = child.createHomework("math", "Сделал сам")
        // Page index 0 is stored under the name "page-1.jpg".
        assertEquals("page-1.jpg", child.uploadHomeworkPage(draft.id, 0, jpeg).originalName)
        val sent = child.submitHomework(draft.id)
        assertEquals("submitted", sent.status)
        // Right after submission the single task has no verdict yet.
        assertEquals(null, requireNotNull(sent.aiResult).tasks.single().isCorrect)
        val inbox = parent.homework().single()
        assertEquals("Сделал сам", inbox.childComment)
        assertArrayEquals(jpeg, parent.homeworkPageBytes(inbox.pages.single()))
        // Reviewing task 1 as correct with answer "12" moves the homework to "checked" and sets
        // the task's isCorrect.
        val reviewed = parent.reviewHomeworkTask(draft.id, 1, "12", true)
        assertEquals("checked" to true, reviewed.status to reviewed.aiResult?.tasks?.single()?.isCorrect)
    }

    @Test
    fun unreadablePageGivesAnErrorThenManualReview() = runBlocking {
        val (parent, _, childId) = TestServer.family()
        val draft = parent.createHomework("russian", "", childId)
        // Plain text bytes stand in for a page that is not a photo.
        parent.uploadHomeworkPage(draft.id, 0, "not a photo".toByteArray())
        val failed = parent.submitHomework(draft.id)
        // Submission still returns, but with a non-blank error code and message and no result.
        assertTrue(failed.aiError.isNotBlank() && failed.aiErrorMessage.isNotBlank() && failed.aiResult == null)
        val reviewed = parent.homeworkParentAction(draft.id, "manual_review", "Молодец", "correct", "5", "", "Читать вслух")
        // The manual review sets the status to "reviewed" and keeps the comment and grade given.
        assertEquals(listOf("reviewed", "Молодец", "5"), listOf(reviewed.status, reviewed.parentComment, reviewed.manualReview?.grade))
    }
}
