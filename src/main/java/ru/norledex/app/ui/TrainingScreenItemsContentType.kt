/*
 * Maps a row index to the content type that the given function reports for that topic.
 */
package ru.norledex.app.ui

import ru.norledex.app.data.Topic

internal class TrainingScreenItemsContentType(
  private val contentType: Function1<Topic, Any?>,
  private val items: List<Topic>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
