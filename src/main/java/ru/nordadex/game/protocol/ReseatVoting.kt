/*
 * Runs reseat ballots: open() starts a 30-second answer window, and vote() records one answer and
 * passes it through close(), which can settle the ballot before time runs out.
 */
package ru.nordadex.game.protocol

object ReseatVoting {
    const val ANSWER_MILLIS = 30_000L
    const val INTERVAL_MILLIS = 30 * 60_000L
    fun open(id: String, voters: List<String>, now: Long): ReseatBallot =
        ReseatBallot(id, now, Math.addExact(now, ANSWER_MILLIS), voters).also { require(it.valid()) }
    fun vote(ballot: ReseatBallot, actor: String, agree: Boolean, now: Long): ReseatBallot? {
        require(ballot.valid())
        // Null refuses the vote: ballot settled, outside the window, unknown voter or repeat
        // voter.
        if (ballot.status != ReseatStatus.OPEN || now >= ballot.closesAt ||
            now < ballot.openedAt || actor !in ballot.voterIds || actor in ballot.votes
        ) return null
        return close(ballot.copy(votes = ballot.votes + (actor to agree)), now)
    }
    fun close(ballot: ReseatBallot, now: Long): ReseatBallot {
        require(ballot.valid())
        if (ballot.status != ReseatStatus.OPEN) return ballot
        // With 4 voters needing 2, three no votes leave 0 + 1 < 2, so it rejects without waiting.
        val closed = now >= ballot.closesAt ||
            ballot.yesCount >= ballot.requiredYes ||
            ballot.yesCount + ballot.remainingVotes < ballot.requiredYes
        if (!closed) return ballot
        return ballot.copy(status = if (ballot.yesCount >= ballot.requiredYes)
            ReseatStatus.ACCEPTED else ReseatStatus.REJECTED)
    }
}
