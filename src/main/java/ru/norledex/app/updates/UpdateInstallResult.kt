/*
 * Outcome of an update attempt that returned without throwing.
 */
package ru.norledex.app.updates

internal sealed interface UpdateInstallResult {
    data object PermissionRequested : UpdateInstallResult
    data object InstallerOpened : UpdateInstallResult
}
