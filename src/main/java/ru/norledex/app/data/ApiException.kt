package ru.norledex.app.data

/**
 * An HTTP error answer. It is not an IOException, so only a 5xx status counts as offline.
 */
class ApiException(val status: Int, message: String) : Exception(message)
