/*
 * Immutable record of one reseat vote: one to eight distinct voters, each voting at most once,
 * with valid() checking that the status matches the yes count.
 */
package ru.nordadex.game.protocol

data class ReseatBallot(
    val ballotId: String,
    val openedAt: Long,
    val closesAt: Long,
    val voterIds: List<String>,
    val votes: Map<String, Boolean> = emptyMap(),
    val status: ReseatStatus = ReseatStatus.OPEN,
) {
    /**
     * Majority rounded up, so ties pass: 3 voters need 2 yes, and 4 voters also need 2.
     */
    val requiredYes get() = (voterIds.size + 1) / 2
    val yesCount get() = votes.count { it.value }
    val remainingVotes get() = voterIds.size - votes.size
    fun valid(): Boolean {
        if (ballotId.isBlank() || openedAt < 0 || closesAt <= openedAt ||
            voterIds.size !in 1..8 || voterIds.any(String::isBlank) ||
            voterIds.distinct().size != voterIds.size ||
            !votes.keys.all(voterIds::contains)
        ) return false
        return when (status) {
            ReseatStatus.ACCEPTED, ReseatStatus.APPLIED -> yesCount >= requiredYes
            ReseatStatus.REJECTED -> yesCount < requiredYes
            ReseatStatus.OPEN -> true
        }
    }
}
