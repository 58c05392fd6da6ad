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
    // itemShape(0, 2) shapes this as the first of two segments; the child segment uses (1, 2).
    SegmentedButton(
        selected = role.value == "parent",
        onClick = remember { { role.value = "parent" } },
        shape = SegmentedButtonDefaults.itemShape(0, 2),
        label = { ParentRoleLabel() },
    )
    SegmentedButton(
        selected = role.value == "child",
        onClick = remember { { role.value = "child" } },
        shape = SegmentedButtonDefaults.itemShape(1, 2),
        label = { ChildRoleLabel() },
    )
}
