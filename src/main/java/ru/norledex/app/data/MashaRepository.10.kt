package ru.norledex.app.data

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * display_name falls back to name, and email is treated as verified unless stated otherwise. With
 * no subscription object, plan is "none" and status is "required".
 */
internal fun JSONObject.toUser() = User(
    id = getInt("id"),
    name = optString("display_name", optString("name")),
    role = getString("role"),
    email = optNullableString("email"),
    emailVerified = optBoolean("email_verified", true),
    childLimit = optInt("child_limit"),
    plan = optJSONObject("subscription")?.optString("plan", "none") ?: "none",
    subscriptionStatus = optJSONObject("subscription")?.optString("status", "required") ?: "required"
)

internal fun JSONObject.toChild() = Child(
    id = getInt("id"),
    name = optString("display_name", optString("name")),
    level = optInt("level", 1),
    stars = optInt("stars"),
    devices = optInt("connected_devices")
)

/**
 * Missing schedule_days means all seven days, 1 through 7. Repeated days collapse into the set.
 */
internal fun JSONObject.toChildSettings() = ChildSettings(
    taskCount = optInt("task_count", 10),
    difficulty = optInt("difficulty", 1),
    timeMode = optString("time_mode", "per_task"),
    timePerTaskSeconds = optInt("time_per_task_seconds", 30),
    totalTrainingTimeSeconds = optInt("total_training_time_seconds", 600),
    autoDifficultyEnabled = optBoolean("auto_difficulty_enabled", true),
    starsPerCorrect = optInt("stars_per_correct", 1),
    starsPerWrong = optInt("stars_per_wrong", 0),
    starsPerTraining = optInt("stars_per_training", 0),
    scheduleEnabled = optBoolean("schedule_enabled", false),
    scheduleTime = optString("schedule_time", "18:00"),
    scheduleDays = optJSONArray("schedule_days")?.let { days ->
        List(days.length()) { days.getInt(it) }.toSet()
    } ?: (1..7).toSet(),
    scheduleTimezone = optString("schedule_timezone", "UTC"),
    scheduleAdvanceEnabled = optBoolean("schedule_advance_enabled", true),
    scheduleAdvanceMinutes = optInt("schedule_advance_minutes", 15),
    trainingHelpEnabled = optBoolean("training_help_enabled", true)
)

/**
 * Without a child object, childId is 0 and childName is empty. Without qr_matrix, the matrix is
 * empty.
 */
internal fun JSONObject.toInvitation() = Invitation(
    code = getString("code"),
    expiresAt = optString("expires_at"),
    childId = optJSONObject("child")?.optInt("id") ?: 0,
    childName = optJSONObject("child")?.optString("display_name") ?: optJSONObject("child")?.optString("name")
        .orEmpty(),
    qrMatrix = optJSONArray("qr_matrix")?.toBooleanMatrix().orEmpty()
)

/**
 * A missing or empty operations array becomes a one-item list of the primary operation, so
 * operations.first() cannot throw. enabledForChild falls back to is_active, and isCustom is true
 * only when owner_id is present and not null.
 */
internal fun JSONObject.toTopic(): Topic {
    val primaryOperation = optString("operation", "addition")
    val operations = optJSONArray("operations")?.let { values ->
        List(values.length()) { index -> values.getString(index) }
    }.orEmpty().ifEmpty { listOf(primaryOperation) }
    return Topic(
        id = getInt("id"),
        title = getString("title"),
        description = optString("description"),
        operation = operations.first(),
        operations = operations,
        taskType = optString("task_type", "example"),
        isActive = optBooleanCompat("is_active", true),
        enabledForChild = optBooleanCompat("enabled_for_child", optBooleanCompat("is_active", true)),
        isCustom = !isNull("owner_id"),
        minValue = optIntOrNull("min_value"),
        maxValue = optIntOrNull("max_value"),
        maxResult = optIntOrNull("max_result"),
        fixedOperand = optIntOrNull("fixed_operand"),
        example = optString("example"),
        difficulty = optInt("difficulty", 1)
    )
}

internal fun JSONObject.toTask() = LearningTask(
    id = getInt("id"),
    position = getInt("position"),
    total = optInt("total", 1),
    question = getString("question")
)

/**
 * local_index is clamped into [0, task_count - 1], so an index of 10 with task_count 10 reads task
 * 9. task_count must be at least 1, because coerceIn(0, -1) throws. The tasks array must also hold
 * the clamped index.
 */
internal fun JSONObject.currentOfflineTask(): JSONObject {
    val tasks = getJSONArray("tasks")
    val localIndex = optInt("local_index").coerceIn(0, getInt("task_count") - 1)
    return tasks.getJSONObject(localIndex)
}

/**
 * Offline training is rebuilt only from local_* fields kept on the device. A finished or stopped
 * session has no current task, so the task index is never read once it ends.
 */
internal fun JSONObject.toOfflineTraining(): Training {
    val status = optString("local_status", "active")
    val finished = status in setOf("finished", "stopped")
    val currentTask = if (finished) null else currentOfflineTask().toTask()
    val feedback = optJSONObject("local_feedback")?.toTrainingFeedback()
    // Blank help text means no help is shown. A next hint exists below level 3, and a star is
    // still available only at level 1.
    val help = optString("local_help_text").takeIf { it.isNotBlank() }?.let { text ->
        val level = optInt("local_help_level", 1)
        TrainingHelp(
            level = level,
            text = text,
            hasNext = level < 3,
            starAvailable = level < 2
        )
    }
    val answers = optJSONArray("local_answers")
    val answered = answers?.length() ?: 0
    // An answer counts as correct when it was not timed out and matches the stored task's correct answer.
    val correct = answers?.let { local ->
        List(local.length()) { index -> local.getJSONObject(index) }
            .count { answer ->
                val task = getJSONArray("tasks").let { tasks ->
                    List(tasks.length()) { tasks.getJSONObject(it) }
                }.firstOrNull { it.getInt("id") == answer.getInt("task_id") }
                // If no stored task has the answer's task_id, correctAnswer is null and the answer
                // counts as wrong.
                val correctAnswer = task?.getInt("correct_answer")
                // A missing answer is read as Int.MIN_VALUE so it does not equal a normal correct
                // answer. A timed-out answer counts as wrong even when its value matches.
                !answer.optBoolean("timed_out") && correctAnswer == answer.optInt("answer", Int.MIN_VALUE)
            }
    } ?: 0
    // Percent uses integer division, so 7 correct of 9 answered gives 77. With zero answers it is
    // 0, which avoids dividing by zero.
    return Training(
        id = getInt("id"),
        totalTasks = getInt("task_count"),
        task = currentTask,
        topic = optString("topic_title", "Смешанная тренировка"),
        answered = answered,
        startedAt = optString("local_started_at"),
        status = status,
        finished = finished,
        progressPercent = if (answered == 0) 0 else correct * 100 / answered,
        correctCount = correct,
        errorCount = answered - correct,
        starsDelta = optInt("local_stars_delta"),
        timeMode = optString("time_mode", "none"),
        timePerTaskSeconds = optInt("time_per_task_seconds", 30),
        feedback = feedback,
        help = help,
        helpEnabled = optBoolean("help_enabled", true)
    )
}

/**
 * IO errors, server 5xx responses and exceptions whose direct cause is an IOException count as
 * offline. A 4xx ApiException does not, and only one level of cause is checked.
 */
internal fun Exception.isOfflineFailure(): Boolean = this is IOException || (this is ApiException && status >= 500) ||
    cause is IOException

internal fun JSONObject.toTrainingFeedback() = TrainingFeedback(
    text = optString("text"),
    kind = optString("kind", "correct"),
    streak = optInt("streak")
)

/**
 * When fields are absent, the help reports max level 3, no next hint and a star still available.
 */
private fun toTrainingHelp(json: JSONObject) = TrainingHelp(
    level = json.optInt("level", 1),
    maxLevel = json.optInt("max_level", 3),
    text = json.optString("text"),
    hasNext = json.optBooleanCompat("has_next", false),
    starAvailable = json.optBooleanCompat("star_available", true)
)

/**
 * finished comes from the raw status field, so a missing status gives "active" with finished
 * false. The time mode default here is "per_task", while offline trainings default to "none".
 */
internal fun JSONObject.toTraining() = Training(
    id = getInt("id"),
    totalTasks = getInt("task_count"),
    task = optJSONObject("task")?.toTask(),
    topic = optString("topic_title"),
    answered = optInt("answered_count"),
    startedAt = optString("started_at"),
    status = optString("status", "active"),
    finished = optString("status") in setOf("finished", "stopped"),
    timeMode = optString("time_mode", "per_task"),
    timePerTaskSeconds = optInt("time_per_task_seconds", 30),
    deadlineAt = optString("deadline_at"),
    feedback = optJSONObject("feedback")?.toTrainingFeedback(),
    help = optJSONObject("help")?.let(::toTrainingHelp),
    helpEnabled = optBooleanCompat("help_enabled", true)
)

/**
 * The newer progress, target and cost fields fall back to the star-based fields when absent.
 */
internal fun JSONObject.toReward() = Reward(
    id = getInt("id"),
    title = optString("display_title", optString("title")),
    status = getString("status"),
    stars = optInt("stars"),
    targetStars = optInt("target_stars"),
    remaining = optInt("remaining"),
    progressPercent = optInt("progress_percent"),
    childName = optString("child_name"),
    isHidden = optBooleanCompat("is_hidden", false),
    conditionType = optString("condition_type", "stars"),
    progressValue = optInt("progress_value", optInt("stars")),
    targetValue = optInt("target_value", optInt("target_stars")),
    starsCost = optInt("cost_stars", optInt("target_stars")),
    conditionLabel = optString("condition_label"),
    progressUnit = optString("progress_unit"),
    achievedAt = optNullableString("completed_at"),
    confirmedBy = optNullableString("confirmed_by")
)

internal fun JSONObject.toStarTransaction() = StarTransaction(
    id = getInt("id"),
    amount = optInt("amount"),
    reason = optString("reason"),
    createdAt = optString("created_at")
)

internal fun JSONObject.toAppNotification() = AppNotification(
    id = getInt("id"),
    title = optString("title"),
    message = optString("body"),
    isRead = optBooleanCompat("is_read", false),
    createdAt = optString("created_at")
)

/**
 * A missing array gives an empty list, and blank entries are dropped.
 */
private fun JSONObject.stringList(name: String): List<String> {
    val values = optJSONArray(name) ?: return emptyList()
    return List(values.length()) { index -> values.optString(index) }.filter { it.isNotBlank() }
}

/**
 * The title falls back to "Версия <version>", and notes fall back to summary. A missing changes
 * object yields four empty lists. A release counts as published unless stated otherwise.
 */
internal fun JSONObject.toAppRelease() = AppRelease(
    version = getString("version"),
    filename = optString("filename"),
    sizeBytes = optLong("size_bytes"),
    sha256 = optString("sha256"),
    url = optString("url"),
    required = optBooleanCompat("required", false),
    notes = optString("notes", optString("summary")),
    title = optString("title", "Версия ${optString("version")}"),
    releasedAt = optNullableString("released_at"),
    highlights = stringList("highlights"),
    changes = (optJSONObject("changes") ?: JSONObject()).let { changes ->
        ReleaseChanges(
            new = changes.stringList("new"),
            improved = changes.stringList("improved"),
            fixed = changes.stringList("fixed"),
            security = changes.stringList("security")
        )
    },
    isPublished = optBooleanCompat("published", true)
)

internal fun JSONObject.toHomeworkPage() = HomeworkPage(
    id = getInt("id"),
    originalName = optString("original_name"),
    mimeType = optString("mime_type", "image/jpeg"),
    byteSize = optInt("byte_size"),
    sortOrder = optInt("sort_order"),
    contentUrl = optString("content_url")
)

private fun toHomeworkAiTask(json: JSONObject): HomeworkAiTask {
    // A null or missing is_correct stays null instead of becoming false.
    val legacyCorrect = if (json.isNull("is_correct")) null else json.optBoolean("is_correct")
    return HomeworkAiTask(
        number = json.optInt("number"),
        question = json.optString("question"),
        childAnswer = json.optNullableString("child_answer"),
        normalizedAnswer = json.optNullableString("normalized_answer"),
        correctAnswer = json.optNullableString("correct_answer"),
        isCorrect = legacyCorrect,
        reviewStatus = json.optString(
            "review_status",
            when {
                // When review_status is absent, it is derived from is_correct: null gives
                // "review", true gives "correct" and false gives "incorrect".
                json.isNull("is_correct") -> "review"
                json.optBoolean("is_correct") -> "correct"
                else -> "incorrect"
            }
        ),
        explanation = json.optString("explanation"),
        confidence = json.optDouble("confidence"),
        verifiedBy = json.optString("verified_by", "ai"),
        page = json.optInt("page", 1),
        column = json.optInt("column", 1),
        row = json.optInt("row_in_column", json.optInt("number")),
        sourceSection = json.optString("source_section", "full")
    )
}

/**
 * A missing image_quality object reads as status "unknown". Parent attention defaults to needed
 * when the flag is absent.
 */
private fun toHomeworkAiResult(json: JSONObject): HomeworkAiResult {
    val imageQuality = json.optJSONObject("image_quality") ?: JSONObject()
    return HomeworkAiResult(
        subject = json.optString("subject", "other"),
        summary = json.optString("summary"),
        imageStatus = imageQuality.optString("status", "unknown"),
        imageMessage = imageQuality.optString("message"),
        tasks = json.optJSONArray("tasks")?.let { tasks ->
            List(tasks.length()) { index -> toHomeworkAiTask(tasks.getJSONObject(index)) }
        }.orEmpty(),
        confidence = json.optDouble("confidence"),
        needsParentAttention = json.optBoolean("needs_parent_attention", true),
        notice = json.optString("notice")
    )
}

private fun toHomeworkManualReview(json: JSONObject) = HomeworkManualReview(
    verdict = json.optString("verdict"),
    grade = json.optString("grade", "without_grade"),
    comment = json.optString("comment"),
    errors = json.optString("errors"),
    recommendations = json.optString("recommendations"),
    reviewedAt = json.optString("reviewed_at")
)

internal fun JSONObject.toHomework() = HomeworkSubmission(
    id = getInt("id"),
    childId = getInt("child_id"),
    childName = optString("child_name"),
    subject = optString("subject", "auto"),
    childComment = optNullableString("child_comment"),
    reviewerComment = optNullableString("parent_comment"),
    status = optString("status", "draft"),
    pageCount = optInt("page_count"),
    createdAt = optString("created_at"),
    submittedAt = optNullableString("submitted_at"),
    pages = optJSONArray("pages")?.let { pages ->
        List(pages.length()) { index -> pages.getJSONObject(index).toHomeworkPage() }
    }.orEmpty(),
    aiResult = optJSONObject("ai_result")?.let(::toHomeworkAiResult),
    aiError = optNullableString("ai_error"),
    aiErrorMessage = optNullableString("ai_error_message"),
    aiStage = optNullableString("ai_stage"),
    processingStartedAt = optNullableString("processing_started_at"),
    reviewSource = optNullableString("review_source"),
    manualReview = optJSONObject("manual_review")?.let(::toHomeworkManualReview)
)

/**
 * A device counts as revoked only when revoked_at is present, not null and not blank.
 */
internal fun JSONObject.toChildDevice() = ChildDevice(
    id = getInt("id"),
    childName = optString("child_name"),
    deviceName = optString("device_name", "Устройство ребёнка"),
    platform = optString("platform", "android"),
    lastSeenAt = optString("last_seen_at"),
    revoked = !isNull("revoked_at") && optString("revoked_at").isNotBlank()
)

/**
 * Duplicate categories collapse into the set, and a missing array gives an empty set.
 */
internal fun JSONObject.toPushPreferences() = PushPreferences(
    configured = optBooleanCompat("configured", false),
    enabled = optBooleanCompat("enabled", false),
    categories = optJSONArray("categories")?.let { values ->
        List(values.length()) { index -> values.getString(index) }.toSet()
    }.orEmpty()
)

internal fun JSONObject.toTopicScore() = TopicScore(
    title = optString("title"),
    percent = optInt("result_percent")
)

/**
 * The default topic is read from this same object's "topic" field.
 */
internal fun JSONObject.toTrainingSession(topic: String = optString("topic", "Тренировка")) = TrainingSession(
    id = getInt("id"),
    topic = topic,
    answered = optInt("answered_count"),
    correct = optInt("correct_count"),
    errors = optInt("error_count"),
    percent = optInt("result_percent"),
    averageSeconds = optDouble("average_seconds"),
    durationSeconds = optDouble("duration_seconds"),
    starsAwarded = optInt("stars_awarded"),
    startedAt = optString("started_at"),
    finishedAt = optString("finished_at"),
    helpRequests = optInt("help_request_count"),
    helpedTasks = optInt("helped_task_count"),
    helpedSolved = optInt("solved_after_help_count"),
    maxHelpLevel = optInt("max_help_level")
)

internal fun JSONObject.toHelpTopicStat() = HelpTopicStat(
    title = optString("title"),
    helpedTasks = optInt("helped_task_count"),
    helpRequests = optInt("help_request_count"),
    helpedSolved = optInt("solved_after_help_count")
)

internal fun JSONObject.toErrorAttempt() = ErrorAttempt(
    id = getInt("id"),
    topic = optString("topic"),
    question = optString("question"),
    answer = optIntOrNull("answer"),
    correctAnswer = optInt("correct_answer"),
    timedOut = optBoolean("timed_out"),
    answeredAt = optString("answered_at")
)

internal fun JSONObject.toActivityDay() = ActivityDay(
    date = getString("date"),
    trainings = optInt("training_count"),
    tasks = optInt("task_count"),
    correct = optInt("correct_count"),
    errors = optInt("error_count"),
    percent = optInt("result_percent"),
    averageSeconds = optDouble("average_seconds"),
    durationSeconds = optDouble("duration_seconds"),
    starsAwarded = optInt("stars_awarded"),
    helpRequests = optInt("help_request_count"),
    workedOnErrors = optBoolean("worked_on_errors"),
    incomplete = optInt("incomplete_count"),
    sessions = optJSONArray("sessions")?.let { sessions ->
        List(sessions.length()) { index -> sessions.getJSONObject(index).toTrainingSession() }
    }.orEmpty()
)

/**
 * Null or missing gives null. A value that is present but not a number gives 0, because optInt
 * falls back to 0.
 */
internal fun JSONObject.optIntOrNull(name: String): Int? = if (isNull(name)) null else optInt(name)

// JSON null, a missing key and the literal "null" all fall back to the default.
private fun JSONObject.optNullableString(name: String, default: String = ""): String = when {
    isNull(name) -> default
    else -> optString(name, default).takeIf { it != "null" } ?: default
}

// Accepts real booleans, numbers (non-zero is true) and "true"/"1" strings.
private fun JSONObject.optBooleanCompat(name: String, default: Boolean = false): Boolean {
    // JSON null and missing keys return the default. Any other string, such as "yes", returns
    // false.
    return when (val value = opt(name)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.equals("true", ignoreCase = true) || value == "1"
        else -> default
    }
}

/**
 * Throws if any element is not a JSON object.
 */
private fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
    List(length()) { index -> transform(getJSONObject(index)) }

/**
 * Each row must be an array, or getJSONArray throws. Only a cell equal to 1 is true; missing or
 * non-numeric cells are false.
 */
private fun JSONArray.toBooleanMatrix(): List<List<Boolean>> =
    List(length()) { row ->
        val cells = getJSONArray(row)
        List(cells.length()) { column -> cells.optInt(column) == 1 }
    }
