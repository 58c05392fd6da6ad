/*
 * Renders a full-width outlined button in a lazy list item that does not reset anything itself,
 * because tapping it only sets the caller's resetStars flag to true.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ResetStarsButtonItem(
    state: AppUiState,
    resetStars: MutableState<Boolean>,
) {
        // When stars is zero or less, the button is disabled and its label switches to a
        // zero-balance notice, so the flag can only be raised while there is a positive balance.
        OutlinedButton(
            onClick = { resetStars.value = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = state.stars > 0,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) { Text(if (state.stars > 0) "Обнулить звёзды ребёнка" else "Баланс уже равен нулю") }
    }
