/*
 * Converts a per-transaction key function into an index-based key lookup. An out-of-range index
 * throws.
 */
package ru.norledex.app.ui

import ru.norledex.app.data.StarTransaction

internal fun StarTransactionItemKey(key: (StarTransaction) -> Any, items: List<StarTransaction>): Function1<Int, Any> = { i ->
    key.invoke(items[i])
}
