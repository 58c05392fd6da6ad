/*
 * Trains from downloaded packs with no connection. First no pack is downloaded, so offline
 * training is refused. A sync then downloads 3 packs, and a two-task training is done offline with
 * one correct answer after help and one wrong answer. A second sync sends the finished training,
 * and statistics then show 1 training, 1 star and the wrong question.
 */
package ru.norledex.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.norledex.app.TestServer
import ru.norledex.app.TestServer.answerOf
import ru.norledex.app.data.ChildSettings

/** J14: a training from a downloaded pack with the server unreachable, sent by the next sync. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class OfflineTrainingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val app = AppRule()

    @Test
    fun packTrainedOfflineIsSyncedIntoStatistics() {
        childFamily(ChildSettings(taskCount = 2, timeMode = "none"))
        app.launch()
        rule.tap("Тренировка")
        rule.waitText("Сложение")
        TestServer.offline {
            rule.tap("▶️ Начать тренировку")
            // Before any sync, there is no pack to train from offline.
            rule.waitText("Нет загруженных тренировок", substring = true)
        }
        rule.tap("Профиль")
        rule.tap("🔄 Синхронизировать сейчас")
        // The sync downloads packs, which the offline training below uses.
        rule.waitText("Загружено тренировок: 3")
        val wrong = TestServer.offline {
            rule.tap("Тренировка")
            rule.waitText("📴 Нет связи с сервером")
            rule.tap("▶️ Начать тренировку")
            val first = rule.question()
            rule.tap("💡 Помощь")
            rule.tap("Закрыть")
            rule.answer(answerOf(first))
            rule.waitText("Результат сохранён на телефоне", substring = true)
            rule.tap("Дальше ➜")
            rule.waitText("Задание 2 из 2")
            // Adding 1 makes the second answer wrong, and also returns its question as the block's
            // value, kept in wrong.
            rule.question().also { rule.answer(answerOf(it) + 1) }
        }
        rule.waitText("🎉 Тренировка завершена!")
        // The finished training waits as one pending event.
        rule.waitText("⏳ Ждут отправки: 1")
        rule.tap("Готово")
        rule.tap("Профиль")
        rule.tap("🔄 Синхронизировать сейчас")
        rule.waitText("Ждут отправки: 0")
        // The star shows up only once the sync has sent the training.
        rule.waitText("1 ⭐")
        rule.tap("Результаты")
        rule.waitMetric("1", "тренировок")
        // The wrong question from the offline run appears among the results.
        rule.waitText(wrong)
    }
}
