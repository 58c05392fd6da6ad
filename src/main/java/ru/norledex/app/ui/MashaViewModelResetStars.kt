/*
 * Clears a child's star balance, then reloads children, that child's rewards, history and balance
 * into state before posting a confirmation.
 */
package ru.norledex.app.ui

import ru.norledex.app.data.Child

@Throws(Throwable::class)
suspend fun MashaViewModel.resetStars(child: Child?) {
    val target = child ?: throw IllegalArgumentException("Сначала выберите ребёнка")
    repository.resetStars(target.id)
    // A signed-in user must be in state; requireNotNull throws IllegalArgumentException otherwise.
    val children = repository.children(requireNotNull(_state.value.user))
    // Null if the reset child is missing from the reloaded list.
    val selected = children.firstOrNull { it.id == target.id }
    val balance = repository.stars(target.id)
    _state.value = _state.value.copy(
        children = children,
        selectedChild = selected,
        rewards = repository.rewards(target.id),
        rewardHistory = repository.rewardHistory(target.id, _state.value.rewardHistoryPeriod),
        starTransactions = balance.transactions,
        stars = balance.balance
    )
    _state.value = _state.value.copy(
        message = "Баланс ${target.displayName} обнулён"
    )
}
