/*
 * Immutable record of one help event: level, type and creation-time text.
 */
package ru.norledex.app.data

data class HelpEvent(
    val level: Int,
    val eventType: String,
    val createdAt: String
)
