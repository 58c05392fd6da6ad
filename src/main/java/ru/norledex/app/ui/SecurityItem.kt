/*
 * Renders the account security section of a lazy list: a bold heading, then a card built from
 * state.accountSecurity that lists sign-in identities and active sessions. Revoking a single
 * session calls the view model directly. The bulk "sign out elsewhere" button only sets the
 * caller's confirmRevokeOtherSessions flag, so confirming and revoking happen elsewhere. Until
 * accountSecurity is non-null, the card shows a loading message instead.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Declared on LazyItemScope, so it can only be emitted inside a lazy list item; it never mutates
 * state, acting only through viewModel or the passed-in flag.
 */
@Composable
internal fun LazyItemScope.SecurityItem(
    state: AppUiState,
    viewModel: MashaViewModel,
    confirmRevokeOtherSessions: MutableState<Boolean>,
) {
        Text(text = "🔐 Безопасность и вход", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    AppCard {
                        val security = state.accountSecurity
                        // A null accountSecurity means the data has not arrived yet, so the whole
                        // card falls through to the loading text in the else branch.
                        if (security != null) {
                            Text(text = "Способы входа", fontWeight = FontWeight.Bold)
                            // A verified identity is prefixed with a check mark and any other with
                            // an hourglass.
                            security.identities.forEach { identity ->
                                val status = if (identity.verified) "✅" else "⏳"
                                Text(text = "$status ${identity.label}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            HorizontalDivider()
                            Text(text = "Активные сеансы", fontWeight = FontWeight.Bold)
                            security.sessions.forEach { session ->
                                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(
                                        text = buildString {
                                            append(session.deviceName)
                                            // Only the session flagged current gets the "this
                                            // phone" suffix, so the user can spot their own
                                            // device.
                                            if (session.current) append(" • этот телефон")
                                        },
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    Text(
                                        text = "Активность: ${formatNotificationTimestamp(session.lastSeenAt)}",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    // The current session never gets a revoke button; any other
                                    // session is revoked at once by its id, with no confirmation
                                    // step.
                                    if (!session.current) {
                                        TextButton(onClick = { viewModel.revokeAccountSession(session.id) }) {
                                            Text("Завершить")
                                        }
                                    }
                                }
                            }

                            // For sessions [current, A, B] the count is 2 and the button shows;
                            // with only the current session it is 0 and the button stays hidden.
                            val otherSessionsCount = security.sessions.count { !it.current }
                            if (otherSessionsCount > 0) {
                                OutlinedButton(
                                    onClick = { confirmRevokeOtherSessions.value = true },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 52.dp),
                                ) {
                                    Text("Выйти на других устройствах")
                                }
                            }
                        } else {
                            Text(
                                text = "Загружаем данные безопасности…",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
    }
