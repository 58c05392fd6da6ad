/*
 * Holds one help text with its level; maxLevel defaults to three.
 */
package ru.norledex.app.data

data class TrainingHelp(
    val level: Int,
    val maxLevel: Int = 3,
    val text: String,
    val hasNext: Boolean,
    val starAvailable: Boolean,
)
