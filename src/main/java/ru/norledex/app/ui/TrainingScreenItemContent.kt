/*
 * Draws one topic row of a lazy list as a full-width elevated card that shows the topic and runs a
 * click handler tied to the view model. The list calls it with scope, index, composer and a change
 * bitmask. Unchanged rows are skipped; other rows open paired replace groups around a remembered
 * handler and the card.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import ru.norledex.app.data.Topic

internal class TrainingScreenItemContent(
    private val items: List<Topic>,
    private val viewModel: MashaViewModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    public override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        if (changed and 0x6 == 0) {
            dirty =
                dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // A skip needs the caller to have set 0x80 and left 0x1 clear, because this code never
        // sets either bit. Scope and index must also both report unchanged. For example, changed
        // 0x80 with both unchanged gives dirty 0x92.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            val topic = items[index]
            composer.startReplaceGroup(1311109971)
            composer.startReplaceGroup(-2035915902)
            // The handler is rebuilt when the view model or the topic is a different instance, or
            // on first composition when the slot holds Composer.Empty. This way a click always
            // acts on the row's current topic.
            val invalid =
                composer.changedInstance(viewModel) or composer.changedInstance(topic)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                val value = TrainingScreenTopicClick(viewModel, topic)
                composer.updateRememberedValue(value)
                onClick = value
            }
            composer.endReplaceGroup()
            val card: @Composable () -> Unit = {
                @Suppress("UNCHECKED_CAST")
                ElevatedCard(
                    onClick = onClick as Function0<Unit>,
                    modifier = Modifier.fillMaxWidth(),
                    content = { TrainingScreenTopicContent(topic) },
                )
            }
            // Runs the composable card with this item's composer.
            @Suppress("UNCHECKED_CAST")
            (card as (Composer, Int) -> Unit)(composer, 0)
            // Closes the outer group opened before the handler; every start needs its matching
            // end, or the composer's group structure breaks.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
