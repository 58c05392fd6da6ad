package ru.norledex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun HomeScreen(state: AppUiState, viewModel: MashaViewModel) {
    val parent = state.user?.role == "parent"
    val child = state.selectedChild
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (parent) {
            item { ScreenTitle("Привет, ${state.user?.displayName ?: ""} 👋", "Как идут занятия у детей.") }
            // With several children the chips pick whose dashboard is shown.
            if (state.children.size > 1) item { RewardRowItem(state, viewModel) }
        } else {
            item(content = HomeChildTitleItem(child))
        }
        if (parent && state.children.isEmpty()) {
            item(content = EmptyChildItem(viewModel))
        } else if (child != null) {
            if (state.liveChildTraining != null) item(content = LiveTrainingItem(state, child))
            item(content = DashboardItem(state, child, viewModel))
        }
        // Homework has no bar item: home leads to it.
        item { OutlinedButton(onClick = { viewModel.navigate(AppScreen.Homework) }, modifier = Modifier.fillMaxWidth()) { Text("📚 Домашние задания") } }
    }
}

@Composable
fun EmptyChildCard(onClick: () -> Unit) {
    AppCard {
        Text("Добавьте ребёнка", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Создайте профиль и подключите телефон ребёнка по коду приглашения.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Button(onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
            Text("👶 Добавить ребёнка")
        }
    }
}
