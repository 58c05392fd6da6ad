package ru.norledex.app.ui

/**
 * Index-based content type lookup; an index outside items throws.
 */
internal fun MotivationItemContentType3(contentType: (Any?) -> Any?, items: List<Any?>): Function1<Int, Any?> = { i ->
    contentType.invoke(items[i])
}
