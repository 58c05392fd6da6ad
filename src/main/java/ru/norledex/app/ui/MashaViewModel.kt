/*
 * Keeps one AppUiState in a StateFlow that the screens observe, and turns user actions into
 * repository calls in coroutines. Most actions go through act, which raises the loading flag and
 * turns exceptions into the error notice; a few simple ones update the state directly. navigate
 * sets the screen at once and then calls load, which fetches in two phases: data that needs no
 * child, then data for the selected child id. Startup runs bootstrap, then signedIn, then
 * load(Home). Updates use _state.update with copy so concurrent coroutines merge fields; logout
 * alone replaces the whole state.
 */
package ru.norledex.app.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.time.YearMonth
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.norledex.app.BuildConfig
import ru.norledex.app.data.ApiClient
import ru.norledex.app.data.ApiException
import ru.norledex.app.data.Child
import ru.norledex.app.data.ChildSettings
import ru.norledex.app.data.DeviceIdentity
import ru.norledex.app.data.HomeworkImageProcessor
import ru.norledex.app.data.HomeworkSubmission
import ru.norledex.app.data.MashaRepository
import ru.norledex.app.data.OfflineStore
import ru.norledex.app.data.SessionStore
import ru.norledex.app.data.Training
import ru.norledex.app.data.User
import ru.norledex.app.notifications.PushRegistrationManager
import ru.norledex.app.updates.AppUpdateManager
import ru.norledex.app.updates.ReleasePreferences
import ru.norledex.app.updates.UpdateInstallResult
import ru.norledex.app.ui.requestEmailLoginCode as requestEmailLoginCodeSuspend
import ru.norledex.app.ui.resetStars as resetStarsSuspend
import ru.norledex.app.ui.sendHomework as sendHomeworkSuspend
import ru.norledex.app.ui.verifyEmailLoginCode as verifyEmailLoginCodeSuspend

/**
 * The whole UI state and every user action. Actions run in viewModelScope through act; the
 * suspend extensions in MashaViewModel*.kt are called the same way.
 */
class MashaViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This field is not private, so code outside the class can write to it. Observers read the
     * read-only state below.
     */
    val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()
    /**
     * One repository, built with a single ApiClient and SessionStore, serves every action, the
     * sign-in state and the offline queue.
     */
    val repository = MashaRepository(ApiClient(SessionStore(application)), OfflineStore(application))

    // Every action of a signed-in screen needs a child; a child account has itself selected.
    private val childId: Int get() = requireNotNull(_state.value.selectedChild) { "Сначала выберите ребёнка" }.id

    /**
     * Starts the stored-session check as soon as the view model is created.
     */
    init { bootstrap() }

    // Actions still running; loading stays on until the last one ends.
    private var running = 0

    // Progress bar on while the block runs; any failure but cancellation becomes the error notice.
    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch {
            running++
            _state.update { it.copy(loading = true) }
            // Rethrowing CancellationException lets the coroutine actually stop when
            // viewModelScope is cleared, instead of showing a cancellation as an error.
            try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // An IOException gets the fixed no-connection text; any other exception shows its
                // message, or the generic text when the message is null. Success never clears an
                // earlier error; clearNotice does.
                _state.update { it.copy(error = if (e is IOException) "Нет соединения с сервером" else e.message ?: "Не удалось выполнить действие") }
            } finally { running--; _state.update { it.copy(loading = running > 0) } }
        }
    }

    fun bootstrap() {
        // The state moves to CHECKING_SESSION and the error is cleared before the coroutine
        // starts, so a repeated call wipes the old connection error at once.
        _state.update { it.copy(startupAuthState = StartupAuthState.CHECKING_SESSION, error = null) }
        act {
            // Without a stored session there is nothing to ask the server.
            val user = if (!repository.hasStoredSession()) null else try { repository.me() } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // A 401 has already cleared the session; anything else keeps it for "Повторить".
                val signedOut = (e as? ApiException)?.status == 401
                // The failure is handled here rather than in act, so it sets the startup state
                // instead of the generic notice. A 401 gives UNAUTHENTICATED with no error, an
                // IOException gives the unreachable text, and anything else gives CONNECTION_ERROR
                // with e.message. return@act skips signedIn.
                _state.update { it.copy(startupAuthState = if (signedOut) StartupAuthState.UNAUTHENTICATED else StartupAuthState.CONNECTION_ERROR, error = if (signedOut) null else if (e is IOException) "Сервер недоступен. Проверьте подключение к интернету." else e.message) }
                return@act
            }
            // user is null when no session was stored, which leads to the sign-in screen.
            if (user == null) _state.update { it.copy(startupAuthState = StartupAuthState.UNAUTHENTICATED) } else signedIn(user)
        }
    }

    suspend fun signedIn(user: User) {
        // Sets the user, resets the sign-in screen's code-sent address and opens Home. This is the
        // one entry point used after bootstrap, connectChild and the sign-in extensions.
        _state.update { it.copy(user = user, startupAuthState = StartupAuthState.AUTHENTICATED, authEmailCodeSentTo = null, screen = AppScreen.Home) }
        // Beside the screen loads; a failure here only leaves push unregistered or the dialog unshown.
        viewModelScope.launch {
            runCatching { PushRegistrationManager.register(getApplication(), repository) }.onSuccess { p -> _state.update { it.copy(pushPreferences = p) } }
            // The release notes are fetched only while dismissWhatsNew has not marked this version
            // name as shown.
            if (!ReleasePreferences(getApplication()).hasShownWhatsNew(BuildConfig.VERSION_NAME)) {
                runCatching { repository.releaseDetails(BuildConfig.VERSION_NAME) }.onSuccess { r -> _state.update { it.copy(whatsNew = r) } }
            }
        }
        // load runs in the caller's coroutine, so its failures reach the caller's error handling.
        load(AppScreen.Home)
    }

    // Reloads the children, keeping the selection on the same child while it is still listed.
    private suspend fun reloadChildren() {
        // requireNotNull throws when no user is set yet; inside act that exception becomes the
        // notice.
        val children = repository.children(requireNotNull(_state.value.user))
        // Example: with child 5 selected, a new list [3, 5] keeps 5, a list [3, 7] falls back to
        // 3, and an empty list leaves nothing selected.
        _state.update { s -> s.copy(children = children, selectedChild = children.firstOrNull { it.id == s.selectedChild?.id } ?: children.firstOrNull()) }
    }

    // Loads what the screen shows. Results are read before the state is updated, so concurrent
    // updates are not overwritten with an old copy.
    private suspend fun load(screen: AppScreen) {
        // Only the role "parent" counts as a parent; any other role, or no user, is handled as a
        // child.
        val parent = _state.value.user?.role == "parent"
        when (screen) {
            AppScreen.Home, AppScreen.Children -> reloadChildren()
            AppScreen.Homework -> repository.homework().let { h -> _state.update { it.copy(homework = h) } }
            AppScreen.Profile -> {
                // The offline flag is the opposite of the reachability check, so the Profile sync
                // line reflects a fresh ping.
                val sync = repository.offlineSyncStatus(!repository.serverReachable())
                _state.update { it.copy(offlineSync = sync) }
                val push = repository.pushPreferences()
                val notifications = repository.notifications()
                // For a child account, null is stored, which clears any security data left from
                // before.
                val security = if (parent) repository.accountSecurity() else null
                _state.update { it.copy(pushPreferences = push, notifications = notifications, accountSecurity = security) }
            }
            AppScreen.UpdateHistory -> {
                // The first page of 10 starts at offset 0; loadMoreReleases continues from the
                // loaded count.
                val page = repository.releaseHistory(0, 10)
                // The first item is treated as the newest and marked seen, so the profile badge
                // clears along with the state flag below.
                page.items.firstOrNull()?.let { ReleasePreferences(getApplication()).markLatestSeen(it.version) }
                _state.update { it.copy(releaseHistory = page.items, releaseHistoryHasMore = page.hasMore, releaseNewBadge = false) }
            }
            // A screen opened before home's load has picked a child needs the child first.
            else -> if (_state.value.selectedChild == null) reloadChildren()
        }
        // The state is re-read after the first phase, so a child picked by reloadChildren is used.
        // With no child the load stops here, and for example Home then shows no dashboard.
        val s = _state.value
        val id = s.selectedChild?.id ?: return
        when (screen) {
            AppScreen.Home -> {
                val dashboard = repository.dashboard(id)
                // The parent watches the child's running training live.
                val live = if (parent) repository.activeTraining(id) else null
                _state.update { it.copy(dashboard = dashboard, liveChildTraining = live) }
            }
            // Only parents fetch devices. The list is not per child, but it is still fetched only
            // when a child is selected.
            AppScreen.Children -> if (parent) repository.devices().let { d -> _state.update { it.copy(devices = d) } }
            AppScreen.Training -> {
                val topics = repository.topics(id)
                val settings = repository.settings(id)
                val training = repository.activeTraining(id)
                // Training also pings the server, so the screen knows whether a run will go online
                // or offline.
                val sync = repository.offlineSyncStatus(!repository.serverReachable())
                _state.update { it.copy(topics = topics, settings = settings, training = training, offlineSync = sync) }
            }
            AppScreen.Results -> {
                val statistics = repository.statistics(id, s.statisticsPeriod)
                val errors = repository.errors(id)
                // Outside calendar mode the value is null, and the update below then keeps the
                // calendar already in state.
                val calendar = if (s.resultsMode == "calendar") repository.activityCalendar(id, s.activityMonth) else null
                // A period or month picked while this loaded keeps what its own call brings.
                _state.update { it.copy(statistics = if (it.statisticsPeriod == s.statisticsPeriod) statistics else it.statistics, errors = errors, activityCalendar = calendar ?: it.activityCalendar) }
            }
            AppScreen.Motivation -> {
                val rewards = repository.rewards(id)
                val history = repository.rewardHistory(id, s.rewardHistoryPeriod)
                val stars = repository.stars(id)
                // The balance goes to state.stars, apart from the child's stars in the list that
                // the header shows.
                _state.update { it.copy(rewards = rewards, rewardHistory = history, starTransactions = stars.transactions, stars = stars.balance) }
            }
            AppScreen.Settings -> {
                val settings = repository.settings(id)
                val topics = repository.allTopics(id)
                // Every Settings load resets the save status to "idle". The topic actions below
                // reload Settings, so they also clear an earlier "saved" or "error".
                _state.update { it.copy(settings = settings, topics = topics, settingsSaveStatus = "idle", settingsSaveError = null) }
            }
            else -> Unit
        }
    }

    // An opened homework belongs to the screen it was opened on.
    fun navigate(screen: AppScreen) {
        // The screen switches synchronously; its data arrives later through load.
        _state.update { it.copy(screen = screen, selectedHomework = null) }
        act { load(screen) }
    }

    fun selectChild(child: Child) {
        _state.update { it.copy(selectedChild = child) }
        // The current screen reloads for the new child. Home and Children first reload the list,
        // which keeps this child selected by id.
        act { load(_state.value.screen) }
    }

    fun openSelectedChildDetails() {
        navigate(AppScreen.Children)
        // Runs after navigate has set the screen. load(Children) in that coroutine never touches
        // childrenDetailChildId, so this value survives it.
        _state.update { it.copy(childrenDetailChildId = it.selectedChild?.id) }
    }

    fun clearNotice() = _state.update { it.copy(error = null, message = null) }

    // Sign-in
    fun requestEmailLoginCode(email: String) = act { requestEmailLoginCodeSuspend(email) }
    fun verifyEmailLoginCode(email: String, code: String, name: String) = act { verifyEmailLoginCodeSuspend(email, code, name) }
    /**
     * Clearing the sent-to address sends the sign-in screen back to email entry.
     */
    fun changeEmailForLogin() = _state.update { it.copy(authEmailCodeSentTo = null) }
    /**
     * A null account from connectChild fails requireNotNull, and that failure becomes the error
     * notice. The device key identifies this install to the server.
     */
    fun connectChild(code: String, deviceName: String) = act { signedIn(requireNotNull(repository.connectChild(code, deviceName, DeviceIdentity.key(getApplication())))) }

    // Children and devices
    fun createChild(name: String) = act {
        val invitation = repository.createChild(name)
        // The list is reloaded first, so the new child exists in state when its details are opened
        // by id below.
        reloadChildren()
        _state.update { it.copy(invitation = invitation, childrenDetailChildId = invitation.childId) }
    }
    fun renewInvitation(child: Child) = act { repository.renewInvitation(child.id).let { i -> _state.update { it.copy(invitation = i) } } }
    fun clearInvitation() = _state.update { it.copy(invitation = null) }
    /**
     * Children reloads afterwards, so the revoked device drops out of the list.
     */
    fun revokeDevice(deviceId: Int) = act { repository.revokeDevice(deviceId); load(AppScreen.Children) }
    fun resetChildLearning(child: Child, password: String) = act {
        repository.resetChildLearning(child.id, child.displayName, password).let { m -> _state.update { it.copy(message = m) } }
    }

    // Settings and topics
    fun saveSettings(settings: ChildSettings) = act {
        // This status lives in the coroutine, so "saving" shows only once act has started it.
        _state.update { it.copy(settingsSaveStatus = "saving", settingsSaveError = null) }
        // Its own try means a failed save appears in settingsSaveStatus and settingsSaveError, not
        // in act's error notice.
        try {
            val saved = repository.saveSettings(childId, settings)
            // Offline the repository queues the edit and returns it, which leaves this child's settings pending.
            val status = if (repository.settingsPending(childId)) "pending" else "saved"
            // The settings the repository returns replace the edited ones in state.
            _state.update { it.copy(settings = saved, settingsSaveStatus = status) }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            _state.update { it.copy(settingsSaveStatus = "error", settingsSaveError = e.message) }
        }
    }
    fun setTopicEnabled(topicId: Int, enabled: Boolean) = act { repository.setTopicEnabled(childId, topicId, enabled); load(AppScreen.Settings) }
    /**
     * Unlike setTopicEnabled, this call takes no child id; it changes the topic itself. A reload
     * follows so the list matches the server.
     */
    fun setTopicActive(topicId: Int, active: Boolean) = act { repository.setTopicActive(topicId, active); load(AppScreen.Settings) }
    fun createTopic(title: String, description: String, taskType: String, operations: List<String>, minValue: Int?, maxValue: Int?, maxResult: Int?) = act {
        repository.createTopic(childId, title, description, taskType, operations, minValue, maxValue, maxResult)
        load(AppScreen.Settings)
    }

    // Training: online and offline runs go through the same repository calls, which keep
    // downloaded packs on the device; the offline status follows the queued results.
    private fun trainingStep(step: suspend (Training) -> Training?) = act {
        // When no run is in state, the step does nothing.
        val training = _state.value.training ?: return@act
        // A step returning null clears the training from state.
        val next = step(training)
        // A finished run has given its stars.
        if (next?.finished == true) reloadChildren()
        // The sync status reuses the current offline flag instead of pinging the server, so queued
        // results are recounted without a network check.
        _state.update { it.copy(training = next, offlineSync = repository.offlineSyncStatus(it.offlineSync.offline)) }
    }
    /**
     * The new run replaces any training in state.
     */
    fun startTraining(topicId: Int?) = act { repository.startTraining(childId, topicId).let { t -> _state.update { it.copy(training = t) } } }
    // An answer response carries no topic or timing: the run keeps those of the training, so the next countdown has its length.
    fun answer(value: Int?) = trainingStep { repository.answer(it.id, it.task?.id, value).copy(topicTitle = it.topicTitle, timeMode = it.timeMode, timePerTaskSeconds = it.timePerTaskSeconds) }
    /**
     * A timeout sends no value with timedOut set and, like answer, carries over the topic and
     * timing.
     */
    fun timeout() = trainingStep { repository.answer(it.id, it.task?.id, null, timedOut = true).copy(topicTitle = it.topicTitle, timeMode = it.timeMode, timePerTaskSeconds = it.timePerTaskSeconds) }
    fun pauseTraining() = trainingStep { repository.pauseTraining(it.id) }
    fun resumeTraining() = trainingStep { repository.resumeTraining(it.id) }
    /**
     * Stopping takes the whole run and the child id, not just the run id like the other steps.
     */
    fun stopTraining(reason: String?) = trainingStep { repository.stopTraining(it, childId, reason) }
    fun continueTraining() = trainingStep { repository.continueTraining(it.id) }
    fun requestTrainingHelp(advance: Boolean) = trainingStep { repository.requestTrainingHelp(it.id, advance) }
    fun closeTrainingHelp() = trainingStep { repository.closeTrainingHelp(it.id) }
    fun openErrorRepeat() {
        // The screen and a cleared training are set before any call, so no old run shows while the
        // repeat loads. Going around navigate means load is not called.
        _state.update { it.copy(screen = AppScreen.ErrorRepeat, training = null) }
        act {
            // The errors stay on screen when no training can be built from them.
            repository.errors(childId).let { e -> _state.update { it.copy(errors = e) } }
            repository.repeatErrors(childId).let { t -> _state.update { it.copy(training = t) } }
        }
    }
    fun synchronizeNow() = act {
        // A parent's queued edits may be for any child.
        val ids = if (_state.value.user?.role == "parent") _state.value.children.map { it.id } else listOf(childId)
        // Children sync one after another. A failure stops the remaining ones and the success
        // message, and act shows the error.
        ids.forEach { repository.synchronizeOfflineData(it) }
        reloadChildren()
        _state.update { it.copy(offlineSync = repository.offlineSyncStatus(), message = "Данные синхронизированы") }
    }
    fun clearDownloadedTrainings() {
        // This runs on the caller's thread outside act, so no loading bar shows and an exception
        // is not turned into the notice.
        repository.clearDownloadedTrainings()
        _state.update { it.copy(offlineSync = repository.offlineSyncStatus(it.offlineSync.offline)) }
    }

    // Results
    fun setStatisticsPeriod(period: String) {
        // The period is stored before the call, so load's Results branch can spot and drop its own
        // older result.
        _state.update { it.copy(statisticsPeriod = period) }
        act { repository.statistics(childId, period).let { s -> _state.update { it.copy(statistics = s) } } }
    }
    fun setResultsMode(mode: String) {
        _state.update { it.copy(resultsMode = mode) }
        // Only calendar mode fetches anything; it loads the month already in state.
        if (mode == "calendar") setActivityMonth(_state.value.activityMonth)
    }
    /**
     * YearMonth reads and writes yyyy-MM, so a delta of -1 from January gives December of the year
     * before. A string in any other form makes parse throw here, outside act.
     */
    fun changeActivityMonth(delta: Long) = setActivityMonth(YearMonth.parse(_state.value.activityMonth).plusMonths(delta).toString())
    fun setActivityMonth(month: String) {
        // The chosen day belonged to the old month, so it is cleared.
        _state.update { it.copy(activityMonth = month, selectedActivityDate = null) }
        act { repository.activityCalendar(childId, month).let { c -> _state.update { it.copy(activityCalendar = c) } } }
    }
    fun selectActivityDay(date: String?) = _state.update { it.copy(selectedActivityDate = date) }
    fun openTrainingDetails(trainingId: Int) = act {
        // Opening a training's details always starts with every task shown, not only the errors.
        repository.trainingDetails(trainingId).let { d -> _state.update { it.copy(trainingDetails = d, trainingDetailsErrorsOnly = false) } }
    }
    fun closeTrainingDetails() = _state.update { it.copy(trainingDetails = null) }
    fun setTrainingDetailsErrorsOnly(errorsOnly: Boolean) = _state.update { it.copy(trainingDetailsErrorsOnly = errorsOnly) }
    fun assignTrainingErrors(trainingId: Int) = act {
        // The repeat run the call returns is not kept; only the confirmation message shows.
        repository.repeatErrors(childId, trainingId)
        _state.update { it.copy(message = "Работа над ошибками назначена") }
    }

    // Rewards and stars
    fun requestReward(rewardId: Int) = act { repository.requestReward(rewardId); load(AppScreen.Motivation) }
    /**
     * The children reload because the header reads the star balance from the selected child in
     * that list.
     */
    fun confirmReward(rewardId: Int) = act { repository.confirmReward(rewardId); reloadChildren(); load(AppScreen.Motivation) }
    fun rejectReward(rewardId: Int) = act { repository.rejectReward(rewardId); reloadChildren(); load(AppScreen.Motivation) }
    fun createRewards(childIds: Set<Int>, title: String, conditionType: String, targetValue: Int, costStars: Int, hidden: Boolean) = act {
        repository.createRewards(childIds, title, conditionType, targetValue, costStars, hidden)
        // Rewards can target several children, but the reload shows only the selected one.
        load(AppScreen.Motivation)
    }
    fun adjustStars(amount: Int, reason: String) = act { repository.adjustStars(childId, amount, reason); reloadChildren(); load(AppScreen.Motivation) }
    fun resetStars(child: Child?) = act { resetStarsSuspend(child) }
    fun setRewardHistoryPeriod(period: String) {
        _state.update { it.copy(rewardHistoryPeriod = period) }
        act { repository.rewardHistory(childId, period).let { h -> _state.update { it.copy(rewardHistory = h) } } }
    }

    // Homework
    fun openHomework(homeworkId: Int) = act {
        val homework = repository.homeworkDetails(homeworkId)
        // Page bytes download one at a time, keyed by page id. Any failing page aborts the open,
        // and nothing is shown.
        val images = homework.pages.associate { it.id to repository.homeworkPageBytes(it) }
        _state.update { it.copy(selectedHomework = homework, homeworkImages = images) }
    }
    fun sendHomework(subject: String, comment: String, photos: List<Uri>) = act { sendHomeworkSuspend(photos, subject, comment) }
    // The parent's work for the selected child, sent the way the child's sendHomework sends it.
    fun sendHomeworkForChild(subject: String, comment: String, photos: List<Uri>) = act {
        // The count is checked before anything is created. A list of 0 or 11 photos ends here,
        // with the require message as the notice.
        require(photos.size in 1..10) { "Добавьте от 1 до 10 фотографий" }
        val created = repository.createHomework(subject, comment, childId)
        // Pages upload in list order with zero-based indexes, and the work is submitted only after
        // all of them.
        photos.forEachIndexed { index, uri -> repository.uploadHomeworkPage(created.id, index, HomeworkImageProcessor.prepare(getApplication(), uri)) }
        repository.submitHomework(created.id)
        val homework = repository.homework()
        // The revision grows by one only after a full send succeeds.
        _state.update { it.copy(homework = homework, homeworkSendRevision = it.homeworkSendRevision + 1, message = "Работа отправлена на проверку") }
    }
    /**
     * Analysis goes through the generic parent action with an empty comment.
     */
    fun analyzeHomework(homeworkId: Int) = homeworkParentAction(homeworkId, "analyze", "")
    fun submitManualHomeworkReview(homeworkId: Int, verdict: String, grade: String, justification: String, mistakes: String, recommendations: String) = act {
        // The justification is passed in the comment position of the parent action.
        showHomework(repository.homeworkParentAction(homeworkId, "manual_review", justification, verdict, grade, mistakes, recommendations))
        _state.update { it.copy(message = "Проверка сохранена") }
    }
    fun homeworkParentAction(homeworkId: Int, action: String, comment: String) = act { showHomework(repository.homeworkParentAction(homeworkId, action, comment)) }
    fun reviewHomeworkTask(homeworkId: Int, taskNumber: Int, childAnswer: String?, isCorrect: Boolean?) = act {
        showHomework(repository.reviewHomeworkTask(homeworkId, taskNumber, childAnswer, isCorrect))
    }
    // The opened work as the server answered, also in its place on the list.
    private fun showHomework(homework: HomeworkSubmission) =
        _state.update { s -> s.copy(selectedHomework = homework, homework = s.homework.map { if (it.id == homework.id) homework else it }) }

    // Profile, security and push
    fun requestEmailVerification() = act { repository.requestEmailVerification().let { m -> _state.update { it.copy(message = m) } } }
    fun logout() = act {
        repository.logout()
        // A fresh state drops the user, the children, the notices and every loaded list. If
        // repository.logout throws, the state stays as it was.
        _state.value = AppUiState(startupAuthState = StartupAuthState.UNAUTHENTICATED)
    }
    fun revokeAccountSession(sessionId: Int) = act { repository.revokeAccountSession(sessionId); load(AppScreen.Profile) }
    fun revokeOtherAccountSessions() = act {
        val revoked = repository.revokeOtherAccountSessions()
        load(AppScreen.Profile)
        // The number the server returns is shown after Profile has reloaded the session list.
        _state.update { it.copy(message = "Завершено сеансов: $revoked") }
    }
    fun setPushEnabled(enabled: Boolean) = act {
        // When no categories are stored yet, the defaults are sent instead of an empty list.
        val categories = _state.value.pushPreferences.categories.ifEmpty { PushRegistrationManager.defaultCategories }
        PushRegistrationManager.update(repository, categories, enabled).let { p -> _state.update { it.copy(pushPreferences = p) } }
    }
    fun setPushCategory(category: String, enabled: Boolean) = act {
        val current = _state.value.pushPreferences
        // Adding or removing works on the defaults when the stored list is empty; the current
        // on/off switch is kept.
        val categories = current.categories.ifEmpty { PushRegistrationManager.defaultCategories }.let { if (enabled) it + category else it - category }
        PushRegistrationManager.update(repository, categories, current.enabled).let { p -> _state.update { it.copy(pushPreferences = p) } }
    }
    fun markNotificationRead(id: Int) = act {
        repository.markNotificationRead(id)
        repository.notifications().let { n -> _state.update { it.copy(notifications = n) } }
        // The header's unread count comes from the dashboard.
        _state.value.selectedChild?.let { c -> repository.dashboard(c.id).let { d -> _state.update { it.copy(dashboard = d) } } }
    }

    // Updates
    fun checkForUpdates() = act {
        val latest = repository.latestRelease()
        val available = AppUpdateManager.isNewer(latest.version, BuildConfig.VERSION_NAME)
        // The badge follows whether this latest version was marked seen, which opening the update
        // history does.
        val unseen = !ReleasePreferences(getApplication()).hasSeenLatest(latest.version)
        _state.update { it.copy(latestRelease = latest, updateAvailable = available, updateStatus = if (available) "available" else "current", releaseNewBadge = unseen) }
    }
    fun downloadUpdate() = act {
        // Without an earlier checkForUpdates there is no release, and nothing happens.
        val release = _state.value.latestRelease ?: return@act
        _state.update { it.copy(updateStatus = "downloading") }
        // A failed download leaves "failed", so the button is enabled again.
        var status = "failed"
        try {
            // finally writes the status even when downloadAndInstall throws. The exception still
            // reaches act and shows as the notice.
            status = if (AppUpdateManager.downloadAndInstall(getApplication(), release) == UpdateInstallResult.PermissionRequested) "permission_requested" else "installer_opened"
        } finally { _state.update { it.copy(updateStatus = status) } }
    }
    fun openUpdateHistory() = navigate(AppScreen.UpdateHistory)
    fun loadMoreReleases() = act {
        // The offset is the number of releases already loaded, so pages of 10 follow on from
        // load's first page.
        val page = repository.releaseHistory(_state.value.releaseHistory.size, 10)
        _state.update { it.copy(releaseHistory = it.releaseHistory + page.items, releaseHistoryHasMore = page.hasMore) }
    }
    fun dismissWhatsNew() {
        // Marking this version name stops signedIn from fetching the notes again for it.
        ReleasePreferences(getApplication()).markWhatsNewShown(BuildConfig.VERSION_NAME)
        _state.update { it.copy(whatsNew = null) }
    }
}
