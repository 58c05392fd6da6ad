/*
 * Holds one snapshot of everything the app's screens show: the signed-in user and children, the
 * current screen, training, statistics, rewards, homework, release and offline-sync data, plus a
 * one-off error and message. The defaults describe the moment before startup finishes, with
 * loading true and the session still being checked, so an instance built with no arguments is
 * already usable. Every field is a val, so any change means building a new instance, such as one
 * from the generated copy.
 */
package ru.norledex.app.ui

import java.time.YearMonth
import ru.norledex.app.data.AccountSecurity
import ru.norledex.app.data.ActivityCalendar
import ru.norledex.app.data.AppNotification
import ru.norledex.app.data.AppRelease
import ru.norledex.app.data.Child
import ru.norledex.app.data.ChildDevice
import ru.norledex.app.data.ChildSettings
import ru.norledex.app.data.DashboardFocus
import ru.norledex.app.data.ErrorAttempt
import ru.norledex.app.data.HomeworkSubmission
import ru.norledex.app.data.Invitation
import ru.norledex.app.data.OfflineSyncStatus
import ru.norledex.app.data.PushPreferences
import ru.norledex.app.data.Reward
import ru.norledex.app.data.StarTransaction
import ru.norledex.app.data.Statistics
import ru.norledex.app.data.Topic
import ru.norledex.app.data.Training
import ru.norledex.app.data.TrainingDetails
import ru.norledex.app.data.User

/**
 * Several modes are plain strings rather than enums, so the compiler accepts any value; their
 * defaults are "today", "list", "all" and "idle". activityMonth defaults to the current month in
 * YearMonth's text form (four-digit year, hyphen, two-digit month), and it is worked out again
 * each time a default is used. The generated equals compares homeworkImages values with ByteArray
 * equality, which is identity, so two states holding the same bytes in different arrays are not
 * equal.
 */
data class AppUiState(
    val loading: Boolean = true,
    val startupAuthState: StartupAuthState = StartupAuthState.CHECKING_SESSION,
    val user: User? = null,
    val children: List<Child> = emptyList(),
    val selectedChild: Child? = null,
    val childrenDetailChildId: Int? = null,
    val screen: AppScreen = AppScreen.Home,
    val topics: List<Topic> = emptyList(),
    val training: Training? = null,
    val liveChildTraining: Training? = null,
    val statistics: Statistics? = null,
    val statisticsPeriod: String = "today",
    val errors: List<ErrorAttempt> = emptyList(),
    val trainingDetails: TrainingDetails? = null,
    val trainingDetailsErrorsOnly: Boolean = false,
    val resultsMode: String = "list",
    val activityMonth: String = YearMonth.now().toString(),
    val activityCalendar: ActivityCalendar? = null,
    val selectedActivityDate: String? = null,
    val rewards: List<Reward> = emptyList(),
    val rewardHistory: List<Reward> = emptyList(),
    val rewardHistoryPeriod: String = "all",
    val starTransactions: List<StarTransaction> = emptyList(),
    val stars: Int = 0,
    val settings: ChildSettings? = null,
    val invitation: Invitation? = null,
    val devices: List<ChildDevice> = emptyList(),
    val notifications: List<AppNotification> = emptyList(),
    val homework: List<HomeworkSubmission> = emptyList(),
    val selectedHomework: HomeworkSubmission? = null,
    val homeworkImages: Map<Int, ByteArray> = emptyMap(),
    val homeworkSendRevision: Int = 0,
    val dashboard: DashboardFocus? = null,
    val pushPreferences: PushPreferences = PushPreferences(),
    val settingsSaveStatus: String = "idle",
    val settingsSaveError: String? = null,
    val latestRelease: AppRelease? = null,
    val updateAvailable: Boolean = false,
    val updateStatus: String = "idle",
    val releaseHistory: List<AppRelease> = emptyList(),
    val releaseHistoryHasMore: Boolean = false,
    val releaseNewBadge: Boolean = false,
    val whatsNew: AppRelease? = null,
    val offlineSync: OfflineSyncStatus = OfflineSyncStatus(),
    val authEmailCodeSentTo: String? = null,
    val accountSecurity: AccountSecurity? = null,
    val error: String? = null,
    val message: String? = null,
)
