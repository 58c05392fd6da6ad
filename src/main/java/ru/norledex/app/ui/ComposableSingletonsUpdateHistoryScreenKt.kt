package ru.norledex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached, untracked composable lambdas for the update history screen
object `ComposableSingletons$UpdateHistoryScreenKt` {
    /**
     * Each Int key identifies its lambda to the composer, so the three keys must stay distinct;
     * false keeps the instance untracked.
     */
    internal val lambda_1: Function3<RowScope, Composer?, Int, Unit> =
            composableLambdaInstance(-1517589721, false, ComposableSingletonsUpdateHistoryScreenKt1) as Function3<RowScope, Composer?, Int, Unit>

    /**
     * RowScope is the receiver, so these lambdas only fit Row-scoped content slots.
     */
    internal val lambda_2: Function3<RowScope, Composer?, Int, Unit> =
            composableLambdaInstance(275663479, false, ComposableSingletonsUpdateHistoryScreenKt2) as Function3<RowScope, Composer?, Int, Unit>

    internal val lambda_3: Function3<RowScope, Composer?, Int, Unit> =
            composableLambdaInstance(-699487500, false, ComposableSingletonsUpdateHistoryScreenKt3) as Function3<RowScope, Composer?, Int, Unit>
}
