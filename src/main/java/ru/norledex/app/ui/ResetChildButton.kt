/*
 * Provides a full-width text button in a list item that stores the child in caller-owned reset
 * state instead of resetting anything itself, so the actual reset is left to whatever observes
 * resetChild.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.norledex.app.data.Child

// Marks the child for a reset; drawn in the error color.
@Composable
internal fun LazyItemScope.ResetChildButton(
    detailChild: Child,
    resetChild: MutableState<Child?>,
    content: @Composable RowScope.() -> Unit,
) {
    // Error-colored content marks the action as destructive; heightIn gives only a 52 dp minimum,
    // and a click overwrites any child already stored.
    TextButton(
        onClick = { resetChild.value = detailChild },
        modifier = Modifier.fillMaxWidth().heightIn(52.dp),
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
        content = content,
    )
}
