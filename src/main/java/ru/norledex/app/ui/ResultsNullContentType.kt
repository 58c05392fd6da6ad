package ru.norledex.app.ui

/**
 * Returns null for every item, so all items share one content type.
 */
internal object ResultsNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
