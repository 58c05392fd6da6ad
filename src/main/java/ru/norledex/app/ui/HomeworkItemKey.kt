package ru.norledex.app.ui

import ru.norledex.app.data.HomeworkSubmission

// Maps an item index to the key of the item at that index.
fun HomeworkItemKey(key: Function1<HomeworkSubmission, Any>, items: List<HomeworkSubmission>): Function1<Int, Any> = {
  key(items[it])
}
