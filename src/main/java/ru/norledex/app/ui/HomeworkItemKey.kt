package ru.norledex.app.ui

// Maps an item index to the key of the item at that index.
fun HomeworkItemKey(key: Function1<Any?, Any>, items: List<Any?>): Function1<Int, Any> = {
  key(items[it])
}
