package ru.norledex.app.ui

private data class NavigationItem(val screen: AppScreen, val icon: String, val label: String)
