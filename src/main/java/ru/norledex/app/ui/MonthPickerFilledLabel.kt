package ru.norledex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Подпись кнопки в ActivityMonthPicker. */
@Composable
fun RowScope.MonthPickerFilledLabel(name: String) { Text(name) }
