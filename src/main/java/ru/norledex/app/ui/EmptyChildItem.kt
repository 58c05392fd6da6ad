/*
 * A lazy list item showing EmptyChildCard, whose action opens the Children screen.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun EmptyChildItem(viewModel: MashaViewModel): @Composable LazyItemScope.() -> Unit = {
        EmptyChildCard({ viewModel.navigate(AppScreen.Children) })
    }
