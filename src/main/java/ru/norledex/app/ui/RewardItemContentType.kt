/*
 * Maps a list index to the content type of its reward.
 */
package ru.norledex.app.ui

import ru.norledex.app.data.Reward

internal fun RewardItemContentType(contentType: (Reward) -> Any?, items: List<Reward>): Function1<Int, Any?> = { i ->
    contentType.invoke(items[i])
}
