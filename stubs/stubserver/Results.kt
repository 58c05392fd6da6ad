// A stand-in for the app's backend (local runs and tests): statistics, errors, activity calendar and dashboard,
// all computed from the recorded answers of finished and stopped trainings (online and accepted offline ones).
package stubserver

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONObject

private fun percent(correct: Int, answered: Int) = if (answered == 0) 0 else correct * 100 / answered

private fun List<Task>.counts(json: JSONObject): JSONObject {
    val correct = count { it.right }
    return json.put("correct_count", correct).put("error_count", size - correct).put("result_percent", percent(correct, size))
        .put("average_seconds", if (isEmpty()) 0.0 else sumOf { it.elapsed } / size)
}

private fun List<Task>.help(json: JSONObject): JSONObject = json.put("help_request_count", sumOf { it.helpRequests })
    .put("helped_task_count", count { it.helpLevel > 0 }).put("solved_after_help_count", count { it.solvedAfterHelp })
    .put("max_help_level", maxOfOrNull { it.helpLevel } ?: 0)

private fun Training.seconds() = runCatching { Duration.between(Instant.parse(startedAt), Instant.parse(finishedAt)).toMillis() / 1000.0 }.getOrDefault(0.0)

private fun List<Training>.totals(json: JSONObject): JSONObject {
    val tasks = flatMap { it.answeredTasks }
    return tasks.counts(json).put("training_count", size).put("task_count", tasks.size).put("duration_seconds", sumOf { it.seconds() })
        .put("stars_awarded", sumOf { it.stars })
}

internal fun sessionJson(training: Training): JSONObject = training.answeredTasks.let { tasks ->
    tasks.help(tasks.counts(JSONObject())).put("id", training.id).put("topic", training.topicTitle).put("answered_count", tasks.size)
        .put("duration_seconds", training.seconds()).put("stars_awarded", training.stars).put("started_at", training.startedAt)
        .put("finished_at", training.finishedAt)
}

private fun StubServer.finished(kid: Kid) = trainings.filter { it.kid == kid && it.done && it.issuedTo == null }

private fun Training.day(kid: Kid): LocalDate = Instant.parse(startedAt).atZone(kid.zone).toLocalDate()

/** Wrong answers not yet followed by an error-repeat training. */
internal fun StubServer.openErrors(kid: Kid): List<Task> {
    val since = trainings.filter { it.kid == kid && it.repeat }.maxOfOrNull { it.startedAt }.orEmpty()
    return finished(kid).flatMap { it.answeredTasks }.filter { !it.right && it.answeredAt > since }
}

internal fun StubServer.resultRoutes() {
    route("GET", "/api/statistics") {
        val kid = kidOf()
        val today = LocalDate.now(kid.zone)
        val from = when (query["period"]) {
            "today" -> today.atStartOfDay(kid.zone).toInstant()
            "week" -> Instant.now().minus(Duration.ofDays(7))
            "month" -> Instant.now().minus(Duration.ofDays(30))
            else -> Instant.EPOCH
        }
        val list = finished(kid).filter { Instant.parse(it.finishedAt) >= from }
        val tasks = list.flatMap { it.answeredTasks }
        val json = tasks.help(list.totals(JSONObject())).put("detailed_help_task_count", tasks.count { it.helpLevel >= 2 })
            .put("sessions", list.reversed().json { sessionJson(it) })
        val topics = tasks.groupBy { it.topic }.map { (title, items) -> JSONObject().put("title", title).put("result_percent", percent(items.count { it.right }, items.size)) }
        topics.maxByOrNull { it.getInt("result_percent") }?.let { json.put("best_topic", it) }
        if (topics.size > 1) json.put("weak_topic", topics.minByOrNull { it.getInt("result_percent") })
        json.put("help_topics", tasks.filter { it.helpLevel > 0 }.groupBy { it.topic }.toList().json { (title, items) -> items.help(JSONObject().put("title", title)) })
    }
    route("GET", "/api/errors") {
        val kid = kidOf()
        finished(kid).flatMap { it.answeredTasks }.filter { !it.right }.sortedByDescending { it.answeredAt }
            .take(query["limit"]?.toIntOrNull() ?: 20).json {
                JSONObject().put("id", it.id).put("topic", it.topic).put("question", it.question).put("answer", it.answer ?: JSONObject.NULL)
                    .put("correct_answer", it.correct).put("timed_out", it.timedOut).put("answered_at", it.answeredAt)
            }
    }
    route("GET", "/api/activity/calendar") {
        val kid = kidOf()
        val month = runCatching { YearMonth.parse(query["month"]) }.getOrElse { refuse(422, "Месяц указывается как ГГГГ-ММ") }
        val byDay = finished(kid).groupBy { it.day(kid) }.filterKeys { YearMonth.from(it) == month }.toSortedMap()
        val days = byDay.map { (date, list) ->
            list.flatMap { it.answeredTasks }.help(list.totals(JSONObject())).put("date", date.toString())
                .put("worked_on_errors", list.any { it.repeat }).put("incomplete_count", list.count { it.status == "stopped" })
                .put("sessions", list.json { sessionJson(it) })
        }
        var streak = 0
        var longest = 0
        for (day in 1..month.lengthOfMonth()) {
            streak = if (month.atDay(day) in byDay) streak + 1 else 0
            longest = maxOf(longest, streak)
        }
        val summary = byDay.values.flatten().totals(JSONObject()).put("active_days", byDay.size)
            .put("error_practice_days", byDay.values.count { list -> list.any { it.repeat } }).put("longest_streak", longest)
        JSONObject().put("month", month.toString()).put("timezone", kid.zone.id).put("daily_goal", kid.settings.optInt("task_count", 10))
            .put("summary", summary).put("days", days.json { it })
    }
    route("GET", "/api/dashboard") {
        val kid = kidOf()
        val session = signedIn()
        val errors = openErrors(kid)
        val requested = rewards.firstOrNull { it.kid == kid && it.status == "requested" }
        val reached = rewards.firstOrNull { it.kid == kid && it.status == "active" && progress(it).getInt("remaining") <= 0 }
        val doneToday = finished(kid).filter { it.day(kid) == LocalDate.now(kid.zone) }.sumOf { it.answeredTasks.size }
        val focus = JSONObject()
        when {
            session.kid == null && requested != null -> focus.put("kind", "reward").put("title", "${kid.name} просит награду")
                .put("body", "«${requested.title}» ждёт вашего подтверждения")
            session.kid != null && reached != null -> focus.put("kind", "reward").put("title", "Награда ждёт тебя")
                .put("body", "Звёзд хватает на «${reached.title}» — попроси её у родителя")
            errors.isNotEmpty() -> focus.put("kind", "errors").put("title", "Работа над ошибками")
                .put("body", "Ошибок для повторения: ${errors.size}")
            else -> focus.put("kind", "training").put("title", "Пора потренироваться")
                .put("body", "Сегодня решено заданий: $doneToday из ${kid.settings.optInt("task_count", 10)}")
        }
        JSONObject().put("focus", focus).put("error_count", errors.size)
            .put("unread_notifications", notes.count { it.to == session.noteKey() && !it.read })
    }
}

internal fun Session.noteKey() = kid?.let { "child:${it.id}" } ?: "parent:${parent?.id}"
