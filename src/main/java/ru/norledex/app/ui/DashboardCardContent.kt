/*
 * Fills the home dashboard card with a title, an optional body, the child's level and stars, and
 * one full-width button. DashboardButtonLabel supplies the button's label, and this file's click
 * handler picks its destination from the same kind and role checks, so change the two together.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.norledex.app.data.Child

/**
 * With no dashboard, the title depends on role: a child sees a generic ready-to-train prompt and
 * anyone else sees the child's display name. For example, a parent with a null dashboard gets the
 * child's name and a start-training button that opens Training.
 */
internal fun DashboardCardContent(state: AppUiState, child: Child, viewModel: MashaViewModel): @Composable ColumnScope.() -> Unit = {
        val dashboard = state.dashboard
        Text(dashboard?.title ?: if (state.user?.role == "child") "Готов к короткой тренировке?" else child.displayName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        if (dashboard != null) Text(dashboard.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("Уровень ${child.level} · ${child.stars} ⭐", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Button(onClick = {
            when {
                // Branch order matters. A reward dashboard opens rewards for every role,
                // only children reach error repeat, and other roles on errors go to results.
                state.dashboard?.kind == "reward" -> viewModel.navigate(AppScreen.Motivation)
                state.dashboard?.kind == "errors" && state.user?.role == "child" -> viewModel.openErrorRepeat()
                state.dashboard?.kind == "errors" -> viewModel.navigate(AppScreen.Results)
                else -> viewModel.navigate(AppScreen.Training)
            }
        }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), content = DashboardButtonLabel(state))
    }
