package ru.norledex.app.ui

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun SingleChoiceSegmentedButtonRowScope.RoleSegments(role: MutableState<String>) {
    // Any role other than "parent" or "child" leaves both segments unselected.
    val parentA = role.value == "parent"
    val parentL = remember { { role.value = "parent" } }
    // itemShape(0, 2) shapes this as the first of two segments; the child segment uses (1, 2).
    SegmentedButton(
        selected = parentA,
        onClick = parentL,
        shape = SegmentedButtonDefaults.itemShape(0, 2),
        label = { ParentRoleLabel() },
    )
    val childA = role.value == "child"
    val childL = remember { { role.value = "child" } }
    SegmentedButton(
        selected = childA,
        onClick = childL,
        shape = SegmentedButtonDefaults.itemShape(1, 2),
        label = { ChildRoleLabel() },
    )
}
