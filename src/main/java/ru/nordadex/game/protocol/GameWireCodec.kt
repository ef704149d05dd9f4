package ru.nordadex.game.protocol

import ru.nordadex.game.protocol.WireFormat.bool
import ru.nordadex.game.protocol.WireFormat.count
import ru.nordadex.game.protocol.WireFormat.enum
import ru.nordadex.game.protocol.WireFormat.optional
import ru.nordadex.game.protocol.WireFormat.optionalLong
import ru.nordadex.game.protocol.WireFormat.string
import ru.nordadex.game.protocol.WireFormat.strings

/**
 * The messages of /game: a game command, its receipt and the player's own snapshot. Commands carry
 * their protocolVersion as sent, so GameCommandProcessor can answer UNSUPPORTED_VERSION.
 */
object GameWireCodec {
    const val MEDIA_TYPE = "application/vnd.hato.v1+octet-stream"
    const val MAX_BYTES = 4096
    const val MAX_SNAPSHOT_BYTES = 65536

    // ASCII "HGAM"
    private const val MAGIC = 0x4847414D
    private const val VERSION = 1
    private const val COMMAND = 1
    private const val RECEIPT = 2
    private const val SNAPSHOT = 3

    fun encodeCommand(value: GameCommand): ByteArray {
        validate(value)
        return WireFormat.write(MAGIC, VERSION, COMMAND, MAX_BYTES) { output ->
            output.string(value.sessionId, 128)
            output.string(value.actionId, 128)
            output.optional(value.turnId, 128)
            when (val body = value.body) {
                CommandBody.RequestTopUp -> output.writeByte(1)
                is CommandBody.Participate -> {
                    output.writeByte(2)
                    output.bool(body.play)
                }
                is CommandBody.PlayCard -> {
                    output.writeByte(3)
                    output.string(body.cardId, 128)
                }
                is CommandBody.ChooseCapture -> {
                    output.writeByte(4)
                    output.string(body.tableCardId, 128)
                }
                CommandBody.ProposeReseat -> output.writeByte(5)
                is CommandBody.VoteReseat -> {
                    output.writeByte(6)
                    output.string(body.ballotId, 128)
                    output.bool(body.agree)
                }
                CommandBody.LeaveSession -> output.writeByte(7)
                CommandBody.ReturnToGame -> output.writeByte(8)
            }
            output.writeInt(value.protocolVersion)
        }
    }

    fun decodeCommand(bytes: ByteArray): GameCommand =
        WireFormat.read(bytes, MAGIC, VERSION, COMMAND, MAX_BYTES) { input ->
            val sessionId = input.string(128)
            val actionId = input.string(128)
            val turnId = input.optional(128)
            val body = when (input.readUnsignedByte()) {
                1 -> CommandBody.RequestTopUp
                2 -> CommandBody.Participate(input.bool())
                3 -> CommandBody.PlayCard(input.string(128))
                4 -> CommandBody.ChooseCapture(input.string(128))
                5 -> CommandBody.ProposeReseat
                6 -> CommandBody.VoteReseat(input.string(128), input.bool())
                7 -> CommandBody.LeaveSession
                8 -> CommandBody.ReturnToGame
                else -> throw IllegalArgumentException("Unknown game command")
            }
            GameCommand(sessionId, actionId, turnId, body, input.readInt())
        }.also(::validate)

    fun encodeReceipt(value: CommandReceipt): ByteArray {
        validate(value)
        return WireFormat.write(MAGIC, VERSION, RECEIPT, MAX_BYTES) { output ->
            output.string(value.sessionId, 128)
            output.string(value.actionId, 128)
            output.writeLong(value.revision)
            output.optional(value.error?.name, 32)
        }
    }

    fun decodeReceipt(bytes: ByteArray): CommandReceipt =
        WireFormat.read(bytes, MAGIC, VERSION, RECEIPT, MAX_BYTES) { input ->
            CommandReceipt(
                sessionId = input.string(128),
                actionId = input.string(128),
                revision = input.readLong(),
                error = input.optional(32)?.let { enumValueOf<CommandError>(it) },
            )
        }.also(::validate)

    fun encodeSnapshot(value: PlayerSnapshot): ByteArray {
        validate(value)
        return WireFormat.write(MAGIC, VERSION, SNAPSHOT, MAX_SNAPSHOT_BYTES) { output ->
            output.string(value.sessionId, 128)
            output.writeLong(value.revision)
            output.writeLong(value.serverNowMillis)
            output.string(value.selfPlayerId, 128)
            output.writeInt(value.round)
            output.string(value.phase.name, 32)
            output.writeInt(value.players.size)
            for (player in value.players) {
                output.string(player.player.playerId, 128)
                output.string(player.player.name, 256)
                output.string(player.player.kind.name, 32)
                output.writeInt(player.seat)
                output.writeInt(player.balance)
                output.writeInt(player.handCount)
                output.strings(player.capturedCardIds, 128)
                output.bool(player.playingRound)
                output.bool(player.participationDecided)
                output.writeInt(player.settlementDelta)
                output.optional(player.shownForcedCardId, 128)
            }
            output.string(value.activePlayerId, 128)
            output.string(value.startingPlayerId, 128)
            output.strings(value.ownHandCardIds, 128)
            output.bool(value.ownTopUpUsedDuringDebt)
            output.writeInt(value.table.size)
            for (place in value.table) {
                output.writeInt(place.place)
                output.optional(place.cardId, 128)
            }
            output.writeInt(value.deckCount)
            output.writeInt(value.orderCards.size)
            for (order in value.orderCards) {
                output.string(order.playerId, 128)
                output.optional(order.cardId, 128)
            }
            output.optional(value.publicPlayedCardId, 128)
            output.optional(value.ownPendingCardId, 128)
            output.strings(value.ownCaptureChoiceIds, 128)
            output.bool(value.decision != null)
            value.decision?.let {
                output.string(it.turnId, 128)
                output.string(it.playerId, 128)
                output.string(it.kind.name, 32)
                output.writeLong(it.startedAtServerMillis)
            }
            output.writeInt(value.protocolVersion)
            // Sets are written sorted, so equal snapshots encode to equal bytes.
            output.strings(value.leavingPlayerIds.sorted(), 128)
            output.strings(value.disconnectedPlayerIds.sorted(), 128)
            output.strings(value.returningPlayerIds.sorted(), 128)
            output.bool(value.reseatBallot != null)
            value.reseatBallot?.let { ballot ->
                output.string(ballot.ballotId, 128)
                output.writeLong(ballot.openedAt)
                output.writeLong(ballot.closesAt)
                output.strings(ballot.voterIds, 128)
                output.writeInt(ballot.votes.size)
                for ((playerId, vote) in ballot.votes.toSortedMap()) {
                    output.string(playerId, 128)
                    output.bool(vote)
                }
                output.string(ballot.status.name, 32)
            }
            output.optionalLong(value.nextReseatAt)
            output.optionalLong(value.reseatRequestedAt)
        }
    }

    fun decodeSnapshot(bytes: ByteArray): PlayerSnapshot =
        WireFormat.read(bytes, MAGIC, VERSION, SNAPSHOT, MAX_SNAPSHOT_BYTES) { input ->
            PlayerSnapshot(
                sessionId = input.string(128),
                revision = input.readLong(),
                serverNowMillis = input.readLong(),
                selfPlayerId = input.string(128),
                round = input.readInt(),
                phase = input.enum(),
                players = List(input.count(8)) {
                    PublicPlayerState(
                        player = GamePlayer(input.string(128), input.string(256), input.enum()),
                        seat = input.readInt(),
                        balance = input.readInt(),
                        handCount = input.readInt(),
                        capturedCardIds = input.strings(48, 128),
                        playingRound = input.bool(),
                        participationDecided = input.bool(),
                        settlementDelta = input.readInt(),
                        shownForcedCardId = input.optional(128),
                    )
                },
                activePlayerId = input.string(128),
                startingPlayerId = input.string(128),
                ownHandCardIds = input.strings(48, 128),
                ownTopUpUsedDuringDebt = input.bool(),
                table = List(input.count(48)) { PublicTableCard(input.readInt(), input.optional(128)) },
                deckCount = input.readInt(),
                orderCards = List(input.count(8)) { PublicOrderCard(input.string(128), input.optional(128)) },
                publicPlayedCardId = input.optional(128),
                ownPendingCardId = input.optional(128),
                ownCaptureChoiceIds = input.strings(48, 128),
                decision = if (!input.bool()) null else DecisionWindow(
                    input.string(128), input.string(128), input.enum(), input.readLong(),
                ),
                protocolVersion = input.readInt(),
                leavingPlayerIds = input.strings(8, 128).toSet(),
                disconnectedPlayerIds = input.strings(8, 128).toSet(),
                returningPlayerIds = input.strings(8, 128).toSet(),
                reseatBallot = if (!input.bool()) null else ReseatBallot(
                    ballotId = input.string(128),
                    openedAt = input.readLong(),
                    closesAt = input.readLong(),
                    voterIds = input.strings(8, 128),
                    votes = buildMap { repeat(input.count(8)) { put(input.string(128), input.bool()) } },
                    status = input.enum(),
                ),
                nextReseatAt = input.optionalLong(),
                reseatRequestedAt = input.optionalLong(),
            )
        }.also(::validate)

    private fun validate(value: GameCommand) {
        WireFormat.requireId(value.sessionId)
        WireFormat.requireId(value.actionId)
        value.turnId?.let(WireFormat::requireId)
    }

    private fun validate(value: CommandReceipt) {
        WireFormat.requireId(value.sessionId)
        WireFormat.requireId(value.actionId)
        require(value.revision >= 0)
    }

    private fun validate(value: PlayerSnapshot) {
        WireFormat.requireId(value.sessionId)
        require(value.revision >= 0 && value.serverNowMillis >= 0 && value.round >= 1)
        require(value.protocolVersion == GAME_PROTOCOL_VERSION)
        require(value.players.size in 5..8 && value.deckCount in 0..48)
        val ids = value.players.map { it.player.playerId }
        ids.forEach(WireFormat::requireId)
        require(ids.distinct().size == ids.size)
        require(value.selfPlayerId in ids && value.activePlayerId in ids && value.startingPlayerId in ids)
        // Seats are the list order, so players are stored from seat 0 up.
        value.players.forEachIndexed { seat, player ->
            WireFormat.requireName(player.player.name)
            require(player.seat == seat && player.handCount in 0..48)
            WireFormat.requireCards(player.capturedCardIds)
            player.shownForcedCardId?.let { WireFormat.requireCards(listOf(it)) }
        }
        // A card belongs to one captured pile at most.
        WireFormat.requireCards(value.players.flatMap { it.capturedCardIds })
        WireFormat.requireCards(value.ownHandCardIds)
        require(value.table.size <= 48 && value.table.all { it.place in 0..11 })
        WireFormat.requireCards(value.table.mapNotNull { it.cardId })
        require(value.orderCards.size <= value.players.size)
        require(value.orderCards.map { it.playerId }.let { it.distinct().size == it.size && it.all(ids::contains) })
        WireFormat.requireCards(value.orderCards.mapNotNull { it.cardId })
        WireFormat.requireCards(listOfNotNull(value.publicPlayedCardId))
        WireFormat.requireCards(listOfNotNull(value.ownPendingCardId))
        WireFormat.requireCards(value.ownCaptureChoiceIds)
        value.decision?.let {
            WireFormat.requireId(it.turnId)
            require(it.playerId in ids)
        }
        require(ids.containsAll(value.leavingPlayerIds + value.disconnectedPlayerIds + value.returningPlayerIds))
        value.reseatBallot?.let { require(it.valid() && it.voterIds.all(ids::contains)) }
        require((value.nextReseatAt ?: 0L) >= 0L && (value.reseatRequestedAt ?: 0L) >= 0L)
    }
}
