/*
 * Builds the dashboard button's label from the dashboard kind and the user role, using the same
 * branches DashboardCardContent uses to choose where the button goes.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun DashboardButtonLabel(state: AppUiState): @Composable RowScope.() -> Unit = {
        Text(when (state.dashboard?.kind) {
            "reward" -> "🎁 Открыть награды"
            "errors" -> if (state.user?.role == "child") "🔄 Повторить ошибки" else "📊 Посмотреть ошибки"
            else -> "🧮 Начать тренировку"
        })
    }
