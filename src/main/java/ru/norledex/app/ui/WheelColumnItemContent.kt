/*
 * Draws one row of a lazy wheel of integers as a 52 dp full-width box with a centred label. The
 * row whose index equals the shared selected-index state gets 28 sp bold text in the
 * on-primary-container colour. Every other row gets 20 sp normal text in the on-surface-variant
 * colour. Scope and index change bits are folded in first, so unchanged rows can be skipped.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class WheelColumnItemContent(
    private val items: List<Int>,
    private val label: Function1<Int, String>,
    private val selectedIndex: State<Int>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    var dirty = changed
    if (changed and 0x6 == 0) {
      dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
    }
    if (changed and 0x30 == 0) {
      dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
    }
    // As with the topic rows, a skip also needs 0x80 from the caller's bits, because this code
    // adds only the scope and index bits.
    if (dirty and 0x93 == 0x92 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
          -1091073711,
          dirty,
          -1,
          "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)",
        )
      }
      val value = items[index]
      composer.startReplaceGroup(-1509654173)
      // The state is read while this row composes, so the row recomposes when the selection moves;
      // with a selection of 3, only index 3 is drawn large and bold.
      val isSelected = index == selectedIndex.value
      val item: @Composable () -> Unit = {
        Box(
          modifier = Modifier.fillMaxWidth().height(52.dp),
          contentAlignment = Alignment.Center,
        ) {
          Text(
            text = label(value),
            fontSize = (if (isSelected) 28 else 20).sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            color =
              (if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer
              else MaterialTheme.colorScheme.onSurfaceVariant),
          )
        }
      }
      // Runs the composable row with this item's composer.
      @Suppress("UNCHECKED_CAST")
      (item as (Composer, Int) -> Unit)(composer, 0)
      // Closes the single group opened before the selection check.
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }

}
