/*
 * Startup authentication phases: session check, signed in, signed out, connection failure.
 */
package ru.norledex.app.ui

enum class StartupAuthState { CHECKING_SESSION, AUTHENTICATED, UNAUTHENTICATED, CONNECTION_ERROR }
