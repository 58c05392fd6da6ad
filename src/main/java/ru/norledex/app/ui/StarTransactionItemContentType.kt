/*
 * Converts a per-transaction content-type function into an index-based one for lazy lists.
 */
package ru.norledex.app.ui

import ru.norledex.app.data.StarTransaction

internal fun StarTransactionItemContentType(contentType: (StarTransaction) -> Any?, items: List<StarTransaction>): Function1<Int, Any?> = { i ->
    contentType.invoke(items[i])
}
