/*
 * Immutable value with an integer id, a display name and three integer counts; data class equality
 * compares all five fields.
 */
package ru.norledex.app.data

data class Child(
    val id: Int,
    val displayName: String,
    val level: Int,
    val stars: Int,
    val connectedDevices: Int
)
