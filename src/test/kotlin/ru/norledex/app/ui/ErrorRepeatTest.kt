/*
 * Runs the child's error-repeat screen through MainActivity with the child's session. One test
 * makes two wrong answers before launch, the first already repeated, and expects only the second
 * to come back as a one-task repeat. The other opens the screen through the view model with no
 * errors and follows its link back to training. AppRule launches the activity and closes it after
 * each test.
 */
package ru.norledex.app.ui

import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.norledex.app.TestServer.answerOf
import ru.norledex.app.data.ChildSettings

/** J15: the child's errors focus card opens a training built from the wrong answer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp")
class ErrorRepeatTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val app = AppRule()

    @Test
    fun errorsFocusRepeatsTheWrongAnswer() {
        val (_, child, childId) = childFamily(ChildSettings(taskCount = 1, timeMode = "none"))
        // The first wrong answer was repeated already: neither counted nor repeated again.
        val wrong = runBlocking {
            // Each of the two runs is a one-task training answered wrong by one; the list keeps
            // each run's question, and last picks the second.
            List(2) { run ->
                val training = child.startTraining(childId, null)
                val task = requireNotNull(training.task)
                child.answer(training.id, task.id, answerOf(task.question) + 1)
                // Calling repeatErrors after the first run uses that error up.
                if (run == 0) child.repeatErrors(childId)
                task.question
            }.last()
        }
        app.launch()
        // A count of 1 shows that only the second error still counts.
        rule.waitText("Ошибок для повторения: 1")
        rule.tap("🔄 Повторить ошибки")
        rule.waitText("🔁 Работа над ошибками")
        rule.waitText("Задание 1 из 1")
        rule.waitText(wrong)
        rule.answer(answerOf(wrong))
        // Answering the single task correctly gives 100%.
        rule.waitText("100%")
        rule.tap("Готово")
        rule.waitText("Пора потренироваться")
    }

    @Test
    fun withoutErrorsTheScreenSaysSo() {
        childFamily(ChildSettings())
        val scenario = app.launch()
        rule.waitText("Пора потренироваться")
        // Opens the error-repeat screen directly through the activity's MashaViewModel.
        scenario.onActivity { ViewModelProvider(it)[MashaViewModel::class.java].openErrorRepeat() }
        rule.waitText("Ошибок для повторения нет 🎉")
        rule.tap("🧮 К тренировке")
        rule.waitText("▶️ Начать тренировку")
    }
}
