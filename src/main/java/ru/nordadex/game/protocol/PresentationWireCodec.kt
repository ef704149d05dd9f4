/*
 * Serialises cursors, feeds and frames for the presentation layer into a compact binary form, and
 * parses them back. Every message starts with a 9-byte header: magic, format version 1, and a kind
 * byte (1 cursor, 2 feed, 3 frame). A frame carries a snapshot encoded by GameWireCodec as a
 * length-prefixed blob, followed by visual fields. The same checks run before writing and after
 * reading, so both sides reject the same values. All failures surface as IllegalArgumentException:
 * require throws it directly, and checked converts stream errors.
 */
package ru.nordadex.game.protocol

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import ru.nordadex.game.rules.CardSource
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.HatoDeck

object PresentationWireCodec {
    const val MAX_CURSOR_BYTES: Int = 256
    /**
     * 68 * 1024 is 69632 bytes. Nine such frames (a feed's latest plus eight changes) total 626688
     * bytes, which is under MAX_FEED_BYTES.
     */
    const val MAX_FRAME_BYTES: Int = 68 * 1024
    const val MAX_FEED_BYTES: Int = 613 * 1024

    private const val MAGIC: Int = 0x48455654
    /**
     * Set of known card ids; checkFrame requires every capture id to be in it.
     */
    private val cards = HatoDeck.cards.map { it.id }.toSet()

    /**
     * Layout after the header: session id, a presence byte, then the revision only when present. A
     * negative revision fails before any bytes are returned.
     */
    fun encodeCursor(value: PresentationCursor): ByteArray = write(1, MAX_CURSOR_BYTES) {
        it.id(value.sessionId)
        it.bool(value.afterRevision != null)
        value.afterRevision?.let { revision ->
            require(revision >= 0)
            it.writeLong(revision)
        }
    }

    fun decodeCursor(bytes: ByteArray): PresentationCursor = read(bytes, 1, MAX_CURSOR_BYTES) {
        // Mirrors encodeCursor. The presence byte must be exactly 0 or 1, and a decoded revision
        // must be non-negative.
        PresentationCursor(it.id(), if (it.bool()) it.readLong().also { revision -> require(revision >= 0) } else null)
    }

    fun encodeFrame(value: PresentationFrame): ByteArray = write(3, MAX_FRAME_BYTES) { it.frame(value) }

    fun decodeFrame(bytes: ByteArray): PresentationFrame = read(bytes, 3, MAX_FRAME_BYTES) { it.frame() }

    /**
     * checkFeed runs first, so an inconsistent feed throws before any bytes are written. Layout:
     * server time, reset flag, latest frame, change count, then each change frame.
     */
    fun encodeFeed(value: PresentationFeed): ByteArray = write(2, MAX_FEED_BYTES) {
        checkFeed(value)
        it.writeLong(value.serverNowMillis)
        it.bool(value.reset)
        it.frame(value.latest)
        it.writeInt(value.changes.size)
        value.changes.forEach { change -> it.frame(change) }
    }

    /**
     * The change count is checked to be within 0..8 before List allocates, so a corrupt count
     * cannot request a huge list.
     */
    fun decodeFeed(bytes: ByteArray): PresentationFeed = read(bytes, 2, MAX_FEED_BYTES) {
        val value = PresentationFeed(
            serverNowMillis = it.readLong(),
            reset = it.bool(),
            latest = it.frame(),
            changes = List(it.readInt().also { count -> require(count in 0..8) }) { _ -> it.frame() },
        )
        checkFeed(value)
        value
    }

    /**
     * Feed rules: with reset set, changes must be empty. Change revisions must strictly rise (for
     * example 4, 5, 7 passes; 5, 5 fails). Changes must share the latest snapshot's session and
     * self player and be no newer than it. The last change must equal latest.
     */
    private fun checkFeed(value: PresentationFeed) {
        require(value.serverNowMillis >= 0 && value.changes.size <= 8)
        require(!value.reset || value.changes.isEmpty())
        require(
            value.changes.zipWithNext().all { (first, second) ->
                first.snapshot.revision < second.snapshot.revision
            },
        )
        require(
            value.changes.all {
                it.snapshot.sessionId == value.latest.snapshot.sessionId &&
                    it.snapshot.selfPlayerId == value.latest.snapshot.selfPlayerId &&
                    it.snapshot.revision <= value.latest.snapshot.revision
            },
        )
        require(value.changes.isEmpty() || value.changes.last() == value.latest)
    }

    /**
     * Bounds use the snapshot's own players. For example, with 4 players orderShown may be 0 to 4.
     * Capture ids must be unique known cards, at most 48.
     */
    private fun checkFrame(value: PresentationFrame) {
        val visual = value.visual
        val players = value.snapshot.players.map { it.player.playerId }
        require(
            visual.phaseStartedAt >= 0 &&
                visual.phaseDurationMillis >= 0 &&
                visual.noticeStartsAt >= 0 &&
                visual.noticeDeadline >= 0 &&
                visual.orderShown in 0..players.size &&
                visual.dealt in 0..40 &&
                visual.revealed in 0..8 &&
                visual.captureCardIds.size <= 48 &&
                visual.captureCardIds.distinct().size == visual.captureCardIds.size &&
                visual.captureCardIds.all(cards::contains),
        )
        // Capture ids may only be present during the CAPTURE phase.
        require(
            visual.captureCardIds.isEmpty() ||
                value.snapshot.phase == GamePhase.CAPTURE,
        )
        // A payment recipient requires the ENTRY_PAYMENT phase and must be one of the snapshot's
        // players.
        require(
            visual.entryPaymentRecipientId == null ||
                (
                    visual.entryPaymentRecipientId in players &&
                        value.snapshot.phase == GamePhase.ENTRY_PAYMENT
                ),
        )
        // nextRoundAt is allowed only in READY and never alongside a notice.
        require(
            visual.nextRoundAt == null ||
                (
                    visual.nextRoundAt >= 0 &&
                        value.snapshot.phase == GamePhase.READY &&
                        visual.notice == null
                ),
        )
        // A notice needs a positive id, a player from the snapshot and a non-blank title.
        require(
            visual.notice == null ||
                (
                    visual.notice.id > 0 &&
                        visual.notice.playerId in players &&
                        visual.notice.title.isNotBlank()
                ),
        )
    }

    /**
     * Field order here must match the reader below exactly, because there are no tags; reordering
     * either side breaks decoding. source is written as its enum name.
     */
    private fun DataOutputStream.frame(value: PresentationFrame) {
        checkFrame(value)
        blob(GameWireCodec.encodeSnapshot(value.snapshot))
        val visual = value.visual
        writeLong(visual.phaseStartedAt)
        writeLong(visual.phaseDurationMillis)
        writeInt(visual.orderShown)
        writeInt(visual.dealt)
        writeInt(visual.revealed)
        id(visual.source.name)
        writeInt(visual.captureCardIds.size)
        visual.captureCardIds.forEach { id(it) }
        bool(visual.entryPaymentRecipientId != null)
        visual.entryPaymentRecipientId?.let { id(it) }
        bool(visual.notice != null)
        visual.notice?.also {
            writeInt(it.id)
            id(it.playerId)
            string(it.title, 256)
            string(it.subtitle, 1024)
            bool(it.wealth)
        }
        writeLong(visual.noticeStartsAt)
        writeLong(visual.noticeDeadline)
        bool(visual.nextRoundAt != null)
        visual.nextRoundAt?.let { writeLong(it) }
    }

    private fun DataInputStream.frame(): PresentationFrame {
        // The snapshot blob is limited by GameWireCodec's own size limit, not the frame limit.
        val snapshot = GameWireCodec.decodeSnapshot(blob(GameWireCodec.MAX_SNAPSHOT_BYTES))
        val visual = GameVisualState(
            phaseStartedAt = readLong(),
            phaseDurationMillis = readLong(),
            orderShown = readInt(),
            dealt = readInt(),
            revealed = readInt(),
            source = id().let { name -> CardSource.entries.singleOrNull { it.name == name } } ?: invalid(),
            captureCardIds = List(readInt().also { require(it in 0..48) }) { id() },
            entryPaymentRecipientId = if (bool()) id() else null,
            notice = if (bool()) {
                PublicNotice(readInt(), id(), string(256), string(1024), bool())
            } else {
                null
            },
            noticeStartsAt = readLong(),
            noticeDeadline = readLong(),
            nextRoundAt = if (bool()) readLong() else null,
        )
        // Validation runs only after every field has been read.
        return PresentationFrame(snapshot, visual).also { checkFrame(it) }
    }

    private fun DataOutputStream.blob(bytes: ByteArray) {
        writeInt(bytes.size)
        write(bytes)
    }

    /**
     * The length must be at least 9 and no more than the bytes left, so a corrupt length cannot
     * allocate an oversized array.
     */
    private fun DataInputStream.blob(max: Int): ByteArray {
        val length = readInt()
        require(length in 9..max && length <= available())
        return ByteArray(length).also { readFully(it) }
    }

    private fun DataOutputStream.bool(value: Boolean) = writeByte(if (value) 1 else 0)

    /**
     * Any byte other than 0 or 1 is rejected rather than treated as true.
     */
    private fun DataInputStream.bool(): Boolean = when (readUnsignedByte()) {
        0 -> false
        1 -> true
        else -> invalid()
    }

    /**
     * Ids are non-blank strings, up to 128 characters and 128 UTF-8 bytes.
     */
    private fun DataOutputStream.id(value: String) {
        require(value.isNotBlank())
        string(value, 128)
    }

    private fun DataInputStream.id(): String =
        string(128).also { require(it.isNotBlank()) }

    /**
     * Two limits apply: characters first, then encoded bytes. For example, 100 Cyrillic letters
     * pass the 128-character check but encode to 200 bytes and fail the byte check. REPORT makes
     * an unpaired surrogate throw CharacterCodingException, an IOException, which checked turns
     * into invalid().
     */
    private fun DataOutputStream.string(value: String, max: Int) {
        require(value.length <= max)
        val bytes = Charsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .encode(CharBuffer.wrap(value))
            .let { buffer -> ByteArray(buffer.remaining()).also { buffer.get(it) } }
        require(bytes.size <= max)
        blob(bytes)
    }

    /**
     * Accepts 0 to max bytes, bounded by the bytes remaining. Malformed UTF-8 throws
     * CharacterCodingException, which checked turns into invalid().
     */
    private fun DataInputStream.string(max: Int): String {
        val length = readInt()
        require(length in 0..max && length <= available())
        val bytes = ByteArray(length).also { readFully(it) }
        return Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    }

    /**
     * The size limit is checked on the complete message, header included, after block finishes.
     */
    private fun write(kind: Int, max: Int, block: (DataOutputStream) -> Unit): ByteArray =
        checked {
            ByteArrayOutputStream().use {
                DataOutputStream(it).use { output ->
                    // Header: magic, format version, message kind.
                    output.writeInt(MAGIC)
                    output.writeInt(1)
                    output.writeByte(kind)
                    block(output)
                }
                // Read after the DataOutputStream has been closed, so all written bytes are
                // flushed into the buffer.
                it.toByteArray().also { bytes -> require(bytes.size <= max) }
            }
        }

    private fun <T> read(bytes: ByteArray, kind: Int, max: Int, block: (DataInputStream) -> T): T =
        checked {
            // 9 is the header size: 4 magic, 4 version, 1 kind.
            require(bytes.size in 9..max)
            DataInputStream(ByteArrayInputStream(bytes)).use {
                require(it.readInt() == MAGIC && it.readInt() == 1 && it.readUnsignedByte() == kind)
                // Trailing bytes after the payload make the message invalid.
                block(it).also { _ -> require(it.available() == 0) }
            }
        }

    /**
     * Only IOException is mapped; require failures pass through unchanged as
     * IllegalArgumentException with their own messages.
     */
    private fun <T> checked(block: () -> T): T = try {
        block()
    } catch (error: IOException) {
        invalid()
    }

    private fun invalid(): Nothing = throw IllegalArgumentException("Invalid Hato presentation message")
}
