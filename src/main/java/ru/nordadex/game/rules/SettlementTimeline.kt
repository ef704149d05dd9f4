/*
 * Works out where every chip stands at one moment of a settlement animation. When collecting,
 * losers' chips fly into the pot; when paying out, the pot's chips fly to winners. Each call is
 * stateless: the caller passes the elapsed time and gets back the pot, the per-player visible
 * deltas and the chips still in flight.
 */
package ru.nordadex.game.rules

object SettlementTimeline {
    const val durationMillis: Int = 2_700
    private const val flightMillis: Int = 950

    fun snapshot(
        deltas: List<Int>,
        collecting: Boolean,
        elapsedMillis: Float,
    ): SettlementSnapshot {
        // Deltas must net to zero so the chips collected into the pot equal the chips later paid
        // out of it.
        require(deltas.sum() == 0) { "Расчёт бубышек должен быть нулевым" }
        val transfers = deltas.flatMapIndexed { player, delta ->
            val count = if (collecting) (-delta).coerceAtLeast(0) else delta.coerceAtLeast(0)
            List(count) { player to it }
        }
        // Paying out starts with the whole pot, the sum of all winnings, and drains it as chips
        // launch.
        var pot = if (collecting) 0 else deltas.filter { it > 0 }.sum()
        val visibleDeltas = deltas.toMutableList().apply {
            // Collecting starts everyone at zero and counts down; paying out hides winnings but
            // keeps losses shown, and winners count up as chips land.
            if (collecting) indices.forEach { this[it] = 0 } else indices.forEach { this[it] = this[it].coerceAtMost(0) }
        }
        val flights = mutableListOf<ChipFlight>()
        transfers.forEachIndexed { slot, (player, ordinal) ->
            // Launches are spread evenly so the last chip lands exactly at durationMillis.
            val start = if (transfers.size <= 1) {
                0f
            } else {
                // Example: three chips start at 0, 875 and 1750 ms, so the last one lands at 2700.
                slot.toFloat() / (transfers.size - 1) * (durationMillis - flightMillis)
            }
            val started = elapsedMillis >= start
            val arrived = elapsedMillis >= start + flightMillis
            if (collecting) {
                if (started) visibleDeltas[player] -= 1
                if (arrived) pot += 1
            } else {
                if (started) pot -= 1
                if (arrived) visibleDeltas[player] += 1
            }
            // A chip is in flight only from its start until 950 ms later; its progress is the
            // fraction of that window that has passed.
            if (started && !arrived) {
                flights += ChipFlight(
                    player,
                    ordinal,
                    ((elapsedMillis - start) / flightMillis).coerceIn(0f, 1f),
                )
            }
        }
        return SettlementSnapshot(pot, visibleDeltas, flights)
    }
}
