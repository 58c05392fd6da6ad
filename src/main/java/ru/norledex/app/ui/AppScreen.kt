/*
 * Lists the screens the app's navigation can switch between.
 */
package ru.norledex.app.ui

enum class AppScreen { Home, Children, Homework, Training, ErrorRepeat, Results, Motivation, Settings, Profile, UpdateHistory }
