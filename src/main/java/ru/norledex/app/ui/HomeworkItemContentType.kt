package ru.norledex.app.ui

// Maps an item index to the content type of the item at that index.
fun HomeworkItemContentType(contentType: Function1<Any?, Any?>, items: List<Any?>): Function1<Int, Any?> = {
  contentType(items[it])
}
