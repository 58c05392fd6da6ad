package ru.norledex.app.ui

/**
 * Adapts a per-item key lambda to the index-based form; i must be within items.
 */
internal fun MotivationItemKey2(key: (Any?) -> Any?, items: List<Any?>): Function1<Int, Any?> = { i ->
    key.invoke(items[i])
}
