/*
 * Builds one finished two-task training through the repositories, then checks how it appears on
 * the results screens: the parent's list and details, and the child's calendar. trainedFamily does
 * all the server work before app.launch(). In these tests, the side given a null device is the one
 * whose screens the app shows.
 */
package ru.norledex.app.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.norledex.app.TestServer
import ru.norledex.app.TestServer.answerOf
import ru.norledex.app.data.ChildSettings

/** J9: results of a training with one mistake after two help steps and one right answer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class ResultsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val app = AppRule()

    /**
     * The settings give two tasks and no timer. Two help requests, the second with advance = true,
     * leave help at level 2 with 2 openings, as the screens show later. The first answer is one
     * above the right value and the second is right. Returns the child's repository, its id and
     * the missed question.
     */
    private fun trainedFamily(parentDevice: String?, childDevice: String?) = runBlocking {
        val (parent, child, childId) = TestServer.family(parentDevice, childDevice)
        parent.saveSettings(childId, ChildSettings(taskCount = 2, timeMode = "none"))
        val training = child.startTraining(childId, null)
        val first = requireNotNull(training.task)
        child.requestTrainingHelp(training.id)
        child.requestTrainingHelp(training.id, advance = true)
        child.answer(training.id, first.id, answerOf(first.question) + 1)
        val second = requireNotNull(child.continueTraining(training.id)?.task)
        child.answer(training.id, second.id, answerOf(second.question))
        Triple(child, childId, first.question)
    }

    @Test
    fun parentListOpensDetailsAndAssignsErrorWork() {
        val (child, childId, wrong) = trainedFamily(parentDevice = null, childDevice = "child")
        app.launch()
        rule.see("Маша · ")
        rule.tap("Результаты")
        rule.tap("Всё время")
        rule.waitMetric("1", "тренировок")
        rule.waitMetric("2", "💡 подсказок")
        // A mistake is listed as given → correct; for a right answer of 7 this reads 8 → 7.
        rule.waitText("${answerOf(wrong) + 1} → ${answerOf(wrong)}")
        rule.tap("Смешанная тренировка")
        rule.waitText("Правильный ответ: ${answerOf(wrong)}")
        rule.waitText("💡 Помощь: уровень 2 · открытий 2")
        rule.tap("Только ошибки")
        rule.waitText("Работа над ошибками")
        rule.tap("Назначить работу над ошибками")
        rule.waitText("Работа над ошибками назначена")
        // Assigning error work must give the child an active training that starts with the missed
        // question.
        assertEquals(wrong, runBlocking { child.activeTraining(childId)?.task?.question })
        rule.tap("Закрыть")
        rule.waitText("Последние ошибки")
    }

    @Test
    fun childCalendarChosenDayOpensDetailsAndRepeatsErrors() {
        val (_, _, wrong) = trainedFamily(parentDevice = "parent", childDevice = null)
        app.launch()
        rule.tap("Результаты")
        rule.tap("🗓 Календарь")
        rule.waitText("⭐ Мой месяц")
        rule.waitMetric("1", "дней занятий")
        // The previous month has no training days; going forward again shows the one day.
        rule.tap("‹")
        rule.waitMetric("0", "дней занятий")
        rule.tap("›")
        rule.waitMetric("1", "дней занятий")
        // Today's cell is matched by its day number in UTC and by being clickable and enabled, so
        // plain text with the same number does not match.
        val today = hasText("${LocalDate.now(ZoneOffset.UTC).dayOfMonth}") and hasClickAction() and isEnabled()
        rule.waitUntil(10_000) { rule.onAllNodes(today).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(today).performClick()
        rule.tap("← Весь месяц")
        rule.waitText("⭐ Мой месяц")
        rule.onNode(today).performClick()
        rule.tap("Смешанная тренировка")
        rule.tap("Повторить ошибки")
        rule.waitText("🔁 Работа над ошибками")
        rule.waitText(wrong)
    }
}
