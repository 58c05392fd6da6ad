/*
 * Renders one row of a lazy homework list: the list calls it with the item scope, row index,
 * composer and change flags. The typed invoke marks which of scope and index changed and skips the
 * row when nothing it depends on changed. Otherwise it reads the homework at that index and keeps
 * one remembered OpenHomeworkAction per viewModel and homework pair, then draws HomeworkListCard
 * with it as the click handler.
 */
package ru.norledex.app.ui;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import ru.norledex.app.data.HomeworkSubmission;

// Content of one homework list item: a card that opens the homework on click.
public final class HomeworkItemContent extends Lambda implements Function4 {
  final List<HomeworkSubmission> items;
  final MashaViewModel viewModel;

  public HomeworkItemContent(List<HomeworkSubmission> items, MashaViewModel viewModel) {
    super(4);
    this.items = items;
    this.viewModel = viewModel;
  }

  @Override
  public Object invoke(Object scope, Object index, Object composer, Object changed) {
    // Unboxes the generic arguments and delegates to the typed overload, which does the work.
    invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
    return Unit.INSTANCE;
  }

  public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
    ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
    // Collect which parameters changed to decide whether the item can be skipped.
    int dirtyScope;
    // Asks the composer only when the caller left these bits unset: 4 means changed, 2 means
    // unchanged.
    if ((changed & 6) == 0) {
      if (composer.changed(scope)) {
        dirtyScope = 4;
      } else {
        dirtyScope = 2;
      }

      dirtyScope |= changed;
    } else {
      dirtyScope = changed;
    }

    int dirty = dirtyScope;
    if ((changed & 48) == 0) {
      byte indexBits;
      if (composer.changed(index)) {
        indexBits = 32;
      } else {
        indexBits = 16;
      }

      dirty = dirtyScope | indexBits;
    }

    // For example, with changed 0 and an unchanged scope and index, dirty is 2|16 = 18, and 18 &
    // 147 is 18, not 146, so the row is not skipped.
    if ((dirty & 147) == 146 && composer.getSkipping()) {
      composer.skipToGroupEnd();
    } else {
      if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
      }

      // Index must lie within items, or List.get throws.
      HomeworkSubmission homework = this.items.get(index);
      composer.startReplaceGroup(-1072924270);
      composer.startReplaceGroup(1489411030);
      boolean viewModelChanged = composer.changedInstance(this.viewModel);
      boolean homeworkChanged = composer.changedInstance(homework);
      Object onClick = composer.rememberedValue();
      // An empty slot means first composition; reusing the remembered action keeps the click
      // handler's identity stable across recompositions.
      if (viewModelChanged || homeworkChanged || onClick == Composer.Companion.getEmpty()) {
        OpenHomeworkAction action = new OpenHomeworkAction(this.viewModel, homework);
        composer.updateRememberedValue(action);
        onClick = action;
      }

      // Groups close in reverse order of opening.
      composer.endReplaceGroup();
      HomeworkScreenKt.HomeworkListCard(homework, (Function0) onClick, composer, 0);
      composer.endReplaceGroup();
      if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventEnd();
      }
    }
  }
}
