/*
 * Immutable value describing one practice topic, where the numeric limits are nullable to mean
 * unset.
 */
package ru.norledex.app.data

/**
 * If omitted, operations becomes a one-element list holding operation.
 */
data class Topic(
    val id: Int,
    val title: String,
    val description: String,
    val operation: String,
    val operations: List<String> = listOf(operation),
    val taskType: String,
    val active: Boolean = true,
    val enabledForChild: Boolean = true,
    val personal: Boolean = false,
    val minValue: Int? = null,
    val maxValue: Int? = null,
    val maxResult: Int? = null,
    val fixedOperand: Int? = null,
    val example: String = "",
    val difficulty: Int = 1,
)
