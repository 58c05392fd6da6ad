package ru.norledex.app.ui

import ru.norledex.app.data.Reward

/**
 * Index-based content type lookup for rewards; i must index items.
 */
internal fun MotivationItemContentType7(contentType: (Reward) -> Any?, items: List<Reward>): Function1<Int, Any?> = { i ->
    contentType.invoke(items[i])
}
