/*
 * Content type function that returns null for every item it is given.
 */
package ru.norledex.app.ui

internal data object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
