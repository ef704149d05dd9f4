/*
 * Turns the lobby messages into framed byte arrays and back, on top of the WireFormat helpers.
 * Each encode method first runs the matching validate overload, then writes its fields through
 * WireFormat.write. Each decode method reads the same fields in the same order through
 * WireFormat.read, then passes the result to that same validate overload. Every frame carries the
 * shared magic and version and a kind number from 1 to 5 that tells the five message types apart,
 * and it must fit in MAX_BYTES on both sides. The string limits (128 for ids, 256 for names,
 * MAX_CODE for room codes, 32 for enum names) are repeated in each writer and reader and must stay
 * paired.
 */
package ru.nordadex.game.protocol

import java.io.DataInputStream
import java.io.DataOutputStream
import ru.nordadex.game.protocol.WireFormat.bool
import ru.nordadex.game.protocol.WireFormat.count
import ru.nordadex.game.protocol.WireFormat.enum
import ru.nordadex.game.protocol.WireFormat.optional
import ru.nordadex.game.protocol.WireFormat.string

/**
 * The lobby messages of /identity and /room: registration, identity, lobby snapshot, lobby
 * command and its receipt. Every message is checked by the same rules when written and when read.
 */
object LobbyWireCodec {
    const val MEDIA_TYPE = "application/vnd.hato.lobby-v5+octet-stream"
    /**
     * Byte limit of a whole frame, header included: write rejects a longer result, and read
     * rejects a longer input before parsing anything.
     */
    const val MAX_BYTES = 4096

    // ASCII "HLBY"
    private const val MAGIC = 0x484C4259
    private const val VERSION = 5
    /**
     * Kind numbers. read compares the kind byte with the one the caller expects, so the bytes of
     * one message type never decode as another.
     */
    private const val REGISTRATION = 1
    private const val IDENTITY = 2
    private const val SNAPSHOT = 3
    private const val COMMAND = 4
    private const val RECEIPT = 5
    /**
     * Room codes are at most 32 characters, and on the wire also at most 32 UTF-8 bytes.
     */
    private const val MAX_CODE = 32

    fun encodeRegistration(name: String): ByteArray {
        WireFormat.requireName(name)
        return WireFormat.write(MAGIC, VERSION, REGISTRATION, MAX_BYTES) { it.string(name, 256) }
    }

    /**
     * The decoded name also goes through requireName, so a well-formed frame that carries, say, a
     * blank name still fails with IllegalArgumentException.
     */
    fun decodeRegistration(bytes: ByteArray): String =
        WireFormat.read(bytes, MAGIC, VERSION, REGISTRATION, MAX_BYTES) { it.string(256) }
            .also(WireFormat::requireName)

    fun encodeIdentity(value: PlayerIdentity): ByteArray {
        validate(value)
        return WireFormat.write(MAGIC, VERSION, IDENTITY, MAX_BYTES) { it.identity(value) }
    }

    fun decodeIdentity(bytes: ByteArray): PlayerIdentity =
        WireFormat.read(bytes, MAGIC, VERSION, IDENTITY, MAX_BYTES) { it.identity() }.also(::validate)

    // The wallet clock travels apart (WalletRecoveryWireCodec), so recovery is not written here.
    fun encodeSnapshot(value: LobbySnapshot): ByteArray {
        // Validation runs before any byte is written, so an invalid snapshot fails without
        // producing a frame.
        validate(value)
        return WireFormat.write(MAGIC, VERSION, SNAPSHOT, MAX_BYTES) { output ->
            output.writeLong(value.revision)
            output.identity(value.self)
            // A flag byte tells the reader whether the room block follows; with no room, the
            // wallet fields come right after the self identity.
            output.bool(value.room != null)
            value.room?.let { room ->
                output.string(room.roomId, 128)
                output.string(room.code, MAX_CODE)
                // The count is written as a raw int; validate has already held it to 1..8, the
                // same bound decodeSnapshot reads it with.
                output.writeInt(room.members.size)
                room.members.forEach {
                    output.identity(it.identity)
                    output.bool(it.ready)
                    output.bool(it.waitingForSeat)
                }
                output.optional(room.sessionId, 128)
                output.writeInt(room.bots.size)
                room.bots.forEach { output.identity(it) }
                // The visibility is sent by its constant name, so renaming a constant changes the
                // wire form; the reader resolves the name with enumValueOf and fails on an unknown
                // one.
                output.string(room.visibility.name, 32)
            }
            output.writeInt(value.wallet.balance)
            output.bool(value.wallet.topUpUsed)
        }
    }

    /**
     * Kotlin evaluates the named arguments in the order they are written, which is what makes this
     * constructor call read the fields in the order encodeSnapshot wrote them; reordering the
     * arguments reorders the reads.
     */
    fun decodeSnapshot(bytes: ByteArray): LobbySnapshot =
        WireFormat.read(bytes, MAGIC, VERSION, SNAPSHOT, MAX_BYTES) { input ->
            LobbySnapshot(
                revision = input.readLong(),
                self = input.identity(),
                room = if (!input.bool()) null else PrivateRoom(
                    roomId = input.string(128),
                    code = input.string(MAX_CODE),
                    members = List(input.count(8)) {
                        // count(8) lets a member count of zero through; validate then rejects it,
                        // because a room needs 1..8 members.
                        LobbyMember(input.identity(), ready = input.bool(), waitingForSeat = input.bool())
                    },
                    sessionId = input.optional(128),
                    bots = List(input.count(7)) { input.identity() },
                    visibility = input.enum(),
                ),
                wallet = OnlineWallet(input.readInt(), input.bool()),
            )
        }.also(::validate)

    fun encodeCommand(value: LobbyCommand): ByteArray {
        validate(value)
        return WireFormat.write(MAGIC, VERSION, COMMAND, MAX_BYTES) { output ->
            output.string(value.actionId, 128)
            // The tag bytes 1 to 7 must match the branches of decodeCommand. Bodies without data
            // are the tag alone, e.g. LeaveRoom is the single byte 5.
            when (val body = value.body) {
                LobbyBody.CreateRoom -> output.writeByte(1)
                LobbyBody.CreateOpenRoom -> output.writeByte(2)
                is LobbyBody.JoinRoom -> {
                    output.writeByte(3)
                    output.string(body.code, MAX_CODE)
                }
                is LobbyBody.JoinOpenRoom -> {
                    output.writeByte(4)
                    output.string(body.targetRoomId, 128)
                }
                LobbyBody.LeaveRoom -> output.writeByte(5)
                is LobbyBody.SetReady -> {
                    output.writeByte(6)
                    output.bool(body.ready)
                }
                is LobbyBody.Rename -> {
                    output.writeByte(7)
                    output.string(body.name, 256)
                }
            }
            // The optional room id comes after the body, so the reader reaches it only once the
            // body has been parsed.
            output.optional(value.roomId, 128)
        }
    }

    fun decodeCommand(bytes: ByteArray): LobbyCommand =
        WireFormat.read(bytes, MAGIC, VERSION, COMMAND, MAX_BYTES) { input ->
            val actionId = input.string(128)
            // An unknown tag throws IllegalArgumentException directly; this is not an IOException,
            // so checked passes it through unchanged.
            val body = when (input.readUnsignedByte()) {
                1 -> LobbyBody.CreateRoom
                2 -> LobbyBody.CreateOpenRoom
                3 -> LobbyBody.JoinRoom(input.string(MAX_CODE))
                4 -> LobbyBody.JoinOpenRoom(input.string(128))
                5 -> LobbyBody.LeaveRoom
                6 -> LobbyBody.SetReady(input.bool())
                7 -> LobbyBody.Rename(input.string(256))
                else -> throw IllegalArgumentException("Unknown lobby command")
            }
            LobbyCommand(actionId, body, input.optional(128))
        }.also(::validate)

    fun encodeReceipt(value: LobbyReceipt): ByteArray {
        validate(value)
        return WireFormat.write(MAGIC, VERSION, RECEIPT, MAX_BYTES) { output ->
            output.string(value.actionId, 128)
            output.writeLong(value.revision)
            // The error travels as its enum constant name, or as an absent flag when there is
            // none.
            output.optional(value.error?.name, 32)
            output.optional(value.roomId, 128)
            output.optional(value.code, MAX_CODE)
            output.optional(value.sessionId, 128)
        }
    }

    /**
     * An unknown error name makes enumValueOf throw IllegalArgumentException, so the whole receipt
     * fails to decode.
     */
    fun decodeReceipt(bytes: ByteArray): LobbyReceipt =
        WireFormat.read(bytes, MAGIC, VERSION, RECEIPT, MAX_BYTES) { input ->
            LobbyReceipt(
                actionId = input.string(128),
                revision = input.readLong(),
                error = input.optional(32)?.let { enumValueOf<LobbyError>(it) },
                roomId = input.optional(128),
                code = input.optional(MAX_CODE),
                sessionId = input.optional(128),
            )
        }.also(::validate)

    /**
     * An identity is the player id (up to 128) followed by the name (up to 256); the reader below
     * must keep this order.
     */
    private fun DataOutputStream.identity(value: PlayerIdentity) {
        string(value.playerId, 128)
        string(value.name, 256)
    }

    private fun DataInputStream.identity() = PlayerIdentity(string(128), string(256))

    private fun validate(value: PlayerIdentity) {
        WireFormat.requireId(value.playerId)
        WireFormat.requireName(value.name)
    }

    /**
     * Here codes are limited by character count; the string writer limits them again by UTF-8
     * bytes.
     */
    private fun validateCode(code: String) =
        require(code.isNotBlank() && code.length <= MAX_CODE && code.none(Char::isISOControl))

    /**
     * Checks the revision, the own identity and, when there is a room, its ids, code, sizes and
     * people; members and bots together come to at most 15 people, and each must pass the identity
     * rules.
     */
    private fun validate(value: LobbySnapshot) {
        require(value.revision >= 0)
        validate(value.self)
        value.room?.let { room ->
            WireFormat.requireId(room.roomId)
            validateCode(room.code)
            room.sessionId?.let(WireFormat::requireId)
            // The largest cases allowed are one member with 7 bots and 8 members with no bots.
            require(room.members.size in 1..8 && room.bots.size <= 7)
            val people = room.members.map { it.identity } + room.bots
            people.forEach(::validate)
            // Ids are unique across members and bots, and the player is a member of their room.
            require(people.map { it.playerId }.distinct().size == people.size)
            require(room.members.any { it.identity.playerId == value.self.playerId })
        }
    }

    /**
     * Only bodies that carry strings need checks; the flag in SetReady and the bare tags have
     * nothing to validate.
     */
    private fun validate(value: LobbyCommand) {
        WireFormat.requireId(value.actionId)
        value.roomId?.let(WireFormat::requireId)
        when (val body = value.body) {
            is LobbyBody.JoinRoom -> validateCode(body.code)
            is LobbyBody.JoinOpenRoom -> WireFormat.requireId(body.targetRoomId)
            is LobbyBody.Rename -> WireFormat.requireName(body.name)
            else -> Unit
        }
    }

    /**
     * The revision must not be negative, and each optional field is checked only when present.
     */
    private fun validate(value: LobbyReceipt) {
        WireFormat.requireId(value.actionId)
        require(value.revision >= 0)
        value.roomId?.let(WireFormat::requireId)
        value.code?.let(::validateCode)
        value.sessionId?.let(WireFormat::requireId)
    }
}
