/*
 * Converts an ObserverSnapshot to and from a binary frame built from DataOutputStream and
 * DataInputStream fields. encode validates the snapshot, writes a header and then the room, game
 * and visual fields in a fixed order, and checks the total size. decode reads the same fields in
 * the same order, rejects leftover bytes and runs the same validation on the result. Strings are
 * length-prefixed UTF-8, nullable values start with a presence boolean, and lists start with an
 * int count. A broken frame or rule surfaces as an exception from require, enumValueOf or a short
 * read.
 */
package ru.nordadex.game.protocol

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import ru.nordadex.game.rules.CardSpec
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.HatoDeck

object ObserverWireCodec {

    const val MEDIA_TYPE = "application/vnd.hato.observer-v1+octet-stream"
    /**
     * Size limit in bytes for a whole frame, checked after encoding and before decoding.
     */
    const val MAX_BYTES = 32_768

    // ASCII "HOBS" header
    private const val MAGIC = 0x484F4253
    /**
     * Written after the magic; decode accepts only this exact value, so frames of any other
     * version are refused.
     */
    private const val VERSION = 1
    /**
     * Every card id in the deck; any card id found anywhere in a snapshot must belong to this set.
     */
    private val cardIds = HatoDeck.cards.map(CardSpec::id).toSet()

    fun encode(value: ObserverSnapshot): ByteArray {
        // Validation runs before any writing, so no bytes are produced for a snapshot that decode
        // would reject.
        value.validate()
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use { output ->
            output.writeInt(MAGIC)
            output.writeInt(VERSION)
            // Each string cap limits both characters and UTF-8 bytes; a 100-letter Cyrillic name
            // is 200 bytes, so it fits the 256 cap but would fail a 128 cap.
            output.writeString(value.roomId, 128)
            output.writeString(value.sessionId, 128)
            output.writeBoolean(value.waiting)
            // game.sessionId is never written; validate has already required it to equal
            // sessionId, and decode restores it from there.
            val game = value.game
            output.writeLong(game.revision)
            output.writeLong(game.serverNowMillis)
            output.writeInt(game.round)
            output.writeString(game.phase.name, 32)
            output.writeInt(game.players.size)
            for (player in game.players) {
                output.writeString(player.player.playerId, 128)
                output.writeString(player.player.name, 256)
                output.writeString(player.player.kind.name, 16)
                output.writeInt(player.seat)
                output.writeInt(player.balance)
                output.writeInt(player.handCount)
                output.writeStrings(player.capturedCardIds)
                output.writeBoolean(player.playingRound)
                output.writeBoolean(player.participationDecided)
                output.writeInt(player.settlementDelta)
                output.writeNullableString(player.shownForcedCardId)
                output.writeBoolean(player.connected)
                output.writeBoolean(player.returning)
                output.writeBoolean(player.leaving)
            }
            output.writeString(game.activePlayerId, 128)
            output.writeString(game.startingPlayerId, 128)
            output.writeInt(game.table.size)
            for (place in game.table) {
                output.writeInt(place.place)
                output.writeNullableString(place.cardId)
            }
            output.writeInt(game.deckCount)
            output.writeInt(game.orderCards.size)
            for (order in game.orderCards) {
                output.writeString(order.playerId, 128)
                output.writeNullableString(order.cardId)
            }
            output.writeNullableString(game.publicPlayedCardId)
            output.writeNullableLong(game.nextReseatAt)
            output.writeNullableLong(game.reseatRequestedAt)
            // A presence flag comes before the optional ballot, so decode knows whether the ballot
            // fields follow.
            output.writeBoolean(game.reseatBallot != null)
            game.reseatBallot?.let {
                output.writeString(it.ballotId, 128)
                output.writeLong(it.openedAt)
                output.writeLong(it.closesAt)
                output.writeStrings(it.voterIds)
                output.writeInt(it.votes.size)
                // Votes are written in sorted key order, so equal vote maps always encode to
                // identical bytes whatever the map's iteration order.
                for ((playerId, vote) in it.votes.toSortedMap()) {
                    output.writeString(playerId, 128)
                    output.writeBoolean(vote)
                }
                output.writeString(it.status.name, 32)
            }
            val visual = value.visual
            output.writeLong(visual.phaseStartedAt)
            output.writeLong(visual.phaseDurationMillis)
            output.writeInt(visual.orderShown)
            output.writeInt(visual.dealt)
            output.writeInt(visual.revealed)
            output.writeString(visual.source.name, 32)
            output.writeStrings(visual.captureCardIds)
            output.writeNullableString(visual.entryPaymentRecipientId)
            output.writeBoolean(visual.notice != null)
            visual.notice?.let {
                output.writeInt(it.id)
                output.writeString(it.playerId, 128)
                output.writeString(it.title, 256)
                output.writeString(it.subtitle, 1024)
                output.writeBoolean(it.wealth)
            }
            output.writeLong(visual.noticeStartsAt)
            output.writeLong(visual.noticeDeadline)
            output.writeNullableLong(visual.nextRoundAt)
        }
        val bytes = out.toByteArray()
        // The floor of 9 is one byte past the two 4-byte header ints.
        require(bytes.size in 9..MAX_BYTES)
        return bytes
    }

    fun decode(bytes: ByteArray): ObserverSnapshot {
        require(bytes.size in 9..MAX_BYTES)
        val snapshot = DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            require(input.readInt() == MAGIC && input.readInt() == VERSION)
            val roomId = input.readString(128)
            val sessionId = input.readString(128)
            val waiting = input.readBoolean()
            val revision = input.readLong()
            val serverNow = input.readLong()
            val round = input.readInt()
            val phase = input.readString(32).enumOf<GamePhase>()
            // The count cap of 8 only bounds allocation; validate later narrows the player count
            // to 5..8.
            val players = List(input.readCount(8)) {
                val profile = GamePlayer(
                    playerId = input.readString(128),
                    name = input.readString(256),
                    kind = input.readString(16).enumOf(),
                )
                ObserverPlayer(
                    player = profile,
                    seat = input.readInt(),
                    balance = input.readInt(),
                    handCount = input.readInt(),
                    capturedCardIds = input.readStrings(),
                    playingRound = input.readBoolean(),
                    participationDecided = input.readBoolean(),
                    settlementDelta = input.readInt(),
                    shownForcedCardId = input.readNullableString(),
                    connected = input.readBoolean(),
                    returning = input.readBoolean(),
                    leaving = input.readBoolean(),
                )
            }
            val activePlayerId = input.readString(128)
            val startingPlayerId = input.readString(128)
            val table = List(input.readCount(48)) {
                PublicTableCard(input.readInt(), input.readNullableString())
            }
            val deckCount = input.readInt()
            val orderCards = List(input.readCount(8)) {
                PublicOrderCard(input.readString(128), input.readNullableString())
            }
            val publicPlayedCardId = input.readNullableString()
            val nextReseatAt = input.readNullableLong()
            val reseatRequestedAt = input.readNullableLong()
            // Mirrors the presence flag written before the ballot; false means no ballot fields
            // follow.
            val reseatBallot = if (!input.readBoolean()) null else ReseatBallot(
                ballotId = input.readString(128),
                openedAt = input.readLong(),
                closesAt = input.readLong(),
                voterIds = input.readStrings(8),
                votes = buildMap {
                    // A player id repeated in the frame collapses into one entry, because put
                    // overwrites the value for that key.
                    repeat(input.readCount(8)) { put(input.readString(128), input.readBoolean()) }
                },
                status = input.readString(32).enumOf(),
            )
            // The top-level sessionId fills the game's sessionId, which the frame does not carry.
            val game = ObserverGameSnapshot(
                sessionId, revision, serverNow, round, phase, players, activePlayerId, startingPlayerId,
                table, deckCount, orderCards, publicPlayedCardId, nextReseatAt, reseatRequestedAt, reseatBallot,
            )
            // Kotlin evaluates these positional arguments left to right, so their order must match
            // encode's write order exactly.
            val visual = ObserverVisualState(
                input.readLong(), input.readLong(), input.readInt(), input.readInt(), input.readInt(),
                input.readString(32).enumOf(), input.readStrings(), input.readNullableString(),
                if (!input.readBoolean()) null else PublicNotice(
                    input.readInt(), input.readString(128), input.readString(256), input.readString(1024), input.readBoolean(),
                ),
                input.readLong(), input.readLong(),
                input.readNullableLong(),
            )
            // Any leftover bytes fail the frame; available on a ByteArrayInputStream is the exact
            // count of unread bytes.
            require(input.available() == 0)
            ObserverSnapshot(roomId, sessionId, waiting, game, visual)
        }
        // Decoded data goes through the same rules as encode input, so structurally valid but
        // inconsistent frames are still refused.
        snapshot.validate()
        return snapshot
    }

    private fun ObserverSnapshot.validate() {
        // Only snapshots with waiting set to true pass, in both directions.
        require(waiting && roomId.isNotBlank() && sessionId.isNotBlank())
        require(game.sessionId == sessionId && game.revision >= 0L && game.serverNowMillis >= 0L && game.round >= 1)
        require(game.players.size in 5..8 && game.deckCount in 0..48)
        val ids = game.players.map { it.player.playerId }
        require(ids.distinct().size == ids.size)
        require(ids.contains(game.activePlayerId) && ids.contains(game.startingPlayerId))
        // List position is the seat, so the player at index 0 must report seat 0, and so on.
        game.players.forEachIndexed { seat, player ->
            require(player.seat == seat && player.handCount in 0..48 && player.player.playerId.isNotBlank())
            player.capturedCardIds.validCards()
            player.shownForcedCardId?.card()
        }
        // Each player's list is checked above; the flattened check also ensures that no card is
        // captured by two players at once.
        game.players.flatMap(ObserverPlayer::capturedCardIds).validCards()
        require(game.table.size <= 48 && game.table.all { it.place in 0..11 })
        game.table.mapNotNull(PublicTableCard::cardId).validCards()
        // At most one order card per player, each for a distinct listed player.
        require(game.orderCards.size <= game.players.size)
        require(game.orderCards.map(PublicOrderCard::playerId).let { it.distinct().size == it.size && it.all(ids::contains) })
        game.orderCards.mapNotNull(PublicOrderCard::cardId).validCards()
        game.publicPlayedCardId?.card()
        // The ballot's own rules live in valid(); here its voters must also be players in this
        // game.
        game.reseatBallot?.let { require(it.valid() && it.voterIds.all(ids::contains)) }
        require((game.nextReseatAt ?: 0L) >= 0L && (game.reseatRequestedAt ?: 0L) >= 0L)
        visual.run {
            require(phaseStartedAt >= 0L && phaseDurationMillis >= 0L && orderShown in 0..8 && dealt in 0..48 && revealed in 0..48)
            captureCardIds.validCards()
            require(entryPaymentRecipientId == null || entryPaymentRecipientId in ids)
            require(noticeStartsAt >= 0L && noticeDeadline >= 0L && (nextRoundAt ?: 0L) >= 0L)
            notice?.let { require(it.playerId in ids && it.id >= 0) }
        }
    }

    /**
     * Fails with IllegalArgumentException unless the id is in the deck.
     */
    private fun String.card() = require(this in cardIds)
    private fun List<String>.validCards() {
        // A card list holds at most 48 entries with no duplicates, and every entry must be a deck
        // card.
        require(size <= 48 && distinct().size == size)
        forEach { it.card() }
    }
    /**
     * Unknown names make enumValueOf throw, so an unrecognised enum name rejects the whole frame.
     */
    private inline fun <reified T : Enum<T>> String.enumOf(): T = enumValueOf(this)
    private fun DataOutputStream.writeString(value: String, max: Int) {
        // The character check runs before encoding, so an oversized string fails without
        // allocating its byte array.
        require(value.length <= max)
        val bytes = value.toByteArray(Charsets.UTF_8)
        require(bytes.size <= max)
        writeInt(bytes.size)
        write(bytes)
    }
    private fun DataInputStream.readString(max: Int): String {
        val size = readInt()
        // A length larger than the remaining bytes is rejected before the buffer is allocated, and
        // negative lengths fail the range.
        require(size in 0..max && size <= available())
        val bytes = ByteArray(size)
        readFully(bytes)
        return bytes.toString(Charsets.UTF_8)
    }
    private fun DataOutputStream.writeNullableString(value: String?) {
        writeBoolean(value != null)
        // Nullable strings always use a 128-byte cap, which is why only ids go through this
        // helper.
        value?.let { writeString(it, 128) }
    }
    private fun DataInputStream.readNullableString() = if (readBoolean()) readString(128) else null
    private fun DataOutputStream.writeNullableLong(value: Long?) {
        writeBoolean(value != null)
        value?.let { writeLong(it) }
    }
    private fun DataInputStream.readNullableLong() = if (readBoolean()) readLong() else null
    private fun DataOutputStream.writeStrings(value: List<String>) {
        // Lists are written with the default read cap of 48 in mind; each element is capped at 128
        // bytes.
        require(value.size <= 48)
        writeInt(value.size)
        value.forEach { writeString(it, 128) }
    }
    /**
     * Callers may pass a lower cap, as the ballot voter list does with 8.
     */
    private fun DataInputStream.readStrings(max: Int = 48) = List(readCount(max)) { readString(128) }
    /**
     * Negative counts fail the range check as well as counts over the cap.
     */
    private fun DataInputStream.readCount(max: Int) = readInt().also { require(it in 0..max) }
}
