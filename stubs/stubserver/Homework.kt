// A stand-in for the app's backend (local runs and tests): homework and app releases.
// Its homework "AI check" is a plain stand-in: it reads no handwriting. It looks at the uploaded pages only: a page that is
// no JPEG photo gives an ai_error the parent can act on, otherwise an ai_result with one task per page awaiting review.
package stubserver

import org.json.JSONArray
import org.json.JSONObject

private const val MAX_PAGES = 10
private const val MAX_PAGE_BYTES = 5_000_000

private fun pageUrl(homework: Homework, page: Page) = "/api/homework/${homework.id}/pages/${page.id}/content"

private fun pageJson(homework: Homework, page: Page): JSONObject = JSONObject().put("id", page.id).put("original_name", page.name)
    .put("mime_type", page.mime).put("byte_size", page.data.size).put("sort_order", page.sort).put("content_url", pageUrl(homework, page))

private fun homeworkJson(homework: Homework): JSONObject = JSONObject().put("id", homework.id).put("child_id", homework.kid.id)
    .put("child_name", homework.kid.name).put("subject", homework.subject).put("child_comment", homework.childComment)
    .put("parent_comment", homework.parentComment).put("status", homework.status).put("page_count", homework.pages.size)
    .put("created_at", homework.createdAt).put("submitted_at", homework.submittedAt).put("pages", homework.pages.sortedBy { it.sort }.json { pageJson(homework, it) })
    .put("ai_result", homework.ai).put("ai_error", homework.aiError).put("ai_error_message", homework.aiErrorMessage).put("ai_stage", homework.aiStage)
    .put("processing_started_at", homework.processingStartedAt).put("review_source", homework.reviewSource).put("manual_review", homework.manualReview)

private fun analyze(homework: Homework) {
    homework.processingStartedAt = now()
    homework.aiStage = "image_check"
    val pages = homework.pages.sortedBy { it.sort }
    val bad = pages.indexOfFirst { it.data.size < 3 || it.data[0] != 0xFF.toByte() || it.data[1] != 0xD8.toByte() || it.data[2] != 0xFF.toByte() }
    if (bad >= 0) {
        homework.ai = null
        homework.aiError = "unreadable_page"
        homework.aiErrorMessage = "Страница ${bad + 1} не читается как фотография. Переснимите её и отправьте снова или внесите решение учителя вручную."
        return
    }
    homework.aiError = null
    homework.aiErrorMessage = null
    homework.aiStage = "done"
    homework.reviewSource = "ai"
    homework.ai = JSONObject().put("subject", homework.subject.takeIf { it != "auto" } ?: "other")
        .put("summary", "Автоматическое распознавание недоступно: страниц — ${pages.size}. Отметьте задания по фотографиям.")
        .put("image_quality", JSONObject().put("status", "ok").put("message", "Получено страниц: ${pages.size}"))
        .put("tasks", pages.indices.toList().json { index ->
            JSONObject().put("number", index + 1).put("question", "Задания на странице ${index + 1}").put("is_correct", JSONObject.NULL)
                .put("review_status", "review").put("explanation", "Проверьте решение по фотографии страницы.").put("confidence", 0.0)
                .put("verified_by", "ai").put("page", index + 1).put("column", 1).put("row_in_column", 1).put("source_section", "full")
        })
        .put("confidence", 0.0).put("needs_parent_attention", true).put("notice", "Нужна проверка родителя")
}

private fun Call.homework(server: StubServer): Homework = with(server) {
    homework.firstOrNull { it.id == id() }?.also { kid(it.kid.id) } ?: refuse(404, "Домашняя работа не найдена")
}

private fun StubServer.seedReleases() {
    fun add(version: String, date: String, notes: String, new: List<String>, improved: List<String>, fixed: List<String>) {
        val changes = JSONObject().put("new", JSONArray(new)).put("improved", JSONArray(improved)).put("fixed", JSONArray(fixed)).put("security", JSONArray())
        releases += Release(version, "Версия $version", notes, date, new + improved, changes, "stand-in update package $version\n".toByteArray())
    }
    add("0.6.14", "2025-01-20T09:00:00Z", "Тренировки без интернета.", listOf("Загруженные тренировки работают без сети"), listOf(), listOf())
    add("0.6.15", "2025-02-10T09:00:00Z", "Домашние работы и помощь в тренировке.", listOf("Отправка домашней работы фотографиями"),
        listOf("Подсказки в три шага"), listOf("Синхронизация после потери связи"))
    add("0.6.16", "2025-03-01T09:00:00Z", "Календарь занятий и награды с условиями.", listOf("Календарь занятий", "Награды за тренировки и верные ответы"),
        listOf("Статистика помощи"), listOf())
    add("0.6.17", "2025-04-01T09:00:00Z", "Исправления и ускорение.", listOf(), listOf("Тренировки загружаются быстрее"),
        listOf("Отправка фотографий домашней работы"))
}

private fun StubServer.releaseJson(release: Release): JSONObject = JSONObject().put("version", release.version)
    .put("filename", "norledex-${release.version}.apk").put("size_bytes", release.file.size).put("sha256", sha256(release.file))
    .put("url", "$baseUrl/downloads/norledex-${release.version}.apk").put("required", false).put("notes", release.notes)
    .put("title", release.title).put("released_at", release.releasedAt).put("highlights", JSONArray(release.highlights))
    .put("changes", release.changes).put("published", true)

internal fun StubServer.homeworkRoutes() {
    route("GET", "/api/homework") {
        val session = signedIn()
        val kid = if (query.containsKey("child_id")) kidOf() else session.kid
        homework.filter { if (kid != null) it.kid == kid else it.kid.parent == session.parent }
            .filter { session.kid != null || it.status != "draft" }.reversed().json { homeworkJson(it) }
    }
    route("POST", "/api/homework") {
        val session = signedIn()
        val kid = session.kid ?: if (body.has("child_id")) kidOf() else refuse(422, "Выберите ребёнка")
        Homework(nextId(), kid, str("subject").ifBlank { "auto" }, str("comment").ifBlank { null }).also { homework += it }.let(::homeworkJson)
    }
    route("GET", "/api/homework/{id}") { homeworkJson(homework(this@homeworkRoutes)) }
    route("POST", "/api/homework/{id}/pages") {
        val homework = homework(this@homeworkRoutes)
        if (homework.status != "draft") refuse(409, "Работа уже отправлена")
        if (homework.pages.size >= MAX_PAGES) refuse(422, "Не больше $MAX_PAGES страниц")
        if (raw.isEmpty() || raw.size > MAX_PAGE_BYTES) refuse(422, "Страница пустая или больше 5 МБ")
        val sort = query["sort_order"]?.toIntOrNull() ?: homework.pages.size
        val page = Page(nextId(), header("X-File-Name") ?: "page-${sort + 1}.jpg", header("Content-Type") ?: "image/jpeg", raw, sort)
        homework.pages += page
        pageJson(homework, page)
    }
    route("GET", "/api/homework/{id}/pages/{id}/content") {
        val page = homework(this@homeworkRoutes).pages.firstOrNull { it.id == id(1) } ?: refuse(404, "Страница не найдена")
        Bytes(page.mime, page.data)
    }
    route("POST", "/api/homework/{id}/submit") {
        val homework = homework(this@homeworkRoutes)
        if (homework.status != "draft") refuse(409, "Работа уже отправлена")
        if (homework.pages.isEmpty()) refuse(422, "Добавьте хотя бы одну страницу")
        homework.status = "submitted"
        homework.submittedAt = now()
        analyze(homework)
        notify("parent:${homework.kid.parent.id}", "Домашняя работа", "${homework.kid.name} отправил(а) работу: страниц — ${homework.pages.size}")
        homeworkJson(homework)
    }
    route("POST", "/api/homework/{id}/parent-action") {
        parent()
        val homework = homework(this@homeworkRoutes)
        if (homework.status == "draft") refuse(409, "Работа ещё не отправлена")
        when (str("action")) {
            "analyze" -> analyze(homework)
            "manual_review" -> {
                val verdict = str("verdict").ifBlank { refuse(422, "Выберите решение") }
                homework.manualReview = JSONObject().put("verdict", verdict).put("grade", str("grade").ifBlank { "without_grade" })
                    .put("comment", str("comment")).put("errors", str("errors")).put("recommendations", str("recommendations")).put("reviewed_at", now())
                homework.parentComment = str("comment").ifBlank { null }
                homework.reviewSource = "manual"
                homework.status = "reviewed"
                notify("child:${homework.kid.id}", "Работа проверена", "Домашняя работа «${homework.subject}» проверена")
            }
            else -> refuse(422, "Неизвестное действие")
        }
        homeworkJson(homework)
    }
    route("POST", "/api/homework/{id}/tasks/{id}/review") {
        parent()
        val homework = homework(this@homeworkRoutes)
        val tasks = homework.ai?.optJSONArray("tasks")?.objects().orEmpty()
        val task = tasks.firstOrNull { it.optInt("number") == id(1) } ?: refuse(404, "Задание не найдено")
        if (body.has("child_answer")) task.put("child_answer", str("child_answer"))
        if (body.has("is_correct")) task.put("is_correct", body.getBoolean("is_correct"))
            .put("review_status", if (body.getBoolean("is_correct")) "correct" else "incorrect")
        task.put("verified_by", "parent")
        if (tasks.none { it.optString("review_status") == "review" }) {
            homework.status = "checked"
            homework.ai?.put("needs_parent_attention", false)
            notify("child:${homework.kid.id}", "Работа проверена", "Домашняя работа «${homework.subject}» проверена")
        }
        homeworkJson(homework)
    }

    seedReleases()
    route("GET", "/api/releases/latest") { releaseJson(releases.last()) }
    route("GET", "/api/releases") {
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val limit = query["limit"]?.toIntOrNull() ?: 10
        val newest = releases.reversed()
        JSONObject().put("items", newest.drop(offset).take(limit).json { releaseJson(it) }).put("has_more", offset + limit < newest.size)
    }
    route("GET", "/api/releases/{v}") { releaseJson(releases.firstOrNull { it.version == group() } ?: refuse(404, "Версия не найдена")) }
    route("GET", "/downloads/norledex-{v}.apk") {
        Bytes("application/vnd.android.package-archive", (releases.firstOrNull { it.version == group() } ?: refuse(404, "Файл не найден")).file)
    }
}
