/*
 * Groups a pot, a list of balance changes and chip flights.
 */
package ru.nordadex.game.rules

data class SettlementSnapshot(
    val pot: Int,
    val balanceChanges: List<Int>,
    val flights: List<ChipFlight>
)
