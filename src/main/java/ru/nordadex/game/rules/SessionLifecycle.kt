/*
 * Ends a session below five participants and manages free 20-chip top-ups for negative balances. A
 * human may top up once per debt episode. Bots get as many top-ups as needed to reach zero or
 * above.
 */
package ru.nordadex.game.rules

object SessionLifecycle {
    const val minimumParticipants = 5
    const val freeTopUpChips = 20

    fun statusAfterParticipantCountChanged(participantCount: Int): SessionStatus =
        if (participantCount < minimumParticipants) {
            SessionStatus.ENDED_NOT_ENOUGH_PLAYERS
        } else {
            SessionStatus.ACTIVE
        }

    fun canTopUp(
        currentBalance: Int,
        usedInDebtEpisode: Boolean = false
    ): Boolean = currentBalance < 0 && !usedInDebtEpisode

    fun freeTopUp(
        currentBalance: Int,
        usedInDebtEpisode: Boolean = false
    ): Int {
        require(canTopUp(currentBalance, usedInDebtEpisode)) {
            "Пополнение доступно один раз при новом уходе в минус"
        }
        return currentBalance + freeTopUpChips
    }

    /**
     * The flag stays set only while the balance is negative both before and after, so a later new
     * dip below zero allows another top-up.
     */
    fun topUpUsedAfterBalanceChange(
        before: Int,
        after: Int,
        wasUsed: Boolean
    ): Boolean =
        after < 0 && before < 0 && wasUsed

    fun botTopUp(currentBalance: Int): BotTopUp {
        if (currentBalance >= 0) return BotTopUp(currentBalance, 0, 0)
        // Number of top-ups needed to cover the debt, rounded up
        val debtWithEntrance = -currentBalance.toLong() + freeTopUpChips - 1
        val topUpPayments = debtWithEntrance / freeTopUpChips
        val topUpAmount = topUpPayments * freeTopUpChips
        require(topUpAmount <= Int.MAX_VALUE) { "Сумма пополнения превышает допустимый баланс" }
        return BotTopUp(
            currentBalance + topUpAmount.toInt(),
            topUpAmount.toInt(),
            topUpPayments.toInt()
        )
    }
}
