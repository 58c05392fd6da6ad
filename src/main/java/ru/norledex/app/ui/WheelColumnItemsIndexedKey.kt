/*
 * Maps a row index to the key that the given function derives from the index and the value.
 */
package ru.norledex.app.ui

internal class WheelColumnItemsIndexedKey(
    private val key: Function2<Int, Int, Any>,
    private val items: List<Int>,
) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key(index, items[index])
}
