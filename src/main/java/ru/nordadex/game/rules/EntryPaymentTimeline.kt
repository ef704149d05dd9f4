/*
 * Models five distinct payers each sending four chips to one recipient, either as final per-seat
 * deltas or as a snapshot at an elapsed time.
 */
package ru.nordadex.game.rules

/** Pure entry payment interpolation: five payers, one recipient. */
object EntryPaymentTimeline {
    const val durationMillis = 1_600
    private const val flightMillis = 900

    fun deltas(participants: Int, payers: List<Int>, recipient: Int): List<Int> {
        require(payers.size == 5 && payers.distinct().size == 5 && recipient !in payers)
        require(recipient in 0 until participants && payers.all { it in 0 until participants })
        return List(participants) { seat -> when (seat) { recipient -> 20; in payers -> -4; else -> 0 } }
    }

    fun snapshot(
        participants: Int,
        payers: List<Int>,
        recipient: Int,
        elapsedMillis: Float,
    ): EntryPaymentSnapshot {
        // Called only for its argument checks; the returned deltas are discarded.
        deltas(participants, payers, recipient)
        val changes = MutableList(participants) { 0 }
        val flights = mutableListOf<ChipFlight>()
        payers.forEachIndexed { ordinalIndex, payer ->
            repeat(4) { ordinal ->
                val start = ordinalIndex * 35 + ordinal * 140
                // A payer loses the chip when it departs; the recipient gains it 900 ms later, and
                // in between it is reported as a flight.
                if (elapsedMillis >= start) changes[payer]--
                if (elapsedMillis >= start + flightMillis) changes[recipient]++
                else if (elapsedMillis >= start) {
                    flights += ChipFlight(payer, ordinal, (elapsedMillis - start) / flightMillis)
                }
            }
        }
        return EntryPaymentSnapshot(changes, flights)
    }
}
