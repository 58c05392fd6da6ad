/*
 * Returns null for each index, after first reading that list entry.
 */
package ru.norledex.app.ui

internal class WheelColumnItemsIndexedNull(
    private val items: List<Int>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}
