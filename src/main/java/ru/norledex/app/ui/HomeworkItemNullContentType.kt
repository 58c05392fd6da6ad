package ru.norledex.app.ui

// Default content type for homework list items: none.
fun HomeworkItemNullContentType(it: Any?): Any? = null
