package ru.norledex.app.ui

// Default content type for lazy list items: every item has none.
internal val RewardNullContentType: (Any?) -> Any? = { null }
