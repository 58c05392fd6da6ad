/*
 * Draws the results screen as one lazy column with three possible bodies: a training's task
 * details when state.trainingDetails is set, otherwise a month calendar or a statistics list,
 * chosen by state.resultsMode. All data come from AppUiState. Every user action goes back through
 * the view model as a period, month, day or details call, and the screen redraws when a new state
 * arrives. The month picker's visibility is local state, shared between the calendar's navigator
 * item and the dialog drawn after the list. The helpers at the end turn "yyyy-MM" strings and
 * second counts into labels.
 */
package ru.norledex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth
import kotlin.math.abs
import kotlin.math.roundToInt
import ru.norledex.app.data.ActivityCalendar
import ru.norledex.app.data.ActivityDay
import ru.norledex.app.data.ErrorAttempt
import ru.norledex.app.data.Statistics
import ru.norledex.app.data.TrainingDetails
import ru.norledex.app.data.TrainingSession

/**
 * Each pair holds the key sent to setStatisticsPeriod and the chip label. The key is compared with
 * state.statisticsPeriod to mark the selected chip.
 */
private val statisticsPeriods = listOf("today" to "Сегодня", "week" to "Неделя", "month" to "Месяц", "all" to "Всё время")
/**
 * Indexed by monthValue - 1 in monthTitle, so it must keep twelve entries in calendar order.
 */
private val monthNames = listOf("Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь")
/**
 * The month picker reads these three at a time, and position row * 3 + column is the month number
 * minus one, so the order matters.
 */
private val monthShortNames = listOf("Янв", "Фев", "Мар", "Апр", "Май", "Июн", "Июл", "Авг", "Сен", "Окт", "Ноя", "Дек")
/**
 * Monday-first header labels. The grid's leading blanks use the same Monday-first count, so the
 * two must change together.
 */
private val weekDays = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

@Composable
fun ResultsScreen(state: AppUiState, viewModel: MashaViewModel) {
    // Any role other than the exact string "child", including a missing user, gets the parent
    // wording and no retry item.
    val childRole = state.user?.role == "child"
    val details = state.trainingDetails
    val showMonthPicker = remember { mutableStateOf(false) }
    // Remembered per view model, so BackHandler and both close buttons share one callback object
    // across recompositions.
    val closeDetails = remember(viewModel) { CloseTrainingDetailsFunction(viewModel) }
    // Open details cover both modes; system back closes them like the on-screen button.
    BackHandler(enabled = details != null) { closeDetails() }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Details are checked first, so an open training hides both the calendar and the list,
        // whatever resultsMode holds.
        when {
            details != null -> trainingDetailsItems(state, viewModel, details, closeDetails)
            state.resultsMode == "calendar" -> calendarItems(state, viewModel, childRole, showMonthPicker)
            else -> listItems(state, viewModel, childRole)
        }
    }
    // The dialog is drawn outside the lazy column, so it does not depend on scroll position or on
    // which items are composed.
    if (showMonthPicker.value) {
        ActivityMonthPicker(
            state.activityMonth,
            { month ->
                showMonthPicker.value = false
                // The flag is cleared before the request goes out. The chosen month then comes
                // back through state.activityMonth.
                viewModel.setActivityMonth(month)
            },
            { showMonthPicker.value = false }
        )
    }
}

private fun LazyListScope.listItems(state: AppUiState, viewModel: MashaViewModel, childRole: Boolean) {
    // A child sees their own wording. A parent sees the selected child's name, or an empty
    // subtitle when no child is selected.
    item {
        ScreenTitle(
            if (childRole) "📊 Мои результаты" else "📊 Результаты",
            if (childRole) "Как идут занятия." else state.selectedChild?.displayName ?: ""
        )
    }
    item { ActivityResultsModeItem(state, viewModel) }
    // The highlighted chip follows state.statisticsPeriod, so a tap only shows once the view model
    // publishes the new period.
    item { StatisticsPeriodSelector(state.statisticsPeriod) { viewModel.setStatisticsPeriod(it) } }
    val statistics = state.statistics
    // Null statistics show a loading hint while state.loading is true and an empty hint otherwise.
    // The session section is skipped, but the error section below still renders.
    if (statistics == null) {
        item { Text(if (state.loading) "Загружаем статистику…" else "Статистики пока нет.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
    } else {
        item { StatisticsCards(statistics) }
        // The help card appears only when at least one hint was requested in the period.
        if (statistics.helpRequestCount > 0) item { HelpStatisticsCard(statistics) }
        item { SectionTitle("Тренировки") }
        val sessions = statistics.sessions
        // The message stands alone; the items call below still runs with size zero and adds
        // nothing.
        if (sessions.isEmpty()) {
            item { Text("За этот период тренировок нет.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Keys carry a "session:" prefix because errors share this lazy column, and keys must be
        // unique across all its items. A session and an error with the same id would otherwise
        // clash.
        items(
            sessions.size,
            ResultsItemKey({ "session:${it.id}" }, sessions),
            ResultsItemContentType(ResultsNullContentType, sessions)
        ) { index -> ResultsSessionItem(sessions, viewModel, index) }
    }
    item { SectionTitle("Последние ошибки") }
    val errors = state.errors
    if (errors.isEmpty()) {
        item { Text("Ошибок нет 🎉", color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
    // Same index-based pattern as the sessions. The "error:" prefix keeps these keys apart from
    // the session keys.
    items(
        errors.size,
        ItemKeyLookup({ "error:${it.id}" }, errors),
        ItemContentTypeLambda(NullContentType, errors)
    ) { index -> ResultsAttemptItem(errors, index) }
    // Only the child repeats errors; the parent assigns them from a training's details.
    if (childRole && errors.isNotEmpty()) retryItem(viewModel)
}

/**
 * Builds the calendar body: either one selected day's summary and sessions, or the month's
 * summary, navigator and grid.
 */
private fun LazyListScope.calendarItems(
    state: AppUiState,
    viewModel: MashaViewModel,
    childRole: Boolean,
    showMonthPicker: MutableState<Boolean>,
) {
    item { ActivityCalendarTitleItem(childRole, state) }
    item { ActivityResultsModeItem(state, viewModel) }
    val calendar = state.activityCalendar
    // Without a calendar, only the title, the mode switch and a hint are added. The early return
    // skips both the day and month branches.
    if (calendar == null) {
        item { Text(if (state.loading) "Загружаем календарь…" else "Календарь пока пуст.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        return
    }
    // selectedActivityDate is matched against each day's date string. A date with no entry falls
    // through to the month view, and so does no selection at all; for example, a date from another
    // month shows the month.
    val day = calendar.days.firstOrNull { it.date == state.selectedActivityDate }
    if (day != null) {
        item { ActivityDayTitleItem(childRole, day) }
        item { ActivityDaySummary(day) }
        trainingSessionItem(day.sessions, viewModel)
        // Added after the sessions, so the way back to the month sits at the end of the day view.
        clearDayItem(viewModel)
    } else {
        item { ActivityMonthSummaryItem(calendar, childRole) }
        item { ActivityMonthNavigatorItem(state, viewModel, showMonthPicker) }
        item { ActivityMonthGridItem(calendar, state, viewModel) }
    }
}

/**
 * Builds the header, filter chips, task cards and actions for one training. closeDetails backs
 * both the top and bottom close buttons.
 */
private fun LazyListScope.trainingDetailsItems(
    state: AppUiState,
    viewModel: MashaViewModel,
    details: TrainingDetails,
    closeDetails: () -> Any?,
) {
    val session = details.session
    item {
        TextButton(onClick = { closeDetails() }) { Text("← Назад") }
        Text(session.topic, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            "${friendlyDate(session.startedAt)} · верно ${session.correctCount} из ${session.answeredCount} · ${session.resultPercent}% · ⭐ ${session.starsAwarded}",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    item { TrainingDetailsTitle(state) }
    item { TrainingDetailsFilterChips(state, viewModel) }
    // Timed-out tasks count as errors too.
    val tasks = if (state.trainingDetailsErrorsOnly) details.tasks.filter { !it.correct } else details.tasks
    // The empty text depends on the filter. With errors only on, an empty list means every task in
    // the training was correct.
    if (tasks.isEmpty()) {
        item { Text(if (state.trainingDetailsErrorsOnly) "Ошибок в этой тренировке нет 🎉" else "Заданий нет.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
    // Items index the filtered list, so with the filter on, index 0 is the first wrong task.
    items(tasks.size) { index -> AppCard { TrainingTaskResultContent(tasks[index]) } }
    // Checked on the full task list, not the filtered one, so the actions stay visible whichever
    // chip is selected.
    if (details.tasks.any { !it.correct }) item { TrainingDetailsActions(state, viewModel, details) }
    item { OutlinedButton(onClick = { closeDetails() }, modifier = Modifier.fillMaxWidth()) { Text("Закрыть") } }
}

/** Открывает подробности тренировки. */
fun sessionOpenAction(viewModel: MashaViewModel, session: TrainingSession): () -> Unit = {
    viewModel.openTrainingDetails(session.id)
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
}

/**
 * A two-segment switch. Any mode other than "calendar" highlights the list segment, so an unknown
 * mode still shows a selection. itemShape(index, 2) gives the first and second segments their
 * outer corners.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ResultsModeSelector(mode: String, onSelect: (String) -> Unit) {
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        SegmentedButton(
            selected = mode != "calendar",
            onClick = { onSelect("list") },
            shape = SegmentedButtonDefaults.itemShape(0, 2),
            label = { Text("📋 Список") },
        )
        SegmentedButton(
            selected = mode == "calendar",
            onClick = { onSelect("calendar") },
            shape = SegmentedButtonDefaults.itemShape(1, 2),
            label = { Text("🗓 Календарь") },
        )
    }
}

@Composable
private fun StatisticsPeriodSelector(period: String, onSelect: (String) -> Unit) {
    // Scrolls horizontally, so the chip row can grow past the screen width instead of wrapping.
    Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        statisticsPeriods.forEach { (value, label) ->
            FilterChip(selected = period == value, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}

@Composable
private fun StatisticsCards(statistics: Statistics) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MetricCard("${statistics.trainingCount}", "тренировок", Modifier.weight(1f))
            MetricCard("${statistics.taskCount}", "заданий", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MetricCard("${statistics.correctCount}", "✅ верно", Modifier.weight(1f))
            MetricCard("${statistics.errorCount}", "❌ ошибок", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MetricCard("${statistics.resultPercent}%", "результат", Modifier.weight(1f))
            MetricCard(formatDuration(statistics.durationSeconds), "⏱ время занятий", Modifier.weight(1f))
        }
        // averageSeconds is a Double rounded to whole seconds, e.g. 7.5 → 8.
        MetricCard("${statistics.averageSeconds.roundToInt()} с", "в среднем на задание", Modifier.fillMaxWidth())
        // The best-topic and weak-topic cards appear only when the statistics carry those topics.
        statistics.bestTopic?.let { MetricCard("${it.resultPercent}%", "👍 лучшая тема: ${it.title}", Modifier.fillMaxWidth()) }
        statistics.weakTopic?.let { MetricCard("${it.resultPercent}%", "🎯 стоит повторить: ${it.title}", Modifier.fillMaxWidth()) }
    }
}

@Composable
private fun HelpStatisticsCard(statistics: Statistics) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MetricCard("${statistics.helpRequestCount}", "💡 подсказок", Modifier.weight(1f))
            MetricCard("${statistics.helpedTaskCount}", "заданий с помощью", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MetricCard("${statistics.solvedAfterHelpCount}", "решено после подсказки", Modifier.weight(1f))
            MetricCard("${statistics.detailedHelpTaskCount}", "с подробной помощью", Modifier.weight(1f))
        }
        MetricCard("${statistics.maxHelpLevel}", "самый глубокий шаг помощи", Modifier.fillMaxWidth())
        // The per-topic card is skipped when no topic needed help, leaving only the totals above.
        if (statistics.helpTopics.isNotEmpty()) {
            AppCard {
                Text("Темы, где нужна помощь", fontWeight = FontWeight.Bold)
                statistics.helpTopics.forEach { topic ->
                    Text(
                        "${topic.title}: заданий ${topic.helpedTaskCount} · подсказок ${topic.helpRequestCount} · решено ${topic.solvedAfterHelpCount}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

/** Итоги месяца календаря. */
@Composable
internal fun ActivityMonthSummary(calendar: ActivityCalendar, childRole: Boolean) {
    val summary = calendar.summary
    AppCard {
        Text(
            if (childRole) "⭐ Мой месяц" else "Итоги месяца",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MetricCard("${summary.activeDays}", "дней занятий", Modifier.weight(1f))
            MetricCard("${summary.longestStreak}", "🔥 дней подряд", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MetricCard("${summary.trainingCount}", "тренировок", Modifier.weight(1f))
            MetricCard("${summary.taskCount}", "заданий", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MetricCard("${summary.resultPercent}%", "верно", Modifier.weight(1f))
            MetricCard("${summary.starsAwarded}", "⭐ звёзд", Modifier.weight(1f))
        }
        // Errors, error-practice days and total time share one secondary line instead of having
        // cards of their own.
        Text(
            "Ошибок: ${summary.errorCount} · работа над ошибками: ${summary.errorPracticeDays} дн. · время: ${formatDuration(summary.durationSeconds)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * month must be in "yyyy-MM" form, because monthTitle parses it with YearMonth.parse, which throws
 * on other formats.
 */
@Composable
internal fun ActivityMonthNavigator(month: String, onPrevious: () -> Unit, onNext: () -> Unit, onOpenPicker: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedButton(onClick = onPrevious) { Text("‹") }
        TextButton(onClick = onOpenPicker) {
            Text("${monthTitle(month)} ▾", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
        OutlinedButton(onClick = onNext) { Text("›") }
    }
}

/** Сетка месяца; смахивание в сторону листает месяцы, нажатие на день с занятиями выбирает его. */
@Composable
internal fun AnimatedActivityMonthGrid(
    calendar: ActivityCalendar,
    enabled: Boolean,
    onChangeMonth: (Long) -> Unit,
    onSelectDay: (String?) -> Unit,
) {
    // Sum of horizontal drag deltas, in pixels, for the current gesture. It is reset on end and on
    // cancel, so each swipe starts from zero.
    var drag by remember { mutableFloatStateOf(0f) }
    AppCard(
        Modifier.pointerInput(enabled, calendar.month) {
            if (enabled) {
                // The threshold is 120 px. Drags summing to −150 move forward one month; drags
                // summing to −100 leave the month unchanged.
                detectHorizontalDragGestures(
                    onDragEnd = {
                        // A swipe to the left shows the next month.
                        if (abs(drag) > 120f) onChangeMonth(if (drag < 0) 1L else -1L)
                        drag = 0f
                    },
                    onDragCancel = { drag = 0f }
                ) { _, amount -> drag += amount }
            }
        }
    ) {
        Row(Modifier.fillMaxWidth()) {
            weekDays.forEach { name ->
                Text(name, Modifier.weight(1f), textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // Because contentKey is the month, new data for the same month swaps in without animation;
        // only a month change slides. The direction compares the two months, so a later month
        // slides in from the right while the old one leaves to the left.
        AnimatedContent(
            targetState = calendar,
            contentKey = { it.month },
            transitionSpec = {
                val forward = YearMonth.parse(targetState.month) > YearMonth.parse(initialState.month)
                (slideInHorizontally { if (forward) it else -it } + fadeIn()) togetherWith
                    (slideOutHorizontally { if (forward) -it else it } + fadeOut())
            },
            label = "month"
        ) { shown -> ActivityMonthDays(shown, enabled, onSelectDay) }
    }
}

@Composable
private fun ActivityMonthDays(calendar: ActivityCalendar, enabled: Boolean, onSelectDay: (String?) -> Unit) {
    // calendar.month must parse as "yyyy-MM", or YearMonth.parse throws.
    val month = YearMonth.parse(calendar.month)
    // Indexes the activity by date string. Lookups use LocalDate.toString, which gives the ISO
    // "yyyy-MM-dd" form, so day dates must use that same form.
    val days = calendar.days.associateBy { it.date }
    // Monday-first weeks: empty cells before the first day.
    val cells: List<LocalDate?> = List(month.atDay(1).dayOfWeek.value - 1) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // For example, March 2025 starts on a Saturday: 5 blanks + 31 days = 36 cells, which make
        // six rows with a single cell in the last.
        cells.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                week.forEach { date ->
                    val day = date?.let { days[it.toString()] }
                    // Days without an entry keep the surface colour. With a goal of 10, a day with
                    // 12 tasks gets primaryContainer and a day with 4 gets secondaryContainer.
                    val color = when {
                        day == null -> MaterialTheme.colorScheme.surface
                        day.taskCount >= calendar.dailyGoal -> MaterialTheme.colorScheme.primaryContainer
                        else -> MaterialTheme.colorScheme.secondaryContainer
                    }
                    // Only days with an entry respond to taps, and only while enabled. Blanks are
                    // never clickable, so date is non-null inside the callback.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(color)
                            .clickable(enabled = enabled && day != null) { onSelectDay(date.toString()) },
                        contentAlignment = Alignment.Center
                    ) {
                        if (date != null) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("${date.dayOfMonth}", fontWeight = if (day != null) FontWeight.Bold else FontWeight.Normal)
                                // 🔁 marks a day with error practice; a dot marks any other active
                                // day.
                                if (day != null) Text(if (day.workedOnErrors) "🔁" else "•", style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
                // Pads the short last row (six spacers in the March example), so its cells keep
                // the same width as those in full rows.
                repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun ActivityDaySummary(day: ActivityDay) {
    AppCard {
        Text(
            "Тренировок: ${day.trainingCount} · заданий: ${day.taskCount} · верно ${day.resultPercent}% · ⭐ ${day.starsAwarded}",
            fontWeight = FontWeight.Bold
        )
        Text(
            "Ошибок: ${day.errorCount} · подсказок: ${day.helpRequestCount} · время: ${formatDuration(day.durationSeconds)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        if (day.workedOnErrors) Text("🔁 Была работа над ошибками")
        // The unfinished-trainings line appears only for a positive count.
        if (day.incompleteCount > 0) Text("Не завершено тренировок: ${day.incompleteCount}", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Выбор месяца: год листается, текущий месяц выделен. */
@Composable
internal fun ActivityMonthPicker(month: String, onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    // Keyed by month, so reopening the picker for a different month starts on that month's year.
    // The arrows only change the shown grid; nothing is selected until a month is tapped.
    var year by remember(month) { mutableIntStateOf(YearMonth.parse(month).year) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { year -= 1 }) { Text("‹") }
                Text("$year", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                TextButton(onClick = { year += 1 }) { Text("›") }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Twelve names in four rows of three. For example, row 2, column 1 gives month 2 *
                // 3 + 1 + 1 = 8.
                monthShortNames.chunked(3).forEachIndexed { row, names ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        names.forEachIndexed { column, name ->
                            val value = YearMonth.of(year, row * 3 + column + 1).toString()
                            // Compares the full "yyyy-MM" string, so the filled button appears
                            // only in the shown month's own year.
                            if (value == month) {
                                Button(onClick = { onSelect(value) }, modifier = Modifier.weight(1f)) { MonthPickerFilledLabel(name) }
                            } else {
                                OutlinedButton(onClick = { onSelect(value) }, modifier = Modifier.weight(1f)) { MonthPickerOutlinedLabel(name) }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }
    )
}

/** Подпись кнопки возврата от дня к месяцу. */
@Composable
fun RowScope.ClearDayLabel() { Text("← Весь месяц") }

// "2025-03" → "Март 2025".
private fun monthTitle(month: String): String {
    // Throws on strings that are not in "yyyy-MM" form.
    val value = YearMonth.parse(month)
    return "${monthNames[value.monthValue - 1]} ${value.year}"
}

// 75.0 → "1 мин 15 с"; under a minute only seconds.
private fun formatDuration(seconds: Double): String {
    // Rounds before splitting, so 59.6 s becomes 60 and prints "1 мин 0 с" rather than seconds
    // only.
    val total = seconds.roundToInt()
    return if (total < 60) "$total с" else "${total / 60} мин ${total % 60} с"
}
