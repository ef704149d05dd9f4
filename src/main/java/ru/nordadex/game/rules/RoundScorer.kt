/*
 * Scores one round for exactly five players and returns each player's chip result. It first
 * validates the inputs, then nets every yagi payment into one shared map. It then sums each
 * player's parts: captured points minus the 50-point norm plus the yagi net, divided by 5 into
 * chips, then additional combinations and black cash.
 */
package ru.nordadex.game.rules

object RoundScorer {
    const val activePlayers = 5
    const val pointsPerChip = 5
    const val normPoints = 50
    const val blackCashContributionChips = 4

    fun score(players: List<PlayerRoundInput>): List<PlayerRoundResult> {
        require(players.size == activePlayers) { "В коне должны участвовать ровно 5 игроков" }
        require(players.map { it.playerId }.distinct().size == activePlayers) { "Идентификаторы игроков должны быть уникальны" }
        require(players.sumOf { it.capturedCardPoints } == HatoDeck.totalPoints) { "Сумма карт в конце кона должна быть 250" }
        require(players.count { it.hasBlackCash } <= 1) { "Полную 11-ю семью может собрать только один игрок" }
        require(players.all { it.additionalCombinationChipsPerOpponent >= 0 })

        // Each yagi is paid to its owner by every opponent
        val yagis = players.associate { it.playerId to 0 }.toMutableMap()
        // A yagi paying 10 from each opponent gives its owner +40 and each of the four others −10,
        // so the map always sums to zero.
        players.forEach { owner ->
            owner.yagi.forEach { yagi ->
                players.filter { it.playerId != owner.playerId }.forEach { opponent ->
                    yagis[owner.playerId] = yagis.getValue(owner.playerId) + yagi.paymentPointsFromEachOpponent
                    yagis[opponent.playerId] = yagis.getValue(opponent.playerId) - yagi.paymentPointsFromEachOpponent
                }
            }
        }

        val blackCashHolder = players.singleOrNull { it.hasBlackCash }?.playerId

        return players.map { player ->
            val blackCash = when (blackCashHolder) {
                null -> 0
                // The holder collects 4 from each of four opponents (16), and every other player
                // pays 4, so this part is zero-sum.
                player.playerId -> blackCashContributionChips * (players.size - 1)
                else -> -blackCashContributionChips
            }
            val information = player.capturedCardPoints - normPoints
            val yagi = yagis.getValue(player.playerId)
            // The player gets their own per-opponent amount times four, minus what every other
            // player claims from each opponent; for example, own 2 and others 1+2 gives 8−3=5.
            val additionalCombinations = players.asSequence()
                .filter { it.playerId != player.playerId }
                .sumOf { -it.additionalCombinationChipsPerOpponent } +
                player.additionalCombinationChipsPerOpponent * (players.size - 1)
            // For example, 70 captured (+20) with yagi −10 gives 10/5 = 2 chips. This check runs
            // inside map, so one bad player aborts the whole result.
            require((information + yagi) % pointsPerChip == 0) { "Итоговые очки должны делиться на 5" }
            PlayerRoundResult(
                player.playerId,
                player.capturedCardPoints,
                yagi,
                additionalCombinations,
                blackCash,
                (information + yagi) / pointsPerChip + additionalCombinations + blackCash
            )
        }
    }
}
