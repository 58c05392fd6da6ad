/*
 * Immutable value of offline sync state; numbers default to zero, offline to false.
 */
package ru.norledex.app.data

data class OfflineSyncStatus(
    val offline: Boolean = false,
    val pendingEvents: Int = 0,
    val availableTrainings: Int = 0,
    val lastSyncedAt: String = "",
    val dataSizeBytes: Long = 0
)
