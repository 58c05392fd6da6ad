// A stand-in for the app's backend (local runs and tests): rewards, stars and in-app notifications.
package stubserver

import java.time.Duration
import java.time.Instant
import org.json.JSONObject

private val CONDITIONS = mapOf(
    "stars" to Triple("Накопить %d ⭐", "⭐", "звёзд"),
    "trainings" to Triple("Пройти тренировок: %d", "тренировок", "тренировок"),
    "correct_answers" to Triple("Дать верных ответов: %d", "ответов", "ответов")
)

/** Progress of a reward: stars are the balance, the other conditions count what happened since it was created. */
internal fun StubServer.progress(reward: Reward): JSONObject {
    val done = trainings.filter { it.kid == reward.kid && it.done && it.issuedTo == null && it.finishedAt >= reward.createdAt }
    val value = when (reward.type) {
        "trainings" -> done.count { it.status == "finished" }
        "correct_answers" -> done.sumOf { training -> training.answeredTasks.count { it.right && it.answeredAt >= reward.createdAt } }
        else -> balance(reward.kid)
    }.coerceAtLeast(0)
    val remaining = (reward.target - value).coerceAtLeast(0)
    return JSONObject().put("progress_value", value).put("stars", value).put("remaining", remaining)
        .put("progress_percent", (value * 100 / reward.target).coerceAtMost(100))
}

private fun StubServer.rewardJson(reward: Reward): JSONObject {
    val condition = CONDITIONS.getValue(reward.type)
    return progress(reward).put("id", reward.id).put("title", reward.title).put("display_title", reward.title).put("status", reward.status)
        .put("target_stars", reward.target).put("target_value", reward.target).put("cost_stars", reward.cost).put("child_name", reward.kid.name)
        .put("is_hidden", reward.hidden).put("condition_type", reward.type).put("condition_label", condition.first.format(reward.target))
        .put("progress_unit", condition.second).put("completed_at", reward.completedAt ?: "").put("confirmed_by", reward.confirmedBy ?: "")
}

private fun Call.reward(server: StubServer): Reward = with(server) {
    rewards.firstOrNull { it.id == id() }?.also { kid(it.kid.id) } ?: refuse(404, "Награда не найдена")
}

internal fun StubServer.motivationRoutes() {
    route("GET", "/api/rewards/history") {
        val kid = kidOf()
        val from = when (query["period"]) {
            "week" -> Instant.now().minus(Duration.ofDays(7)).toString()
            "month" -> Instant.now().minus(Duration.ofDays(30)).toString()
            else -> ""
        }
        rewards.filter { it.kid == kid && it.status in setOf("confirmed", "rejected") && it.completedAt.orEmpty() >= from }
            .sortedByDescending { it.completedAt }.json { rewardJson(it) }
    }
    route("GET", "/api/rewards") {
        val kid = kidOf()
        val child = signedIn().kid != null
        rewards.filter { it.kid == kid && it.status in setOf("active", "requested") }
            .filter { !child || !it.hidden || progress(it).getInt("remaining") <= 0 }.json { rewardJson(it) }
    }
    route("POST", "/api/rewards") {
        parent()
        val ids = body.getJSONArray("child_ids").let { array -> List(array.length()) { array.getInt(it) } }.distinct()
        if (ids.isEmpty()) refuse(422, "Выберите хотя бы одного ребёнка")
        val targets = ids.map { kid(it) }
        val title = str("title").ifBlank { refuse(422, "Укажите название награды") }
        val type = str("condition_type").ifBlank { "stars" }.also { if (it !in CONDITIONS) refuse(422, "Неизвестное условие награды") }
        val target = body.optInt("target_value")
        if (target <= 0) refuse(422, "Цель должна быть больше нуля")
        val cost = body.optInt("cost_stars").also { if (it < 0) refuse(422, "Цена не может быть отрицательной") }
        targets.map { kid -> Reward(nextId(), kid, title, type, target, cost, body.optBoolean("is_hidden")).also { rewards += it } }.json { rewardJson(it) }
    }
    route("POST", "/api/rewards/{id}/request") {
        val kid = signedIn().kid ?: refuse(403, "Попросить награду может только ребёнок")
        val reward = reward(this@motivationRoutes)
        if (reward.status != "active" || progress(reward).getInt("remaining") > 0) refuse(409, "Условие награды ещё не выполнено")
        reward.status = "requested"
        notify("parent:${kid.parent.id}", "Запрос награды", "${kid.name} просит награду «${reward.title}»")
        null
    }
    route("POST", "/api/rewards/{id}/confirm") {
        val parent = parent()
        val reward = reward(this@motivationRoutes)
        if (reward.status != "requested") refuse(409, "Награду ещё не запросили")
        if (balance(reward.kid) < reward.cost) refuse(409, "Не хватает звёзд: нужно ${reward.cost}")
        if (reward.cost > 0) transactions += Tx(nextId(), reward.kid, -reward.cost, "Награда «${reward.title}»")
        reward.status = "confirmed"
        reward.completedAt = now()
        reward.confirmedBy = parent.name
        notify("child:${reward.kid.id}", "Награда подтверждена", "«${reward.title}» — твоя!")
        null
    }
    route("POST", "/api/rewards/{id}/reject") {
        parent()
        val reward = reward(this@motivationRoutes)
        if (reward.status != "requested") refuse(409, "Награду ещё не запросили")
        reward.status = "rejected"
        reward.completedAt = now()
        reward.note = str("note")
        notify("child:${reward.kid.id}", "Награда отклонена", reward.note.ifBlank { "«${reward.title}» пока не подтверждена" })
        null
    }

    route("GET", "/api/stars") {
        val kid = kidOf()
        JSONObject().put("balance", balance(kid)).put("transactions", transactions.filter { it.kid == kid }.reversed().json {
            JSONObject().put("id", it.id).put("amount", it.amount).put("reason", it.reason).put("created_at", it.createdAt)
        })
    }
    route("POST", "/api/stars/adjust") {
        parent()
        val kid = kidOf()
        val amount = body.optInt("amount").also { if (it == 0) refuse(422, "Укажите число звёзд") }
        transactions += Tx(nextId(), kid, amount, str("reason").ifBlank { "Изменено родителем" })
        notify("child:${kid.id}", if (amount > 0) "Новые звёзды" else "Звёзды списаны", "${if (amount > 0) "+" else ""}$amount ⭐")
        null
    }
    route("POST", "/api/children/{id}/stars/reset") {
        parent()
        val kid = kid(id())
        balance(kid).takeIf { it != 0 }?.let { transactions += Tx(nextId(), kid, -it, "Звёзды обнулены") }
        null
    }

    route("GET", "/api/notifications") {
        val key = signedIn().noteKey()
        notes.filter { it.to == key }.reversed().json {
            JSONObject().put("id", it.id).put("title", it.title).put("body", it.body).put("is_read", it.read).put("created_at", it.createdAt)
        }
    }
    route("POST", "/api/notifications/{id}/read") {
        val key = signedIn().noteKey()
        (notes.firstOrNull { it.id == id() && it.to == key } ?: refuse(404, "Уведомление не найдено")).read = true
        null
    }
}
