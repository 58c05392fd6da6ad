package ru.norledex.app.ui

/**
 * Returns null for every item, so no explicit key is supplied.
 */
internal object ResultsNoKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
