/*
 * Adds one list item holding a full-width single-choice row with the parent and child segments
 * bound to role.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

fun LazyListScope.roleSegmentsItem(role: MutableState<String>) {
    item {
        // RoleSegments is an extension on this row's scope, so it can only be called here.
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            RoleSegments(role = role)
        }
    }
}
