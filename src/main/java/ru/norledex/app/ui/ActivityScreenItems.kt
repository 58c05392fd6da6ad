/*
 * Turns the activity screen's widgets into lazy-list items, each reading AppUiState and sending
 * user actions to MashaViewModel methods. The functions keep no state of their own; the month
 * picker flag belongs to the caller and is only ever set to true here.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.norledex.app.data.ActivityCalendar
import ru.norledex.app.data.ActivityDay

// Заголовок календаря: для ребёнка — его достижения, иначе — календарь занятий выбранного ребёнка.
@Composable
internal fun LazyItemScope.ActivityCalendarTitleItem(childRole: Boolean, state: AppUiState) {
    // With no child selected, the subtitle falls back to an empty string.
    ScreenTitle(
        if (childRole) "\ud83d\uddd3 \u041c\u043e\u0438 \u0434\u043e\u0441\u0442\u0438\u0436\u0435\u043d\u0438\u044f"
        else "\ud83d\uddd3 \u041a\u0430\u043b\u0435\u043d\u0434\u0430\u0440\u044c \u0437\u0430\u043d\u044f\u0442\u0438\u0439",
        state.selectedChild?.displayName ?: ""
    )
}

@Composable
internal fun LazyItemScope.ActivityResultsModeItem(state: AppUiState, viewModel: MashaViewModel) {
    ResultsModeSelector(state.resultsMode, viewModel::setResultsMode)
}

@Composable
internal fun LazyItemScope.ActivityMonthSummaryItem(calendar: ActivityCalendar, childRole: Boolean) {
    ActivityMonthSummary(calendar, childRole)
}

// Переключение месяца на один назад/вперёд и открытие выбора месяца.
@Composable
internal fun LazyItemScope.ActivityMonthNavigatorItem(
    state: AppUiState,
    viewModel: MashaViewModel,
    showMonthPicker: MutableState<Boolean>
) {
    // Callbacks go in order: one month back, one month forward, open the picker; closing the
    // picker is left to the flag's owner.
    ActivityMonthNavigator(
        state.activityMonth,
        { viewModel.changeActivityMonth(-1L) },
        { viewModel.changeActivityMonth(1L) },
        { showMonthPicker.value = true }
    )
}

// Сетка месяца доступна для взаимодействия, только пока данные не загружаются.
@Composable
internal fun LazyItemScope.ActivityMonthGridItem(
    calendar: ActivityCalendar,
    state: AppUiState,
    viewModel: MashaViewModel
) {
    // The grid gets changeActivityMonth unwrapped, so it chooses its own offset rather than a
    // fixed -1 or 1.
    AnimatedActivityMonthGrid(
        calendar,
        !state.loading,
        viewModel::changeActivityMonth,
        viewModel::selectActivityDay
    )
}

@Composable
internal fun LazyItemScope.ActivityDayTitleItem(childRole: Boolean, day: ActivityDay) {
    // The subtitle is the day's date formatted by friendlyDay; the role picks only the heading.
    ScreenTitle(
        if (childRole) "\u2728 \u041c\u043e\u0439 \u0434\u0435\u043d\u044c"
        else "\ud83d\udcca \u0418\u0442\u043e\u0433\u0438 \u0434\u043d\u044f",
        friendlyDay(day.date)
    )
}
