/*
 * Edits one child's training, star and reminder settings and manages that child's topics.
 * SettingsScreen remembers one state holder per field, seeded from state.settings and rebuilt
 * whenever that value changes. It hands them, together with the menu and dialog flags, to
 * SettingsListContent, which calls settingsListContent to add the list items. Sliders, switches,
 * chips and menus write only to those holders; nothing reaches the view model until the save
 * button builds a ChildSettings from all of them. The time-picker and new-topic dialogs share
 * their visibility flags with the list and are drawn after it, while topic switches and new topics
 * go straight to the view model.
 */
package ru.norledex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import kotlin.math.roundToInt
import ru.norledex.app.data.ChildSettings
import ru.norledex.app.data.Topic

/**
 * Mode keys are compared as strings in settingsListContent to choose which time slider shows, and
 * the button label is looked up by key.
 */
private val timeModes = listOf("none" to "Без ограничения", "per_task" to "На каждую задачу", "total" to "На всю тренировку")
/**
 * Index + 1 is the stored day number, so Monday is 1 and Sunday is 7.
 */
private val weekDays = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")
/**
 * This order also fixes the order of operations sent when a topic is created.
 */
private val operationLabels = listOf("addition" to "+ сложение", "subtraction" to "− вычитание", "multiplication" to "× умножение", "division" to "÷ деление")
/**
 * Offered in the timezone menu after the device's own zone.
 */
private val timezones = listOf("Europe/Kaliningrad", "Europe/Moscow", "Europe/Samara", "Asia/Yekaterinburg", "Asia/Omsk", "Asia/Novosibirsk", "Asia/Krasnoyarsk", "Asia/Irkutsk", "Asia/Yakutsk", "Asia/Vladivostok", "Asia/Magadan", "Asia/Kamchatka", "UTC")

/**
 * The selected child's settings and topics. Every field is edited in a state of its own, filled
 * from state.settings whenever that changes, and sent as a whole by the save button.
 */
@Composable
fun SettingsScreen(state: AppUiState, viewModel: MashaViewModel) {
    // Always enabled: back on this screen goes to the selected child's details without saving.
    BackHandler { viewModel.openSelectedChildDetails() }
    val loaded = state.settings
    // The defaults let every state be created before loading. The list shows only a loading hint
    // until state.settings is non-null.
    val s = loaded ?: ChildSettings()
    // Created here rather than inline because both the list's time button and TimePickerDialog
    // read and write it.
    val scheduleTime = remember(loaded) { mutableStateOf(s.scheduleTime) }
    val timePicker = remember { mutableStateOf(false) }
    val newTopic = remember { mutableStateOf(false) }
    // remember(loaded) compares keys by equality, so a different settings value from the view
    // model reseeds every field and drops unsaved edits. The two menu flags are unkeyed and
    // survive. Advance minutes are clamped into the slider's 5..30 range, e.g. 0 → 5 and 45 → 30.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = SettingsListContent(
            state, viewModel,
            remember(loaded) { mutableFloatStateOf(s.taskCount.toFloat()) },
            remember(loaded) { mutableFloatStateOf(s.difficulty.toFloat()) },
            remember(loaded) { mutableStateOf(s.timeMode) },
            remember(loaded) { mutableFloatStateOf(s.timePerTaskSeconds.toFloat()) },
            remember(loaded) { mutableStateOf(s.autoDifficulty) },
            remember(loaded) { mutableFloatStateOf(s.totalTrainingTimeSeconds.toFloat()) },
            remember(loaded) { mutableFloatStateOf(s.starsPerCorrect.toFloat()) },
            remember(loaded) { mutableFloatStateOf(s.starsPerWrong.toFloat()) },
            remember(loaded) { mutableFloatStateOf(s.starsPerTraining.toFloat()) },
            remember(loaded) { mutableStateOf(s.trainingHelpEnabled) },
            remember(loaded) { mutableStateOf(s.scheduleEnabled) },
            scheduleTime,
            remember(loaded) { mutableStateOf(s.scheduleDays) },
            remember(loaded) { mutableStateOf(s.scheduleTimezone) },
            remember(loaded) { mutableStateOf(s.scheduleAdvanceEnabled) },
            remember { mutableStateOf(false) },
            remember { mutableStateOf(false) },
            remember(loaded) { mutableIntStateOf(s.scheduleAdvanceMinutes.coerceIn(5, 30)) },
            timePicker,
            newTopic,
        ),
    )
    // The dialogs sit outside the list, so they show wherever the list is scrolled.
    if (timePicker.value) TimePickerDialog(scheduleTime, timePicker)
    // The dialog keeps its fields in its own remembered state. Since it leaves composition when
    // hidden, each opening starts blank.
    if (newTopic.value) NewTopicDialog(viewModel, newTopic)
}

/**
 * The settings list: every setting's state, the two menus' and the two dialogs' shown states.
 */
@OptIn(ExperimentalLayoutApi::class)
fun settingsListContent(
    state: AppUiState, viewModel: MashaViewModel, taskCount: MutableFloatState, difficulty: MutableFloatState, timeMode: MutableState<String>,
    timePerTaskSeconds: MutableFloatState, autoDifficulty: MutableState<Boolean>, totalTrainingTimeSeconds: MutableFloatState,
    starsPerCorrect: MutableFloatState, starsPerWrong: MutableFloatState, starsPerTraining: MutableFloatState, help: MutableState<Boolean>,
    scheduleEnabled: MutableState<Boolean>, scheduleTime: MutableState<String>, scheduleDays: MutableState<Set<Int>>, timezone: MutableState<String>,
    advanceEnabled: MutableState<Boolean>, timeModeMenu: MutableState<Boolean>, timezoneMenu: MutableState<Boolean>, advanceMinutes: MutableIntState,
    timePicker: MutableState<Boolean>, newTopic: MutableState<Boolean>, scope: LazyListScope,
) {
    // The back and title items come first, so they show even while loading.
    scope.item { SettingsBackItem(viewModel, state) }
    scope.item { SettingsTitleItem(state) }
    // With settings not loaded, the early return skips every card, the save button and the topics.
    if (state.settings == null) {
        scope.item { Text("Загружаем настройки…", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        return
    }
    scope.item {
        AppCard {
            Text("🧮 Тренировка", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // Slider steps count the stops between the ends, so 24 steps over 5..30 give 26 stops,
            // one per whole task. The float is rounded only on save.
            SettingSlider("Задач в тренировке", taskCount, 5f..30f, 24) { "${it.roundToInt()}" }
            SettingSwitch("Сложность подбирается сама", autoDifficulty)
            // A fixed difficulty only matters while the automatic one is off.
            if (!autoDifficulty.value) SettingSlider("Сложность", difficulty, 1f..5f, 3) { "${it.roundToInt()}" }
            Text("Ограничение времени")
            Box {
                OutlinedButton(onClick = { timeModeMenu.value = true }, modifier = Modifier.fillMaxWidth()) {
                    // An unknown mode key shows the raw key instead of a blank label.
                    Text(timeModes.firstOrNull { it.first == timeMode.value }?.second ?: timeMode.value, modifier = Modifier.weight(1f))
                    Icon(MashaIcons.ChevronDown, null)
                }
                // The open flag is shared with the button above; picking a mode or dismissing the
                // menu clears it.
                DropdownMenu(timeModeMenu.value, { timeModeMenu.value = false }) {
                    timeModes.forEach { (mode, label) ->
                        DropdownMenuItem({ Text(label) }, { timeMode.value = mode; timeModeMenu.value = false })
                    }
                }
            }
            // 22 steps over 5..120 give 24 stops, 5 s apart. Only the slider for the chosen mode
            // shows, but both time values stay in state and both are saved.
            if (timeMode.value == "per_task") SettingSlider("Секунд на задачу", timePerTaskSeconds, 5f..120f, 22) { "${it.roundToInt()} с" }
            // The value is stored in seconds. 28 steps over 60..1800 give 30 stops one minute
            // apart, so 900 s reads "15 мин".
            if (timeMode.value == "total") SettingSlider("Минут на тренировку", totalTrainingTimeSeconds, 60f..1800f, 28) { "${it.roundToInt() / 60} мин" }
            SettingSwitch("Подсказки во время тренировки", help)
        }
    }
    scope.item {
        AppCard {
            Text("⭐ Звёзды", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // 4 steps give whole stars from 0 to 5.
            SettingSlider("За верный ответ", starsPerCorrect, 0f..5f, 4) { "+${it.roundToInt()}" }
            // The wrong-answer value is saved as a positive number and only shown with a minus
            // sign.
            SettingSlider("За ошибку", starsPerWrong, 0f..5f, 4) { "−${it.roundToInt()}" }
            // 19 steps over 0..20 give one stop per star.
            SettingSlider("За законченную тренировку", starsPerTraining, 0f..20f, 19) { "+${it.roundToInt()}" }
        }
    }
    scope.item {
        AppCard {
            Text("⏰ Расписание", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            SettingSwitch("Напоминать о тренировке", scheduleEnabled)
            // Only opens the dialog; the time changes when the dialog's confirm button writes
            // scheduleTime.
            OutlinedButton(onClick = { timePicker.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Время: ${scheduleTime.value}") }
            Text("Дни")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                weekDays.forEachIndexed { index, label ->
                    val day = index + 1
                    FilterChip(
                        selected = day in scheduleDays.value,
                        onClick = { scheduleDays.value = if (day in scheduleDays.value) scheduleDays.value - day else scheduleDays.value + day },
                        label = { Text(label) },
                    )
                }
            }
            Box {
                OutlinedButton(onClick = { timezoneMenu.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Часовой пояс: ${timezone.value}") }
                // The device's zone id heads the list. distinct keeps the first copy, so a device
                // zone that is already listed appears once, at the top.
                DropdownMenu(timezoneMenu.value, { timezoneMenu.value = false }) {
                    (listOf(ZoneId.systemDefault().id) + timezones).distinct().forEach { zone ->
                        DropdownMenuItem({ Text(zone) }, { timezone.value = zone; timezoneMenu.value = false })
                    }
                }
            }
            SettingSwitch("Напомнить заранее", advanceEnabled)
            if (advanceEnabled.value) {
                Text("За ${advanceMinutes.intValue} мин до начала")
                // Snaps to multiples of 5 on top of the 4 steps: 17.4 → 17.4 / 5 = 3.48 → 3 → 15.
                Slider(value = advanceMinutes.intValue.toFloat(), onValueChange = { advanceMinutes.intValue = (it / 5).roundToInt() * 5 }, valueRange = 5f..30f, steps = 4)
            }
        }
    }
    scope.item {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Every float is rounded with roundToInt, and hidden fields, such as the fixed
            // difficulty while automatic difficulty is on, are sent too. The button is disabled
            // while loading or while the status is "saving", so a second save can't start during
            // one.
            Button(
                onClick = {
                    viewModel.saveSettings(
                        ChildSettings(
                            taskCount = taskCount.floatValue.roundToInt(), difficulty = difficulty.floatValue.roundToInt(), timeMode = timeMode.value,
                            timePerTaskSeconds = timePerTaskSeconds.floatValue.roundToInt(), totalTrainingTimeSeconds = totalTrainingTimeSeconds.floatValue.roundToInt(),
                            autoDifficulty = autoDifficulty.value, starsPerCorrect = starsPerCorrect.floatValue.roundToInt(), starsPerWrong = starsPerWrong.floatValue.roundToInt(),
                            starsPerTraining = starsPerTraining.floatValue.roundToInt(), scheduleEnabled = scheduleEnabled.value, scheduleTime = scheduleTime.value,
                            scheduleDays = scheduleDays.value, scheduleTimezone = timezone.value, scheduleAdvanceEnabled = advanceEnabled.value,
                            scheduleAdvanceMinutes = advanceMinutes.intValue, trainingHelpEnabled = help.value,
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                enabled = !state.loading && state.settingsSaveStatus != "saving",
            ) { Text("💾 Сохранить") }
            // An "error" status uses the error colour. A null result shows no line at all.
            settingsSaveStatusText(state)?.let { Text(it, color = if (state.settingsSaveStatus == "error") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
    scope.item { Text("📚 Темы", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
    // Keys are "topic-" plus the topic id, so ids must be unique among the topics.
    scope.items(state.topics, key = { "topic-${it.id}" }) { topic -> AppCard { TopicCardContent(topic, viewModel) } }
    scope.item { OutlinedButton(onClick = { newTopic.value = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text("➕ Своя тема") } }
}

/**
 * An error without a message falls back to a generic line. Any other status, including null, gives
 * no text.
 */
private fun settingsSaveStatusText(state: AppUiState): String? = when (state.settingsSaveStatus) {
    "saving" -> "Сохраняем…"
    "saved" -> "✅ Настройки сохранены"
    "pending" -> "Нет связи: настройки сохранены на устройстве и отправятся при синхронизации"
    "error" -> state.settingsSaveError ?: "Не удалось сохранить настройки"
    else -> null
}

@Composable
private fun SettingSlider(label: String, value: MutableFloatState, range: ClosedFloatingPointRange<Float>, steps: Int, text: (Float) -> String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Text(text(value.floatValue), fontWeight = FontWeight.Bold)
    }
    // Writes the raw slider value. The label formats it, and rounding waits for the save.
    Slider(value = value.floatValue, onValueChange = { value.floatValue = it }, valueRange = range, steps = steps)
}

@Composable
private fun SettingSwitch(label: String, checked: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked.value, onCheckedChange = { checked.value = it })
    }
}

@Composable
private fun TopicCardContent(topic: Topic, viewModel: MashaViewModel) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(topic.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // Builds only the marks that apply, e.g. a personal, active, enabled topic shows "своя
            // тема · включена".
            val marks = listOfNotNull(if (topic.personal) "своя тема" else null, if (topic.active) null else "неактивна", if (topic.enabledForChild) "включена" else "выключена")
            Text(marks.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Enabling is per child and is queued while offline.
        Switch(checked = topic.enabledForChild, onCheckedChange = { viewModel.setTopicEnabled(topic.id, it) }, enabled = topic.active)
    }
    // The description and example lines are dropped when blank.
    if (topic.description.isNotBlank()) Text(topic.description, color = MaterialTheme.colorScheme.onSurfaceVariant)
    if (topic.example.isNotBlank()) Text("Пример: ${topic.example}")
    // Activity is the topic's own flag, so only the parent's own topics offer it.
    if (topic.personal) {
        // The label follows the current flag. The new value goes to the view model, and the card
        // changes when state.topics does.
        TextButton(onClick = { viewModel.setTopicActive(topic.id, !topic.active) }) { Text(if (topic.active) "Сделать неактивной" else "Сделать активной") }
    }
}

/** Hour and minute wheels for the schedule time ("HH:mm"). */
@Composable
private fun TimePickerDialog(scheduleTime: MutableState<String>, visible: MutableState<Boolean>) {
    // Parses "HH:mm" once, when the dialog opens. A missing or non-numeric hour falls back to 18,
    // and numbers out of range are clamped, e.g. "25:70" → 23:59.
    val hour = remember { mutableIntStateOf(scheduleTime.value.substringBefore(':').toIntOrNull()?.coerceIn(0, 23) ?: 18) }
    val minute = remember { mutableIntStateOf(scheduleTime.value.substringAfter(':').toIntOrNull()?.coerceIn(0, 59) ?: 0) }
    AlertDialog(
        onDismissRequest = { visible.value = false },
        title = { Text("Время напоминания") },
        text = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // The wheels write to hour and minute as they settle; scheduleTime changes only
                // when "Готово" is pressed.
                WheelColumn((0..23).toList(), hour.intValue, { "%02d".format(it) }, { hour.intValue = it }, Modifier.width(80.dp))
                Text(":", style = MaterialTheme.typography.headlineMedium)
                WheelColumn((0..59).toList(), minute.intValue, { "%02d".format(it) }, { minute.intValue = it }, Modifier.width(80.dp))
            }
        },
        confirmButton = { TextButton(onClick = { scheduleTime.value = "%02d:%02d".format(hour.intValue, minute.intValue); visible.value = false }) { Text("Готово") } },
        dismissButton = { TextButton(onClick = { visible.value = false }) { Text("Отмена") } },
    )
}

/** A snapping wheel of three 52 dp rows; the middle row is the selected value. */
@Suppress("UNCHECKED_CAST")
@Composable
private fun WheelColumn(items: List<Int>, initial: Int, label: (Int) -> String, onSelected: (Int) -> Unit, modifier: Modifier) {
    // An initial value that is not in items starts the wheel at index 0.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = items.indexOf(initial).coerceAtLeast(0))
    // Row height in pixels at the current density, used for the half-row test below.
    val rowPx = with(LocalDensity.current) { 52.dp.toPx() }
    val selectedIndex = remember(listState) {
        // Picks the row nearest the middle: firstVisibleItemIndex, plus one once the top row has
        // scrolled past half its height. For example, with 52 px rows, an offset of 30 selects the
        // next item. The result is clamped to valid indices.
        derivedStateOf { (listState.firstVisibleItemIndex + if (listState.firstVisibleItemScrollOffset > rowPx / 2) 1 else 0).coerceIn(items.indices) }
    }
    // Reports each new selection, including the first one on first composition.
    LaunchedEffect(selectedIndex.value) { onSelected(items[selectedIndex.value]) }
    // Shows three 52 dp rows and pads 52 dp above and below, so the first and last values can
    // reach the middle row.
    LazyColumn(
        modifier = modifier.height(156.dp),
        state = listState,
        contentPadding = PaddingValues(vertical = 52.dp),
        flingBehavior = rememberSnapFlingBehavior(listState),
    ) {
        // One item per value, and the key lambda returns the value itself.
        items(
            items.size,
            key = WheelColumnItemsIndexedKey({ _, value -> value }, items),
            contentType = WheelColumnItemsIndexedNull(items),
            itemContent = WheelColumnItemContent(items, label, selectedIndex) as @Composable LazyItemScope.(Int) -> Unit,
        )
    }
}

/** A parent's own topic: title, operations and number ranges; empty ranges are left to the server. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NewTopicDialog(viewModel: MashaViewModel, visible: MutableState<Boolean>) {
    // Fields start empty with addition preselected, and reset on each opening because the dialog
    // leaves composition when hidden.
    val title = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val operations = remember { mutableStateOf(setOf("addition")) }
    val minValue = remember { mutableStateOf("") }
    val maxValue = remember { mutableStateOf("") }
    val maxResult = remember { mutableStateOf("") }
    // Keeps digits only and at most five of them, so any entry parses to an Int no larger than
    // 99999. An empty field parses to null.
    val digits: (String) -> String = { it.filter { c -> Character.isDigit(c) }.take(5) }
    AlertDialog(
        onDismissRequest = { visible.value = false },
        title = { Text("Своя тема") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AppField(title.value, { title.value = it }, "Название")
                AppField(description.value, { description.value = it }, "Описание")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    operationLabels.forEach { (operation, label) ->
                        FilterChip(
                            selected = operation in operations.value,
                            onClick = { operations.value = if (operation in operations.value) operations.value - operation else operations.value + operation },
                            label = { Text(label) },
                        )
                    }
                }
                // Each edit passes through digits, so pasted text loses its non-digit characters.
                AppField(minValue.value, { minValue.value = digits(it) }, "Числа от", KeyboardType.Number)
                AppField(maxValue.value, { maxValue.value = digits(it) }, "Числа до", KeyboardType.Number)
                AppField(maxResult.value, { maxResult.value = digits(it) }, "Ответ не больше", KeyboardType.Number)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    // Kept in the order of the operation list, so the first one is stable.
                    val chosen = operationLabels.map { it.first }.filter { it in operations.value }
                    viewModel.createTopic(title.value.trim(), description.value.trim(), "example", chosen, minValue.value.toIntOrNull(), maxValue.value.toIntOrNull(), maxResult.value.toIntOrNull())
                    visible.value = false
                },
                enabled = title.value.isNotBlank() && operations.value.isNotEmpty(),
            ) { Text("Создать") }
        },
        dismissButton = { TextButton(onClick = { visible.value = false }) { Text("Отмена") } },
    )
}
