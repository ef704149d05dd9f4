/*
 * Encodes chat requests and feeds into a binary frame and decodes them back: a 9-byte header
 * (magic int, version int, kind byte) followed by a body written with DataOutputStream, where
 * requests use kind 1 and feeds kind 2. write adds the header, runs the body block and rejects
 * frames over MAX_BYTES. read checks the header through headerVersion, skips it, runs the body
 * decoder and rejects trailing bytes. Version 1 allows only phrase ordinals below 6: encoding a
 * feed at version 1 drops later phrases, while decoding at version 1 rejects them. An IOException
 * from truncated input surfaces as IllegalArgumentException.
 */
package ru.nordadex.game.protocol

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

object QuickChatCodec {
    const val MEDIA_TYPE = "application/vnd.hato.chat-v1+octet-stream"
    const val MAX_BYTES = 2048
    private const val MAGIC = 0x48434854
    private const val LEGACY_VERSION = 1
    private const val CURRENT_VERSION = 2

    /**
     * A missing phrase is written as -1, so the request body is always an id followed by one int.
     */
    fun encodeRequest(value: ChatRequest): ByteArray = write(1, CURRENT_VERSION) {
        it.id(value.sessionId); it.writeInt(value.phrase?.ordinal ?: -1)
    }

    fun decodeRequest(bytes: ByteArray): ChatRequest = read(bytes, 1) { input, version ->
        ChatRequest(
            input.id(),
            input.readInt().takeIf { value -> value != -1 }?.phrase(version),
        )
    }

    /**
     * Reads only the header, so a caller can learn a request's version without decoding its body.
     */
    fun requestVersion(bytes: ByteArray): Int = headerVersion(bytes, 1)

    fun encodeFeed(value: ChatFeed, version: Int = CURRENT_VERSION): ByteArray =
        write(2, version) {
            // The bubble limit is checked before legacy filtering, so a feed of nine bubbles fails
            // even if filtering would leave fewer.
            require(value.serverNow >= 0 && value.bubbles.size <= 8)
            // Legacy clients only know the first six phrases.
            val visible = if (version == LEGACY_VERSION) {
                value.bubbles.filter { it.phrase.ordinal < 6 }
            } else {
                value.bubbles
            }
            it.id(value.sessionId)
            it.writeLong(value.serverNow)
            it.writeInt(visible.size)
            visible.forEach { bubble ->
                it.id(bubble.playerId)
                it.writeInt(bubble.phrase.ordinal)
                it.writeLong(bubble.sentAt)
            }
        }

    fun decodeFeed(bytes: ByteArray): ChatFeed = read(bytes, 2) { input, version ->
        val session = input.id()
        val now = input.readLong(); require(now >= 0)
        val count = input.readInt(); require(count in 0..8)
        val bubbles = (0 until count).map {
            val player = input.id(); val phrase = input.readInt().phrase(version)
            // A bubble's send time can never be after the feed's server time.
            val sent = input.readLong(); require(sent in 0..now)
            ChatBubble(player, phrase, sent)
        }
        // The distinct player count must equal count, so two bubbles from the same player fail the
        // decode.
        ChatFeed(session, now, bubbles).also { require(it.bubbles.map(ChatBubble::playerId).distinct().size == count) }
    }

    private fun Int.phrase(version: Int): QuickChatPhrase {
        // Ordinal 6 (LAST_ROUND) fails at version 1 but decodes at version 2, while 8 or -1 fails
        // at every version.
        require(version != LEGACY_VERSION || this < 6) { "Unknown chat phrase" }
        return QuickChatPhrase.entries.getOrNull(this) ?: throw IllegalArgumentException("Unknown chat phrase")
    }

    private fun DataOutputStream.id(value: String) {
        // The 128-byte limit counts UTF-8 bytes, and writeUTF adds its own two-byte length prefix.
        require(value.isNotBlank() && value.toByteArray().size <= 128)
        writeUTF(value)
    }

    private fun DataInputStream.id(): String =
        readUTF().also { require(it.isNotBlank() && it.toByteArray().size <= 128) }

    private fun write(kind: Int, version: Int, block: (DataOutputStream) -> Unit): ByteArray =
        ByteArrayOutputStream().use { bytes ->
            require(version in LEGACY_VERSION..CURRENT_VERSION)
            DataOutputStream(bytes).use {
                it.writeInt(MAGIC); it.writeInt(version); it.writeByte(kind)
                block(it)
            }
            // The size is checked after the DataOutputStream closes, so every written byte is
            // already in the buffer.
            bytes.toByteArray().also { require(it.size <= MAX_BYTES) }
        }

    private fun headerVersion(bytes: ByteArray, kind: Int): Int {
        // Nine bytes is the bare header: 4 for magic, 4 for version, 1 for kind.
        require(bytes.size in 9..MAX_BYTES)
        return try {
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                require(input.readInt() == MAGIC)
                val version = input.readInt(); require(version in LEGACY_VERSION..CURRENT_VERSION)
                require(input.readUnsignedByte() == kind)
                version
            }
        } catch (exception: IOException) {
            throw IllegalArgumentException("Invalid chat header", exception)
        }
    }

    private inline fun <T> read(
        bytes: ByteArray,
        kind: Int,
        block: (DataInputStream, Int) -> T,
    ): T {
        val version = headerVersion(bytes, kind)
        return try {
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                // Skip the 9-byte header: magic, version and kind.
                require(input.skipBytes(9) == 9)
                // Zero bytes left means the body used the whole frame, and any extra bytes are
                // rejected.
                block(input, version).also { require(input.available() == 0) }
            }
        } catch (exception: IOException) {
            throw IllegalArgumentException("Invalid chat message", exception)
        }
    }
}
