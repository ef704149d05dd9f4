/*
 * Converts an open-room directory to and from a fixed binary layout written with DataOutputStream.
 * The layout is a magic int, version 1, the revision long and a room count, then for each room two
 * length-prefixed UTF-8 strings, three ints and a flag byte. Encode and decode run the same
 * validate rules, so decode rejects anything encode would refuse. Bad input surfaces as
 * IllegalArgumentException.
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

object OpenRoomsWireCodec {
    const val MEDIA_TYPE: String = "application/vnd.hato.open-rooms-v1+octet-stream"
    const val MAX_ROOMS: Int = 256
    const val MAX_BYTES: Int = 128 * 1024

    fun encode(value: OpenRoomDirectory): ByteArray {
        validate(value)
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(MAGIC)
            out.writeInt(1)
            out.writeLong(value.revision)
            out.writeInt(value.rooms.size)
            for (room in value.rooms) {
                text(out, room.roomId, 128)
                text(out, room.name, 256)
                out.writeInt(room.humans)
                out.writeInt(room.waiting)
                out.writeInt(room.bots)
                out.writeByte(if (room.playing) 1 else 0)
            }
        }
        // Output is capped at MAX_BYTES, the same limit decode enforces, so encoded bytes always
        // pass decode's size check.
        return bytes.toByteArray().also { require(it.size <= MAX_BYTES) }
    }

    fun decode(bytes: ByteArray): OpenRoomDirectory = try {
        // 20 bytes is the fixed header (4+4+8+4), so an empty directory encodes to exactly 20
        // bytes.
        require(bytes.size in 20..MAX_BYTES)
        DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            require(input.readInt() == MAGIC && input.readInt() == 1)
            val revision = input.readLong()
            val count = input.readInt()
            require(count in 0..MAX_ROOMS)
            OpenRoomDirectory(
                revision = revision,
                rooms = List(count) {
                    OpenRoomSummary(
                        roomId = text(input, 128),
                        name = text(input, 256),
                        humans = input.readInt(),
                        waiting = input.readInt(),
                        bots = input.readInt(),
                        playing = when (input.readUnsignedByte()) {
                            0 -> false; 1 -> true
                            else -> throw IllegalArgumentException("Invalid public room flag")
                        },
                    )
                },
            ).also {
                // Trailing bytes after the last room are rejected.
                require(input.available() == 0)
                validate(it)
            }
        }
    } catch (_: IOException) { throw IllegalArgumentException("Invalid Hato public directory") }

    private fun validate(value: OpenRoomDirectory) {
        require(value.revision >= 0 && value.rooms.size <= MAX_ROOMS && value.rooms.map { it.roomId }.distinct().size == value.rooms.size)
        value.rooms.forEach {
            require(it.roomId.isNotBlank() && it.roomId.none(Char::isISOControl))
            require(it.name.isNotBlank() && it.name.none(Char::isISOControl))
            require(it.humans in 1..7 && it.waiting in 0..7 && it.available in 1..7 && it.bots in 0..7)
            // Example: a playing room with 4 humans and 1 bot sums to 5 and passes. A room that is
            // not playing must have waiting and bots both 0.
            if (it.playing) require(it.humans + it.bots in 5..8) else require(it.waiting == 0 && it.bots == 0)
        }
    }

    private fun text(out: DataOutputStream, value: String, max: Int) {
        require(value.length <= max)
        val encoded = Charsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .encode(CharBuffer.wrap(value))
        // The byte count can exceed the char count. 100 two-byte characters encode to 200 bytes,
        // which fails the 128 limit for roomId but fits the 256 limit for name.
        require(encoded.remaining() <= max)
        val data = ByteArray(encoded.remaining())
        encoded.get(data)
        out.writeInt(data.size)
        out.write(data)
    }

    private fun text(input: DataInputStream, max: Int): String {
        val size = input.readInt()
        // Checking size against available() stops a forged length from allocating a large array
        // before readFully fails.
        require(size in 1..max && size <= input.available())
        val data = ByteArray(size)
        input.readFully(data)
        // REPORT makes malformed UTF-8 throw CharacterCodingException, an IOException that decode
        // turns into IllegalArgumentException.
        return Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(data)).toString()
    }

    /**
     * First int of every message, compared before decode reads anything else.
     */
    private const val MAGIC = 0x484F524D
}
