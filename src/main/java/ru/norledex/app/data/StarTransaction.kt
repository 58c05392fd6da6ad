package ru.norledex.app.data

data class StarTransaction(
    val id: Int,
    val amount: Int,
    val reason: String,
    val createdAt: String
)
