/*
 * Pairs a seat status with its departure reason, which is null for activeHuman.
 */
package ru.nordadex.game.rules

data class SeatState(
    val status: SeatStatus,
    val departureReason: DepartureReason? = null
)
