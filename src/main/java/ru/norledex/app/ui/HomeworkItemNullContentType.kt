package ru.norledex.app.ui

// Default content type for homework list items: none.
fun HomeworkItemNullContentType(item: Any?): Any? = null
