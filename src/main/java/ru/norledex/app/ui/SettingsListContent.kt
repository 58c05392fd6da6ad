package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Содержимое списка: передаёт состояние экрана, модель и захваченные состояния в функцию построения списка.
class SettingsListContent(
    private val state: AppUiState,
    private val viewModel: MashaViewModel,
    private val taskCount: MutableFloatState,
    private val difficulty: MutableFloatState,
    private val timeMode: MutableState<String>,
    private val timePerTaskSeconds: MutableFloatState,
    private val autoDifficulty: MutableState<Boolean>,
    private val totalTrainingTimeSeconds: MutableFloatState,
    private val starsPerCorrect: MutableFloatState,
    private val starsPerWrong: MutableFloatState,
    private val starsPerTraining: MutableFloatState,
    private val help: MutableState<Boolean>,
    private val scheduleEnabled: MutableState<Boolean>,
    private val scheduleTime: MutableState<String>,
    private val scheduleDays: MutableState<Set<Int>>,
    private val timezone: MutableState<String>,
    private val advanceEnabled: MutableState<Boolean>,
    private val timeModeMenu: MutableState<Boolean>,
    private val timezoneMenu: MutableState<Boolean>,
    private val advanceMinutes: MutableIntState,
    private val timePicker: MutableState<Boolean>,
    private val newTopic: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    /**
     * Every state is held by reference, so writes made while building the list reach the caller's
     * state objects.
     */
    override fun invoke(scope: LazyListScope) {
        // Order is positional. The seven MutableFloatState and the Boolean arguments share types, so
        // swapping two compiles but silently binds the wrong state. The scope goes last.
        settingsListContent(
            state, viewModel, taskCount, difficulty, timeMode, timePerTaskSeconds, autoDifficulty,
            totalTrainingTimeSeconds, starsPerCorrect, starsPerWrong, starsPerTraining, help, scheduleEnabled,
            scheduleTime, scheduleDays, timezone, advanceEnabled, timeModeMenu, timezoneMenu, advanceMinutes,
            timePicker, newTopic, scope
        )
    }
}
