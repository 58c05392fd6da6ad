// A stand-in for the app's backend (local runs and tests): topics, settings, trainings, error repeat, offline packs.
package stubserver

import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

private val OPERATIONS = listOf("addition", "subtraction", "multiplication", "division")
private val SIGNS = mapOf("addition" to "+", "subtraction" to "−", "multiplication" to "×", "division" to "÷")
private const val PACKS_PER_DEVICE = 3

private fun StubServer.seedTopics() {
    fun add(title: String, description: String, operations: List<String>, max: Int? = null, maxResult: Int? = null, fixed: Int? = null, difficulty: Int = 1) {
        topics += Topic(nextId(), null, null, title, description, operations, "example", if ("addition" in operations) 0 else 1, max, maxResult, fixed, difficulty)
    }
    add("Сложение", "Складываем числа", listOf("addition"))
    add("Вычитание", "Вычитаем без отрицательных ответов", listOf("subtraction"))
    add("Сложение и вычитание до 20", "Смешанные примеры, ответ не больше 20", listOf("addition", "subtraction"), 20, 20)
    add("Умножение", "Таблица умножения", listOf("multiplication"), 10, difficulty = 2)
    add("Умножение на 2", "Таблица умножения на 2", listOf("multiplication"), 10, fixed = 2)
    add("Деление", "Деление без остатка", listOf("division"), 10, difficulty = 2)
}

/** One example of the topic: its question and integer answer. */
internal fun Topic.example(difficulty: Int, random: kotlin.random.Random): Pair<String, Int> {
    var lo = min ?: 0
    var hi = max ?: (10 * difficulty.coerceAtLeast(1))
    if (hi < lo) lo = hi.also { hi = lo }
    var result = "" to 0
    repeat(50) {
        val operation = operations.random(random)
        val a = random.nextInt(lo, hi + 1)
        val b = fixed ?: random.nextInt(lo, hi + 1)
        val (x, y, answer) = when (operation) {
            "subtraction" -> if (fixed != null) Triple(a + b, b, a) else Triple(maxOf(a, b), minOf(a, b), maxOf(a, b) - minOf(a, b))
            "multiplication" -> Triple(a, b, a * b)
            "division" -> (if (b == 0) 1 else b).let { divisor -> Triple(a * divisor, divisor, a) }
            else -> Triple(a, b, a + b)
        }
        result = "$x ${SIGNS[operation] ?: "+"} $y = ?" to answer
        if (maxResult == null || answer <= maxResult) return result
    }
    return result
}

internal fun StubServer.visibleTopics(kid: Kid) = topics.filter { it.owner == null || (it.owner == kid.parent && it.kidId == kid.id) }

internal fun StubServer.topicActive(kid: Kid, topic: Topic) = (kid.parent.id to topic.id) !in inactive

internal fun StubServer.topicJson(kid: Kid, topic: Topic): JSONObject = JSONObject().put("id", topic.id).put("title", topic.title)
    .put("description", topic.description).put("operation", topic.operations.first()).put("operations", JSONArray(topic.operations))
    .put("task_type", topic.taskType).put("is_active", topicActive(kid, topic)).put("enabled_for_child", kid.topicEnabled[topic.id] ?: true)
    .put("owner_id", topic.owner?.id ?: JSONObject.NULL).put("min_value", topic.min ?: JSONObject.NULL).put("max_value", topic.max ?: JSONObject.NULL)
    .put("max_result", topic.maxResult ?: JSONObject.NULL).put("fixed_operand", topic.fixed ?: JSONObject.NULL)
    .put("example", topic.example(1, kotlin.random.Random(topic.id)).let { (question, answer) -> question.replace("?", "$answer") })
    .put("difficulty", topic.difficulty)

private fun StubServer.usableTopics(kid: Kid) = visibleTopics(kid).filter { topicActive(kid, it) && kid.topicEnabled[it.id] != false }

/** A new training (or offline pack) of task_count examples from the given topics. */
internal fun StubServer.newTraining(kid: Kid, from: List<Topic>, title: String): Training {
    if (from.isEmpty()) refuse(409, "Нет включённых тем для тренировки")
    val settings = JSONObject(kid.settings.toString())
    val questions = mutableMapOf<String, Pair<Int, String>>()
    val count = settings.optInt("task_count", 10).coerceIn(1, 100)
    repeat(count * 20) {
        if (questions.size < count) from.random(random).let { topic ->
            val (question, answer) = topic.example(settings.optInt("difficulty", 1), random)
            questions.putIfAbsent(question, answer to topic.title)
        }
    }
    val tasks = questions.entries.toList().let { list -> List(count) { list[it % list.size] } }
        .map { (question, value) -> Task(nextId(), question, value.first, value.second) }
    return Training(nextId(), kid, title, tasks, settings, false)
}

internal fun Training.taskJson(index: Int) = tasks[index].let {
    JSONObject().put("id", it.id).put("position", index + 1).put("total", tasks.size).put("question", it.question)
}

private fun Training.deadline(): String {
    val start = if (settings.optString("time_mode") == "total") Instant.parse(startedAt) else tasks[index].shownAt
    val seconds = settings.optLong(if (settings.optString("time_mode") == "total") "total_training_time_seconds" else "time_per_task_seconds")
    return if (settings.optString("time_mode") in setOf("per_task", "total")) start.plusSeconds(seconds).toString() else ""
}

internal fun Training.json(): JSONObject {
    val json = JSONObject().put("id", id).put("task_count", tasks.size).put("topic_title", topicTitle)
        .put("answered_count", answeredTasks.size).put("started_at", startedAt).put("status", status)
        .put("time_mode", settings.optString("time_mode", "per_task")).put("time_per_task_seconds", settings.optInt("time_per_task_seconds", 30))
        .put("help_enabled", settings.optBoolean("training_help_enabled", true))
    if (done) return json.put("summary", summary())
    json.put("task", taskJson(index)).put("deadline_at", deadline()).put("feedback", feedback)
    if (status == "help") tasks[index].helpLevel.let { level ->
        json.put("help", JSONObject().put("level", level).put("max_level", 3).put("text", helpText).put("has_next", level < 3).put("star_available", level < 2))
    }
    return json
}

internal fun Training.summary(): JSONObject {
    val answered = answeredTasks
    val correct = answered.count { it.right }
    return JSONObject().put("task_count", tasks.size).put("answered_count", answered.size).put("correct_count", correct)
        .put("error_count", answered.size - correct).put("result_percent", if (answered.isEmpty()) 0 else correct * 100 / answered.size)
        .put("stars_awarded", stars)
}

/** Records one answer with the star rules of the child's settings; true when it finished the training. */
internal fun StubServer.record(training: Training, task: Task, answer: Int?, timedOut: Boolean, elapsed: Double, at: String = now()): Boolean {
    val settings = training.settings
    task.answered = true
    task.answer = answer
    task.timedOut = timedOut
    task.right = !timedOut && answer == task.correct
    task.solvedAfterHelp = task.right && task.helpLevel > 0
    task.elapsed = elapsed
    task.answeredAt = at
    training.streak = if (task.right) training.streak + 1 else 0
    training.stars += when {
        task.right && task.helpLevel < 2 -> settings.optInt("stars_per_correct", 1)
        !task.right -> -settings.optInt("stars_per_wrong", 0)
        else -> 0
    }
    val finished = training.tasks.indexOf(task) + 1 >= training.tasks.size
    if (finished) {
        training.stars += settings.optInt("stars_per_training", 0)
        finish(training, "finished", at)
    }
    return finished
}

internal fun StubServer.finish(training: Training, status: String, at: String = now()) {
    if (training.done) return
    training.status = status
    training.finishedAt = at
    training.feedback = null
    if (training.stars != 0) transactions += Tx(nextId(), training.kid, training.stars, "Тренировка «${training.topicTitle}»", at)
    val summary = training.summary()
    notify("parent:${training.kid.parent.id}", if (status == "finished") "Тренировка завершена" else "Тренировка остановлена",
        "${training.kid.name}: ${summary.getInt("correct_count")} из ${summary.getInt("answered_count")} верно, звёзды: ${training.stars}")
}

private fun Call.training(server: StubServer): Training = with(server) {
    trainings.firstOrNull { it.id == id() && it.issuedTo == null }?.also { kid(it.kid.id) } ?: refuse(404, "Тренировка не найдена")
}

private fun Call.running(server: StubServer): Training =
    training(server).also { if (it.done) refuse(409, "Тренировка уже завершена") }

private fun helpText(level: Int, task: Task) = when (level) {
    1 -> "Прочитай пример ещё раз и определи действия. Считай аккуратно, слева направо."
    2 -> "Раздели пример на небольшие шаги и запиши промежуточный результат."
    else -> "Проверь себя: правильный ответ — ${task.correct}. Разбери шаги и попробуй похожий пример самостоятельно."
}

internal fun StubServer.learningRoutes() {
    seedTopics()
    route("GET", "/api/topics") {
        val kid = kidOf()
        val all = query["include_inactive"] == "true"
        (if (all) visibleTopics(kid) else usableTopics(kid)).json { topicJson(kid, it) }
    }
    route("POST", "/api/topics") {
        val parent = parent()
        val kid = kidOf()
        val operations = body.optJSONArray("operations")?.let { array -> List(array.length()) { array.getString(it) } }.orEmpty()
        if (operations.isEmpty() || !OPERATIONS.containsAll(operations)) refuse(422, "Выберите действия темы")
        val min = body.optInt("min_value", 0).takeIf { body.has("min_value") }
        val max = body.optInt("max_value", 0).takeIf { body.has("max_value") }
        if (min != null && max != null && min > max) refuse(422, "Наименьшее число больше наибольшего")
        val topic = Topic(nextId(), parent, kid.id, str("title").ifBlank { refuse(422, "Укажите название темы") }, str("description"),
            operations, str("task_type").ifBlank { "example" }, min, max, body.optInt("max_result").takeIf { body.has("max_result") }, null,
            body.optInt("difficulty", 1))
        topics += topic
        topicJson(kid, topic)
    }
    route("PATCH", "/api/topics/{id}") {
        val parent = parent()
        val topic = topics.firstOrNull { it.id == id() && (it.owner == null || it.owner == parent) } ?: refuse(404, "Тема не найдена")
        if (body.getBoolean("is_active")) inactive -= parent.id to topic.id else inactive += parent.id to topic.id
        null
    }
    route("PUT", "/api/children/{id}/topics/{id}") {
        parent()
        val kid = kid(id())
        val topic = visibleTopics(kid).firstOrNull { it.id == id(1) } ?: refuse(404, "Тема не найдена")
        kid.topicEnabled[topic.id] = body.getBoolean("enabled")
        null
    }
    route("GET", "/api/children/{id}/settings") { kid(id()).settings }
    route("PUT", "/api/children/{id}/settings") {
        parent()
        val kid = kid(id())
        val settings = JSONObject(DEFAULT_SETTINGS)
        settings.keys().asSequence().toList().forEach { key -> if (body.has(key)) settings.put(key, body.get(key)) }
        if (settings.optInt("task_count") !in 1..100) refuse(422, "Число заданий должно быть от 1 до 100")
        kid.settings = settings
        null
    }

    route("POST", "/api/trainings/repeat-errors") {
        val kid = kidOf()
        // Without a training, the errors that the dashboard counts.
        val source = if (body.has("training_id")) trainings.filter { it.id == body.getInt("training_id") && it.kid == kid && it.done }
            .flatMap { it.answeredTasks }.filter { !it.right } else openErrors(kid)
        val wrong = source.sortedByDescending { it.answeredAt }
            .distinctBy { it.question }.take(body.optInt("limit", 30))
        if (wrong.isEmpty()) refuse(409, "Ошибок для повторения нет")
        trainings.filter { it.kid == kid && !it.done && it.issuedTo == null }.forEach { finish(it, "stopped") }
        Training(nextId(), kid, "Работа над ошибками", wrong.map { Task(nextId(), it.question, it.correct, it.topic) }, JSONObject(kid.settings.toString()), true)
            .also { trainings += it }.json()
    }
    route("GET", "/api/trainings/active") {
        val kid = kidOf()
        trainings.lastOrNull { it.kid == kid && !it.done && it.issuedTo == null }?.json()?.put("active", true) ?: JSONObject().put("active", false)
    }
    route("POST", "/api/trainings") {
        val kid = kidOf()
        val topic = if (body.has("topic_id")) usableTopics(kid).firstOrNull { it.id == body.getInt("topic_id") } ?: refuse(409, "Тема недоступна") else null
        trainings.filter { it.kid == kid && !it.done && it.issuedTo == null }.forEach { finish(it, "stopped") }
        newTraining(kid, topic?.let(::listOf) ?: usableTopics(kid), topic?.title ?: "Смешанная тренировка").also { trainings += it }.json()
    }
    route("GET", "/api/trainings/{id}") {
        val training = training(this@learningRoutes)
        JSONObject().put("topic", training.topicTitle).put("summary", sessionJson(training)).put("tasks", training.answeredTasks.json {
            JSONObject().put("question", it.question).put("topic_title", it.topic).put("answer", it.answer ?: JSONObject.NULL)
                .put("is_correct", if (it.right) 1 else 0).put("correct_answer", it.correct).put("timed_out", it.timedOut)
                .put("help_level", it.helpLevel).put("help_requests", it.helpRequests).put("solved_after_help", it.solvedAfterHelp)
                .put("help_events", it.helpEvents)
        })
    }
    route("POST", "/api/trainings/{id}/pause") { running(this@learningRoutes).also { it.status = "paused" }.json() }
    route("POST", "/api/trainings/{id}/resume") {
        running(this@learningRoutes).also { it.status = if (it.feedback != null) "feedback" else "active"; it.tasks[it.index].shownAt = Instant.now() }.json()
    }
    route("POST", "/api/trainings/{id}/stop") {
        training(this@learningRoutes).also { finish(it, "stopped") }.json()
    }
    route("POST", "/api/trainings/{id}/answer") {
        val training = running(this@learningRoutes)
        if (training.status !in setOf("active", "help")) refuse(409, "Сейчас нельзя отвечать")
        val task = training.tasks[training.index]
        if (body.has("task_id") && body.getInt("task_id") != task.id) refuse(409, "Набор заданий изменился")
        val late = training.settings.optString("time_mode") == "total" && training.deadline().let { it.isNotBlank() && Instant.parse(it).isBefore(Instant.now()) }
        val timedOut = body.optBoolean("timed_out") || late
        val answer = if (body.has("answer")) body.getInt("answer") else null
        val finished = record(training, task, answer, timedOut, Duration.between(task.shownAt, Instant.now()).toMillis() / 1000.0)
        val feedback = JSONObject().put("kind", if (task.right) "correct" else "wrong").put("streak", training.streak).put(
            "text", if (task.right) "Правильно! Отличная работа." else "Почти получилось. Правильный ответ — ${task.correct}. Продолжай, следующий пример обязательно получится!"
        )
        val response = JSONObject().put("finished", finished).put("task_count", training.tasks.size).put("feedback", feedback)
        if (finished) response.put("status", "finished").put("summary", training.summary())
        else {
            training.status = "feedback"
            training.feedback = feedback
            response.put("status", "feedback").put("next_task", training.taskJson(training.index + 1))
        }
        response
    }
    route("POST", "/api/trainings/{id}/continue") {
        val training = training(this@learningRoutes)
        if (training.status == "feedback") {
            training.index++
            training.tasks[training.index].shownAt = Instant.now()
            training.status = "active"
            training.feedback = null
        }
        training.json()
    }
    route("POST", "/api/trainings/{id}/help") {
        val training = running(this@learningRoutes)
        if (!training.settings.optBoolean("training_help_enabled", true)) refuse(403, "Помощь выключена родителем")
        if (training.status !in setOf("active", "help")) refuse(409, "Сейчас помощь недоступна")
        val task = training.tasks[training.index]
        val advance = body.optBoolean("advance") && task.helpLevel > 0
        task.helpLevel = if (advance) (task.helpLevel + 1).coerceAtMost(3) else task.helpLevel.coerceAtLeast(1)
        task.helpRequests++
        task.helpEvents.put(JSONObject().put("level", task.helpLevel).put("event_type", if (advance) "step" else "opened").put("created_at", now()))
        training.helpText = helpText(task.helpLevel, task)
        training.status = "help"
        training.json()
    }
    route("POST", "/api/trainings/{id}/help/close") {
        val training = running(this@learningRoutes)
        val task = training.tasks[training.index]
        if (training.status == "help") task.helpEvents.put(JSONObject().put("level", task.helpLevel).put("event_type", "closed").put("created_at", now()))
        training.status = "active"
        training.json()
    }

    route("GET", "/api/offline/packs") {
        val kid = kidOf()
        val session = signedIn()
        val mine = trainings.filter { it.issuedTo == session && it.status == "issued" && Instant.parse(it.expiresAt).isAfter(Instant.now()) }.toMutableList()
        while (usableTopics(kid).isNotEmpty() && mine.size < PACKS_PER_DEVICE) mine += newTraining(kid, usableTopics(kid), "Смешанная тренировка").also {
            it.status = "issued"
            it.issuedTo = session
            it.expiresAt = Instant.now().plusSeconds(7L * 86400).toString()
            trainings += it
        }
        JSONObject().put("packs", mine.json { pack ->
            JSONObject().put("id", pack.id).put("child_id", kid.id).put("task_count", pack.tasks.size).put("topic_title", pack.topicTitle)
                .put("tasks", pack.tasks.indices.toList().json { pack.taskJson(it).put("correct_answer", pack.tasks[it].correct) })
                .put("time_mode", pack.settings.optString("time_mode")).put("time_per_task_seconds", pack.settings.optInt("time_per_task_seconds"))
                .put("help_enabled", pack.settings.optBoolean("training_help_enabled", true))
                .put("stars_per_correct", pack.settings.optInt("stars_per_correct")).put("stars_per_wrong", pack.settings.optInt("stars_per_wrong"))
                .put("stars_per_training", pack.settings.optInt("stars_per_training")).put("expires_at", pack.expiresAt)
        })
    }
    route("POST", "/api/offline/events/batch") {
        val session = signedIn()
        JSONObject().put("results", body.getJSONArray("events").objects().json { event ->
            val eventId = event.getString("event_id")
            events[eventId] ?: run {
                val pack = trainings.firstOrNull { it.id == event.getInt("training_id") && it.expiresAt.isNotBlank() && (it.kid == session.kid || it.kid.parent == session.parent) }
                val result = JSONObject().put("event_id", eventId).put("training_id", event.getInt("training_id"))
                when {
                    pack == null -> result.put("accepted", false).put("reason", "package_not_found")
                    pack.status != "issued" -> result.put("accepted", false).put("reason", "package_already_used")
                    pack.issuedTo != session && (session.device == null || pack.issuedTo?.device != session.device) -> result.put("accepted", false).put("reason", "wrong_device")
                    else -> {
                        pack.status = "active"
                        pack.startedAt = event.optString("started_at", now())
                        val finishedAt = event.optString("finished_at", now())
                        event.optJSONArray("answers")?.objects()?.forEach { answer ->
                            pack.tasks.firstOrNull { it.id == answer.getInt("task_id") && !it.answered }?.let { task ->
                                task.helpLevel = answer.optInt("help_level")
                                task.helpRequests = task.helpLevel
                                record(pack, task, if (answer.has("answer")) answer.getInt("answer") else null, answer.optBoolean("timed_out"),
                                    answer.optDouble("elapsed_seconds", 0.0), finishedAt)
                            }
                        }
                        pack.issuedTo = null
                        finish(pack, if (event.optString("status") == "finished") "finished" else "stopped", finishedAt)
                        pack.finishedAt = finishedAt
                        result.put("accepted", true)
                    }
                }.also { if (it.optBoolean("accepted")) events[eventId] = it }
            }
        })
    }
}
