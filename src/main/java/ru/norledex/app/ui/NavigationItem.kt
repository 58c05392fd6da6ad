/*
 * Pairs a screen with the icon and label shown for it.
 */
package ru.norledex.app.ui

data class NavigationItem(val screen: AppScreen, val icon: String, val label: String)
