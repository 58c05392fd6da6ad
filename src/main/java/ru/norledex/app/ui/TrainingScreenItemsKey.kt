/*
 * Maps a row index to the list key that the given function derives from that topic.
 */
package ru.norledex.app.ui

import ru.norledex.app.data.Topic

internal class TrainingScreenItemsKey(
  private val key: Function1<Topic, Any>,
  private val items: List<Topic>,
) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key(items[index])
}
