/*
 * Maps star transactions to a lazy-list item lambda that shows the transaction at each index as
 * StarTransactionCardContent inside an AppCard.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.norledex.app.data.StarTransaction

internal fun StarTransactionCardItem(items: List<StarTransaction>): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val transaction: StarTransaction = items.get(index = i)
    AppCard(content = StarTransactionCardContent(transaction))
}
