/*
 * Maps a list index to a content type by applying lookup to that index's item.
 */
package ru.norledex.app.ui

internal class ContentTypeLookup(
    private val lookup: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = lookup(items[index])
}
