/*
 * Lays out two buttons side by side in one lazy list item. Each button only sets one of the
 * caller's MutableState flags to true, createReward or adjustStars, so acting on the tap is left
 * to whoever reads those flags.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.RewardButtonsItem(
    createReward: MutableState<Boolean>,
    adjustStars: MutableState<Boolean>,
) {
        // Both buttons use weight(1f), so they split the row width evenly after the 8 dp gap.
        // heightIn keeps each one at least 52 dp tall, even with a short label.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { createReward.value = true },
                modifier = Modifier.weight(1f).heightIn(min = 52.dp),
            ) { Text("Добавить желание") }

            OutlinedButton(
                onClick = { adjustStars.value = true },
                modifier = Modifier.weight(1f).heightIn(min = 52.dp),
            ) { Text("Исправить звёзды") }
        }
    }
