/*
 * Plays child trainings through the app after childFamily has set the settings: one started from
 * the home focus card, with help and a mistake, and one with a per-task timer. The first checks
 * the summary's numbers against the server's star balance; the second lets time run out and then
 * stops the training by hand.
 */
package ru.norledex.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.norledex.app.TestServer.answerOf
import ru.norledex.app.data.ChildSettings

/** J5 (child home) and J13: a training from the home focus card to its summary, and a timed one. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp")
class TrainingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val app = AppRule()

    @Test
    fun homeFocusStartsTopicTrainingWithHelpAndOneMistake() {
        // Two tasks, no timer, 2 stars per right answer and 1 for finishing the training.
        val (parent, _, childId) = childFamily(ChildSettings(taskCount = 2, timeMode = "none", starsPerCorrect = 2, starsPerTraining = 1))
        app.launch()
        rule.waitText("Привет, Маша 👋")
        rule.tap("🧮 Начать тренировку")
        rule.tap("Сложение")
        rule.waitText("Задание 1 из 2")
        val first = rule.question()
        rule.tap("💡 Помощь")
        rule.tap("Ещё подсказка")
        // After the third help step the answer is shown and no further hint is offered.
        rule.tap("Ещё подсказка")
        rule.waitText("Проверь себя: правильный ответ — ${answerOf(first)}", substring = true)
        assertEquals(0, rule.onAllNodesWithText("Ещё подсказка").fetchSemanticsNodes().size)
        rule.tap("Закрыть")
        rule.answer(answerOf(first) + 1)
        rule.waitText("Правильный ответ — ${answerOf(first)}", substring = true)
        rule.tap("Дальше ➜")
        rule.waitText("Задание 2 из 2")
        rule.answer(answerOf(rule.question()))
        rule.waitText("🎉 Тренировка завершена!")
        rule.waitText("Сложение")
        rule.waitText("50%")
        rule.waitMetric("1", "✅ верно")
        rule.waitMetric("1", "❌ ошибок")
        // One right answer gives 2 stars and finishing adds 1, so +3; the parent's view of the
        // balance must also be 3.
        rule.waitMetric("+3", "⭐ звёзд за тренировку")
        rule.waitText("3 ⭐")
        assertEquals(3, runBlocking { parent.stars(childId).balance })
    }

    @Test
    fun perTaskTimeRunsOutPausesAndStops() {
        // Three tasks of 3 seconds each with help turned off, so no help button appears.
        childFamily(ChildSettings(taskCount = 3, timeMode = "per_task", timePerTaskSeconds = 3, trainingHelpEnabled = false))
        app.launch()
        rule.tap("Тренировка")
        rule.waitText("Сложение")
        rule.tap("▶️ Начать тренировку")
        rule.tap("⏸ Пауза")
        rule.tap("▶️ Продолжить")
        rule.waitText("Задание 1 из 3")
        assertEquals(0, rule.onAllNodesWithText("💡 Помощь").fetchSemanticsNodes().size)
        // No answer is given, so each task is marked wrong when its time is up.
        rule.waitText("❌ Неверно")
        rule.tap("Дальше ➜")
        rule.waitText("Задание 2 из 3")
        rule.waitText("❌ Неверно")
        rule.tap("Дальше ➜")
        rule.waitText("Задание 3 из 3")
        rule.tap("⏸ Пауза")
        // Stopping on task 3 asks for a reason first; only the two timed-out tasks count as
        // mistakes.
        rule.tap("⏹ Завершить")
        rule.tap("Нет времени")
        rule.tap("Завершить")
        rule.waitText("⏹ Тренировка остановлена")
        rule.waitMetric("2", "❌ ошибок")
    }
}
