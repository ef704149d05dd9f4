/*
 * Provides the frame writer and reader that the codecs wrap around their fields, typed field
 * helpers, and validation rules shared across messages. write and read both run inside checked, so
 * stream failures, including end of input and UTF-8 coding errors, surface as
 * IllegalArgumentException, just as failed require calls do. Strings are length-prefixed UTF-8
 * with a caller-given limit checked in characters and in bytes. Optional values are a 0/1 flag
 * followed by the value, and lists are an int count followed by the items.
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
import ru.nordadex.game.rules.HatoDeck

/**
 * Framing shared by the lobby and game codecs: a 4-byte magic, a format version and a message
 * kind byte, then the fields; trailing bytes, truncation and coding errors all fail as
 * IllegalArgumentException.
 */
internal object WireFormat {
    /**
     * Built once from HatoDeck when the object is first used, so requireCards checks membership in
     * a set.
     */
    private val cardIds = HatoDeck.cards.map { it.id }.toSet()

    fun write(magic: Int, version: Int, kind: Int, max: Int, block: (DataOutputStream) -> Unit): ByteArray = checked {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { output ->
            output.writeInt(magic)
            output.writeInt(version)
            output.writeByte(kind)
            block(output)
        }
        // The size check runs after the stream is closed, on the complete frame including its
        // 9-byte header.
        bytes.toByteArray().also { require(it.size <= max) }
    }

    fun <T> read(bytes: ByteArray, magic: Int, version: Int, kind: Int, max: Int, block: (DataInputStream) -> T): T = checked {
        // 9 is the smallest possible frame: 4 bytes of magic, 4 of version and 1 kind byte.
        require(bytes.size in 9..max)
        DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            require(input.readInt() == magic && input.readInt() == version && input.readUnsignedByte() == kind)
            // available() is exact for a byte-array stream, so any unread byte left after the
            // fields fails the message.
            block(input).also { require(input.available() == 0) }
        }
    }

    /**
     * Only IOException is translated; IllegalArgumentException from require or enumValueOf passes
     * through unchanged.
     */
    private fun <T> checked(block: () -> T): T = try {
        block()
    } catch (_: IOException) {
        throw IllegalArgumentException("Invalid Hato message")
    }

    /** A player name: not blank, no control characters, at most 256 characters and 256 UTF-8 bytes. */
    fun requireName(name: String) {
        require(name.isNotBlank() && name.none(Char::isISOControl) && name.length <= 256)
        // A character count within 256 can still exceed 256 bytes: 200 Cyrillic letters take 400
        // UTF-8 bytes and fail here.
        require(utf8(name).size <= 256)
    }

    /** An id: not blank, no control characters, at most 128 UTF-8 bytes. */
    fun requireId(id: String) {
        require(id.isNotBlank() && id.none(Char::isISOControl) && id.length <= 128)
    }

    fun requireCards(ids: Collection<String>) {
        // At most 48 ids, no duplicates, and each one a card id of HatoDeck.
        require(ids.size <= 48 && ids.distinct().size == ids.size && ids.all(cardIds::contains))
    }

    // A lone surrogate cannot be encoded; the REPORT encoder throws a CharacterCodingException,
    // an IOException, which checked turns into the invalid-message error.
    private fun utf8(value: String): ByteArray = checked {
        // The buffer returned by encode may have spare capacity, so exactly remaining() bytes are
        // copied rather than its whole backing array.
        Charsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .encode(CharBuffer.wrap(value))
            .let { buffer -> ByteArray(buffer.remaining()).also { buffer.get(it) } }
    }

    fun DataOutputStream.string(value: String, max: Int) {
        // The cheap character check comes first; the byte check after encoding catches multi-byte
        // text that is within the character limit.
        require(value.length <= max)
        val bytes = utf8(value)
        require(bytes.size <= max)
        writeInt(bytes.size)
        write(bytes)
    }

    fun DataInputStream.string(max: Int): String {
        val size = readInt()
        // Checking the prefix against available() before allocating means a forged length such as
        // 2_000_000_000 fails without allocating a huge array; a negative length fails the range
        // check.
        require(size in 0..max && size <= available())
        val bytes = ByteArray(size).also { readFully(it) }
        // When called inside read, invalid UTF-8 raises a CharacterCodingException here, which
        // checked turns into the invalid-message error.
        return Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    }

    fun DataOutputStream.bool(value: Boolean) = writeByte(if (value) 1 else 0)

    /**
     * Only 0 and 1 are accepted, so each flag has exactly one valid byte form.
     */
    fun DataInputStream.bool(): Boolean = when (readUnsignedByte()) {
        0 -> false
        1 -> true
        else -> throw IllegalArgumentException("Invalid Hato flag")
    }

    fun DataOutputStream.optional(value: String?, max: Int) {
        bool(value != null)
        value?.let { string(it, max) }
    }

    fun DataInputStream.optional(max: Int): String? = if (bool()) string(max) else null

    fun DataOutputStream.optionalLong(value: Long?) {
        bool(value != null)
        value?.let { writeLong(it) }
    }

    fun DataInputStream.optionalLong(): Long? = if (bool()) readLong() else null

    fun DataOutputStream.strings(values: Collection<String>, max: Int) {
        writeInt(values.size)
        values.forEach { string(it, max) }
    }

    fun DataInputStream.strings(limit: Int, max: Int): List<String> = List(count(limit)) { string(max) }

    /**
     * Rejects negative counts and counts above max before any item is read.
     */
    fun DataInputStream.count(max: Int): Int = readInt().also { require(it in 0..max) }

    /**
     * Inline and reified so the enum type comes from the call site; the 32-byte limit matches the
     * one the encoders use for enum names, and an unknown name makes enumValueOf throw.
     */
    inline fun <reified T : Enum<T>> DataInputStream.enum(): T = enumValueOf(string(32))
}
