/*
 * Reports null as the content type for whatever item it receives.
 */
package ru.norledex.app.ui

internal object TrainingScreenItemsNullContentType : Function1<Any?, Any?> {
  override operator fun invoke(item: Any?): Any? = null
}
