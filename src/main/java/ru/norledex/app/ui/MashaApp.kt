/*
 * Draws the app's root Compose UI from the view model's state flow. Depending on the startup auth
 * state and the user, it shows a session-check spinner, a connection-error screen with a retry
 * button, the login screen, or the main scaffold. The scaffold has a role-dependent bottom bar and
 * a body chosen by state.screen. Side effects run in LaunchedEffect blocks keyed on the role and
 * on the caller's destination arguments. They ask for notification permission, schedule sync for
 * children, route deep-link destinations and show notices as snackbars. onDestinationOpened runs
 * after each routed destination so the caller can drop the request.
 */
package ru.norledex.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import ru.norledex.app.notifications.ScheduleSync

@Composable
fun MashaApp(viewModel: MashaViewModel, openTraining: Boolean = false, openScreen: String? = null, onDestinationOpened: () -> Unit = {}) {
    // Each new state emission recomposes this function with the latest snapshot.
    val state by viewModel.state.collectAsState()
    val selectedChild = state.selectedChild
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    // The result callback is empty, so the permission is requested but its outcome is ignored.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    state.whatsNew?.let { update -> WhatsNewDialog(update, viewModel::dismissWhatsNew) }

    // Keyed on the role, so it runs again on login, logout or a role change. The permission check
    // only applies on Android 13 and newer, where POST_NOTIFICATIONS is a runtime permission.
    LaunchedEffect(state.user?.role) {
        if (state.user != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (state.user?.role == "child") ScheduleSync.enqueue(context)
    }

    // Only a child role acts on openTraining. For a parent the flag is ignored and
    // onDestinationOpened is not called.
    LaunchedEffect(openTraining, state.user?.role) { if (openTraining && state.user?.role == "child") { viewModel.navigate(AppScreen.Training); onDestinationOpened() } }
    LaunchedEffect(openScreen, state.user?.role) {
        if (openScreen != null && state.user != null) {
            // "homework:42" gives 42, while "training" stays "training" and gives null. A bare "7"
            // also gives 7, because removePrefix leaves a string without the prefix unchanged.
            val homeworkId = openScreen.removePrefix("homework:").toIntOrNull()
            // Any string that is neither a known name nor parses as a number falls back to Home.
            when (openScreen) {
                "training" -> viewModel.navigate(AppScreen.Training)
                "results" -> viewModel.navigate(AppScreen.Results)
                "profile" -> viewModel.navigate(AppScreen.Profile)
                "rewards" -> viewModel.navigate(AppScreen.Motivation)
                else -> viewModel.navigate(if (homeworkId != null) AppScreen.Homework else AppScreen.Home)
            }
            // Navigation to the Homework screen happens first, and then that homework id is opened
            // on it.
            if (homeworkId != null) viewModel.openHomework(homeworkId)
            // This is reached only once a user exists. Before that the effect does nothing and
            // runs again when the role changes.
            onDestinationOpened()
        }
    }
    // When both are set, the error wins over the message. showSnackbar suspends until the snackbar
    // is dismissed or times out, and only then is the notice cleared.
    LaunchedEffect(state.error, state.message) {
        // In CONNECTION_ERROR the error already fills the whole screen, so no snackbar is shown
        // and the notice stays uncleared.
        if (state.startupAuthState == StartupAuthState.CONNECTION_ERROR) return@LaunchedEffect
        (state.error ?: state.message)?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearNotice()
        }
    }

    // Both startup states return early, so nothing below them is composed.
    when (state.startupAuthState) {
        StartupAuthState.CHECKING_SESSION -> {
            SessionCheckingScreen()
            return
        }
        StartupAuthState.CONNECTION_ERROR -> {
            SessionConnectionErrorScreen(
                error = state.error.orEmpty(),
                onRetry = viewModel::bootstrap,
            )
            return
        }
        else -> Unit
    }

    // A null user also shows the login screen, whatever the startup state is. This also makes the
    // role checks below safe to read.
    if (state.startupAuthState == StartupAuthState.UNAUTHENTICATED || state.user == null) {
        Box(Modifier.fillMaxSize()) { AuthScreen(state.loading, state.authEmailCodeSentTo, viewModel::requestEmailLoginCode, viewModel::verifyEmailLoginCode, viewModel::changeEmailForLogin, viewModel::connectChild); SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(16.dp)) }
        return
    }
    // Any role other than "parent" gets the child navigation items.
    val parent = state.user?.role == "parent"
    // Both lists have five entries on the same screens except the second one. The Motivation entry
    // is labelled differently for each role.
    val parentItems = listOf(NavigationItem(AppScreen.Home, "⌂", "Обзор"), NavigationItem(AppScreen.Children, "👶", "Дети"), NavigationItem(AppScreen.Results, "📊", "Результаты"), NavigationItem(AppScreen.Motivation, "🎮", "Мотивация"), NavigationItem(AppScreen.Profile, "👤", "Профиль"))
    val childItems = listOf(NavigationItem(AppScreen.Home, "⌂", "Обзор"), NavigationItem(AppScreen.Training, "🧮", "Тренировка"), NavigationItem(AppScreen.Results, "📊", "Результаты"), NavigationItem(AppScreen.Motivation, "🎮", "Награды"), NavigationItem(AppScreen.Profile, "👤", "Профиль"))
    Scaffold(
        topBar = {
            Surface(color = MaterialTheme.colorScheme.background) {
                MashaAppHeader(parent, selectedChild, state)
            }
        },
        bottomBar = {
            NavigationBar {
                MashaAppNavigationItems(if (parent) parentItems else childItems, viewModel, state)
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Only this body switches with state.screen; the header and bottom bar persist across
            // screens.
            when (state.screen) {
                AppScreen.Home -> HomeScreen(state, viewModel)
                AppScreen.Children -> ChildrenScreen(state, viewModel)
                AppScreen.Homework -> HomeworkScreen(state, viewModel)
                AppScreen.Training -> TrainingScreen(state, viewModel)
                AppScreen.ErrorRepeat -> ErrorRepeatScreen(state, viewModel)
                AppScreen.Results -> ResultsScreen(state, viewModel)
                AppScreen.Motivation -> MotivationScreen(state, viewModel)
                AppScreen.Settings -> SettingsScreen(state, viewModel)
                AppScreen.Profile -> ProfileScreen(state, viewModel)
                AppScreen.UpdateHistory -> UpdateHistoryScreen(state, viewModel)
            }
            // It is placed after the screen inside the Box, so the bar is drawn over the top edge
            // of the content while loading is set.
            if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
        }
    }
}

/**
 * A full-screen placeholder with a spinner, shown while the startup session check runs.
 */
@Composable
private fun SessionCheckingScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(
                "MASHA RESHAET",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Black,
            )
            CircularProgressIndicator()
            Text(
                "Загружаем ваш профиль…",
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/**
 * Shows the error text above a full-width retry button that calls onRetry. The text can be empty,
 * because the caller passes state.error.orEmpty().
 */
@Composable
private fun SessionConnectionErrorScreen(
    error: String,
    onRetry: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                "Нет соединения",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                error,
                style = MaterialTheme.typography.bodyLarge,
            )
            Button(
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Повторить")
            }
        }
    }
}
