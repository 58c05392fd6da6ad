package ru.norledex.app.data

/** Код приглашения ребёнка. */
data class Invitation(
    val code: String,
    val expiresAt: String,
    val childId: Int = 0,
    val childName: String = "",
    val qrMatrix: List<List<Boolean>> = emptyList(),
)
