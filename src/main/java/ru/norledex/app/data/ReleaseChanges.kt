/*
 * Release notes split into four string lists, each defaulting to empty rather than null.
 */
package ru.norledex.app.data

data class ReleaseChanges(
    val added: List<String> = emptyList(),
    val improved: List<String> = emptyList(),
    val fixed: List<String> = emptyList(),
    val security: List<String> = emptyList()
)
