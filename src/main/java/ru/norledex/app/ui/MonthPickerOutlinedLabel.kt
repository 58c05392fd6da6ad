/*
 * Renders name as plain Text inside a row, with no styling of its own.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.MonthPickerOutlinedLabel(name: String) { Text(name) }
