package ru.norledex.app.data

/**
 * The star balance with its transactions.
 */
data class Stars(
    val balance: Int,
    val transactions: List<StarTransaction>
)
