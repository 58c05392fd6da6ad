/*
 * Immutable account record; omitted fields default to verified, no children, no plan and status
 * required.
 */
package ru.norledex.app.data

data class User(
    val id: Int,
    val displayName: String,
    val role: String,
    val email: String = "",
    val emailVerified: Boolean = true,
    val childLimit: Int = 0,
    val subscriptionPlan: String = "none",
    val subscriptionStatus: String = "required"
)
