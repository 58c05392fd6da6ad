package ru.norledex.app.data

/** Вид изменения, ожидающего отправки на сервер. */
enum class WriteType
