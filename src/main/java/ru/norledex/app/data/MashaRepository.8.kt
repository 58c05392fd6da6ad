package ru.norledex.app.data

import org.json.JSONObject

class MashaRepository(
    private val api: ApiClient
) {

    /**
     * The reject reason is always the same fixed note.
     */
    suspend fun rejectReward(rewardId: Int) {
        api.objectRequest(
            "/api/rewards/$rewardId/reject",
            method = "POST",
            payload = JSONObject()
                .put("note", "Родитель пока не подтвердил награду.")
        )
    }

    suspend fun notifications(): List<AppNotification> {
        val array = cachedArray("notifications") { api.arrayRequest("/api/notifications") }
        return (0 until array.length()).map { toAppNotification(array.getJSONObject(it)) }
    }

    suspend fun markNotificationRead(notificationId: Int) {
        api.objectRequest("/api/notifications/$notificationId/read", method = "POST", payload = JSONObject())
    }

    /**
     * With no childId the query string is empty, so the request is not filtered by child.
     */
    suspend fun homework(childId: Int? = null): List<HomeworkSubmission> {
        val suffix = childId?.let { "?child_id=$it" }.orEmpty()
        val array = api.arrayRequest("/api/homework$suffix")
        return (0 until array.length()).map { toHomework(array.getJSONObject(it)) }
    }

    suspend fun homeworkDetails(homeworkId: Int): HomeworkSubmission =
        toHomework(api.objectRequest("/api/homework/$homeworkId"))

    /**
     * A blank comment or a null childId leaves that key out of the request body.
     */
    suspend fun createHomework(subject: String, comment: String, childId: Int? = null): HomeworkSubmission {
        return toHomework(
            api.objectRequest(
                "/api/homework",
                method = "POST",
                payload = JSONObject()
                    .put("subject", subject)
                    .put("comment", comment.takeIf { !it.isNullOrBlank() })
                    .put("child_id", childId)
            )
        )
    }

    /**
     * Pages are sent as raw JPEG bytes with a 0-based sort_order, but the file name is 1-based:
     * position 0 gives page-1.jpg.
     */
    suspend fun uploadHomeworkPage(homeworkId: Int, position: Int, bytes: ByteArray): HomeworkPage {
        return toHomeworkPage(
            api.rawObjectRequest(
                path = "/api/homework/$homeworkId/pages?sort_order=$position",
                bytes = bytes,
                contentType = "image/jpeg",
                extraHeaders = mapOf("X-File-Name" to "page-${position + 1}.jpg")
            )
        )
    }

    suspend fun submitHomework(homeworkId: Int): HomeworkSubmission =
        toHomework(api.objectRequest("/api/homework/$homeworkId/submit", method = "POST", payload = JSONObject()))

    /**
     * org.json drops a key whose value is null, so blank text fields and null verdict or grade are
     * left out of the payload rather than sent as empty values.
     */
    suspend fun homeworkParentAction(
        homeworkId: Int,
        action: String,
        comment: String = "",
        verdict: String? = null,
        grade: String? = null,
        errors: String = "",
        recommendations: String = ""
    ): HomeworkSubmission = toHomework(
        api.objectRequest(
            "/api/homework/$homeworkId/parent-action",
            method = "POST",
            payload = JSONObject()
                .put("action", action)
                .put("comment", comment.takeIf { !it.isNullOrBlank() })
                .put("verdict", verdict)
                .put("grade", grade)
                .put("errors", errors.takeIf { !it.isNullOrBlank() })
                .put("recommendations", recommendations.takeIf { !it.isNullOrBlank() })
        )
    )

    /**
     * A blank answer and a null isCorrect are both left out of the payload, since a null value
     * removes the key.
     */
    suspend fun reviewHomeworkTask(
        homeworkId: Int,
        taskNumber: Int,
        childAnswer: String?,
        isCorrect: Boolean? = null
    ): HomeworkSubmission {
        return toHomework(
            api.objectRequest(
                "/api/homework/$homeworkId/tasks/$taskNumber/review",
                method = "POST",
                payload = JSONObject()
                    .put("child_answer", childAnswer.takeIf { !it.isNullOrBlank() })
                    .put("is_correct", isCorrect)
            )
        )
    }

    suspend fun homeworkPageBytes(page: HomeworkPage): ByteArray =
        api.bytesRequest(page.contentUrl)

    suspend fun pushPreferences(): PushPreferences = toPushPreferences(
        api.objectRequest("/api/push/installation")
    )

}
