/*
 * Exercises a child's training on the server: help levels, star awards taken from the parent's
 * settings, and stopping. The first test takes one task up to help level 2, so that its correct
 * answer earns no per-task star. The second task then earns 2 stars, and finishing adds 3 for the
 * training. The second test stops a training after one wrong answer and stops it again. It then
 * expects that error in the child's error list and as the task of repeatErrors.
 */
package ru.norledex.app.server

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norledex.app.TestServer
import ru.norledex.app.data.ChildSettings

@RunWith(RobolectricTestRunner::class)
class TrainingServerTest {
    @Test
    fun trainingWithHelpEarnsStarsBySettings() = runBlocking {
        val (parent, child, childId) = TestServer.family()
        parent.saveSettings(childId, ChildSettings(taskCount = 2, starsPerCorrect = 2, starsPerTraining = 3))
        val started = child.startTraining(childId, null)
        assertEquals(2, started.taskCount)
        val first = requireNotNull(started.task)
        // The first help request opens level 1, and advance = true moves to level 2, which has a
        // further level and no star left.
        assertEquals(1, child.requestTrainingHelp(started.id).help?.level)
        val help = requireNotNull(child.requestTrainingHelp(started.id, advance = true).help)
        assertTrue(help.level == 2 && help.hasNext && !help.starAvailable)
        // Closing help leaves the training active, so the answer can follow.
        assertEquals("active", child.closeTrainingHelp(started.id).status)
        // Correct after help level 2: no star for this answer.
        val afterFirst = child.answer(started.id, first.id, TestServer.answerOf(first.question))
        assertEquals("correct", afterFirst.feedback?.kind)
        val second = requireNotNull(child.continueTraining(started.id)?.task)
        val done = child.answer(started.id, second.id, TestServer.answerOf(second.question))
        assertTrue(done.finished)
        // 2 stars for the second task's correct answer plus 3 for finishing; the first task earns
        // nothing because its help reached level 2.
        assertEquals(2 + 3, done.starsAwarded)
        assertEquals(5, child.stars(childId).balance)
        assertEquals(1, child.trainingDetails(started.id).tasks.count { it.helpLevel == 2 })
    }

    @Test
    fun stopIsFinalAndRepeatable() = runBlocking {
        val (_, child, childId) = TestServer.family()
        val training = child.startTraining(childId, null)
        val task = requireNotNull(training.task)
        // Adding 1 to the correct answer always gives a wrong one, which is the single error the
        // stop reports.
        child.answer(training.id, task.id, TestServer.answerOf(task.question) + 1)
        val stopped = requireNotNull(child.stopTraining(training, childId, "Устал"))
        assertTrue(stopped.finished)
        assertEquals(1, stopped.errorCount)
        // The offline queue may resend a stop; it must not fail.
        assertTrue(requireNotNull(child.stopTraining(training, childId, "Устал")).finished)
        // After the stop, no training is active for the child.
        assertEquals(null, child.activeTraining(childId))
        assertEquals(listOf(task.question), child.errors(childId).map { it.question })
        assertEquals(listOf(task.question), child.repeatErrors(childId).task?.question?.let(::listOf))
    }
}
