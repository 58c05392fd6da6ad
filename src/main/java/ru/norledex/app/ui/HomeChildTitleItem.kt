/*
 * A lazy list item with the home greeting title, which puts the child's display name into the
 * greeting when a child is given.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.norledex.app.data.Child

internal fun HomeChildTitleItem(child: Child?): @Composable LazyItemScope.() -> Unit = {
        ScreenTitle("Привет, ${child?.displayName ?: ""} 👋", "Одна короткая цель за раз.")
    }
