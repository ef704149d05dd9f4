package ru.nordadex.game.rules

/** A chip currently traveling from a payer to the round recipient. */
data class ChipFlight(val playerIndex: Int, val ordinal: Int, val progress: Float)
