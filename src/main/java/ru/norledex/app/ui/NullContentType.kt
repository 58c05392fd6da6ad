package ru.norledex.app.ui

// Default content type for list items: none.
object NullContentType : (Any?) -> Any? {
    /**
     * Null for every item puts all items under one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
