package ru.norledex.app.ui

// Default content type for lazy list items: every item has none.
internal val RewardHistoryNullContentType: (Any?) -> Any? = { null }
