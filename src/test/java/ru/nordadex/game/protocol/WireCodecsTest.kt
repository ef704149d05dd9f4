/*
 * Checks LobbyWireCodec and GameWireCodec in two ways. Each value, once encoded and decoded again,
 * must equal itself. Bad values on encode, or damaged bytes on decode, must raise
 * IllegalArgumentException through the rejects helper. Lobby values are built by hand, while game
 * snapshots come from a five-player session that ServerGameReducer creates over a new LocalGame.
 * Damaged input is made by overwriting single bytes or ints in copies of valid encodings, so each
 * refusal is tested against a message that is otherwise well formed.
 */
package ru.nordadex.game.protocol

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import ru.nordadex.game.rules.BotDifficulty
import ru.nordadex.game.rules.LocalGame

class WireCodecsTest {
    /**
     * Passes only when the block throws IllegalArgumentException; JUnit's assertThrows fails the
     * test when nothing is thrown or when an exception of another type comes out.
     */
    private fun rejects(block: () -> Unit) {
        assertThrows(IllegalArgumentException::class.java) { block() }
    }

    /**
     * The player whose view the lobby snapshots are written from; the crowd cases below show that
     * this player must be a member of the snapshot's room.
     */
    private val self = PlayerIdentity("p-1", "Аня")

    @Test
    fun lobbyMessagesRoundTrip() {
        assertEquals("Аня", LobbyWireCodec.decodeRegistration(LobbyWireCodec.encodeRegistration("Аня")))
        assertEquals(self, LobbyWireCodec.decodeIdentity(LobbyWireCodec.encodeIdentity(self)))
        // waitingForSeat, sessionId, bots and visibility get non-default values here, so the round
        // trip proves those fields are written and read back rather than defaulted.
        val room = PrivateRoom(
            "room-1", "ABCD", listOf(LobbyMember(self, ready = true), LobbyMember(PlayerIdentity("p-2", "Боря"), false, waitingForSeat = true)),
            sessionId = "s-1", bots = listOf(PlayerIdentity("b-1", "Бот 2")), visibility = RoomVisibility.OPEN,
        )
        // A negative balance of -3 with the top-up flag set must come back unchanged, so the
        // wallet encoding keeps the sign.
        val snapshot = LobbySnapshot(7, self, room, OnlineWallet(-3, topUpUsed = true))
        assertEquals(snapshot, LobbyWireCodec.decodeSnapshot(LobbyWireCodec.encodeSnapshot(snapshot)))
        // Seven lobby bodies, objects and classes with arguments alike, each wrapped with the same
        // action id and room id, must decode to a command equal to the one sent.
        for (body in listOf(LobbyBody.CreateRoom, LobbyBody.CreateOpenRoom, LobbyBody.JoinRoom("ABCD"), LobbyBody.JoinOpenRoom("room-2"), LobbyBody.LeaveRoom, LobbyBody.SetReady(true), LobbyBody.Rename("Вера"))) {
            val command = LobbyCommand("a-1", body, "room-1")
            assertEquals(command, LobbyWireCodec.decodeCommand(LobbyWireCodec.encodeCommand(command)))
        }
        // A refused receipt still carries a room code, so the error and the code are encoded side
        // by side.
        val receipt = LobbyReceipt("a-1", 8, LobbyError.ROOM_NOT_FOUND, code = "ABCD")
        assertEquals(receipt, LobbyWireCodec.decodeReceipt(LobbyWireCodec.encodeReceipt(receipt)))
    }

    @Test
    fun lobbyCodecRefusesBadNamesAndBadMessages() {
        rejects { LobbyWireCodec.encodeRegistration(" ") }
        rejects { LobbyWireCodec.encodeRegistration("Аня\nБоря") }
        rejects { LobbyWireCodec.encodeRegistration("я".repeat(129)) } // 258 UTF-8 bytes
        rejects { LobbyWireCodec.encodeRegistration("a".repeat(257)) }
        rejects { LobbyWireCodec.encodeRegistration("\uD800") }
        val bytes = LobbyWireCodec.encodeIdentity(self)
        // One trailing byte and one missing byte are both refused, so decoding must consume the
        // input exactly.
        rejects { LobbyWireCodec.decodeIdentity(bytes + 0) }
        rejects { LobbyWireCodec.decodeIdentity(bytes.copyOf(bytes.size - 1)) }
        // A zeroed first byte, and the int at offset 4 overwritten, each make an otherwise valid
        // identity unreadable.
        rejects { LobbyWireCodec.decodeIdentity(bytes.copyOf().also { it[0] = 0 }) }
        rejects { LobbyWireCodec.decodeIdentity(bytes.copyOf().also { ByteBuffer.wrap(it).putInt(4, 4) }) }
        // A registration is not an identity.
        rejects { LobbyWireCodec.decodeIdentity(LobbyWireCodec.encodeRegistration("Аня")) }
        // A room of nine members is over the limit, and a player outside their own room is refused.
        val crowd = List(9) { LobbyMember(PlayerIdentity("p-$it", "n$it"), true) }
        rejects { LobbyWireCodec.encodeSnapshot(LobbySnapshot(1, PlayerIdentity("p-0", "n0"), PrivateRoom("r", "C", crowd))) }
        rejects { LobbyWireCodec.encodeSnapshot(LobbySnapshot(1, self, PrivateRoom("r", "C", crowd.take(1)))) }
        // A member count over the limit is refused when read: header, revision, self, flag, room id, code.
        val one = LobbyWireCodec.encodeSnapshot(LobbySnapshot(1, self, PrivateRoom("room-1", "ABCD", listOf(LobbyMember(self, true)))))
        // The offset is traced from the strings, each a four-byte length plus its UTF-8 bytes:
        // self is 4+3 for "p-1" plus 4+6 for "Аня" = 17, "room-1" is 4+6 = 10 and "ABCD" is 4+4 =
        // 8. The member count written there is set to 9.
        rejects { LobbyWireCodec.decodeSnapshot(one.copyOf().also { ByteBuffer.wrap(it).putInt(9 + 8 + 17 + 1 + 10 + 8, 9) }) }
    }

    /**
     * Five players, the human p-1 first and four bots; the session is created at time 1_000 with
     * seed 42 and is viewed by p-1 at 1_500.
     */
    private fun snapshot(): PlayerSnapshot {
        val players = listOf(GamePlayer("p-1", "Аня")) + List(4) { GamePlayer("b-$it", "Бот ${it + 2}", PlayerKind.BOT) }
        val session = ServerGameReducer.create("s-1", players, LocalGame.new(BotDifficulty.MEDIUM, 1_000), 1_000, 42)
        return ServerGameReducer.snapshot(session, "p-1", 1_500)
    }

    @Test
    fun gameMessagesRoundTrip() {
        val bodies = listOf(
            CommandBody.RequestTopUp, CommandBody.Participate(true), CommandBody.PlayCard("1-1"), CommandBody.ChooseCapture("1-2"),
            CommandBody.ProposeReseat, CommandBody.VoteReseat("b-1", false), CommandBody.LeaveSession, CommandBody.ReturnToGame,
        )
        for (body in bodies) {
            // protocolVersion is passed explicitly as 2, so a non-default version is part of the
            // round trip.
            val command = GameCommand("s-1", "a-1", "t-1", body, protocolVersion = 2)
            assertEquals(command, GameWireCodec.decodeCommand(GameWireCodec.encodeCommand(command)))
        }
        val receipt = CommandReceipt("s-1", "a-1", 3, CommandError.STALE_TURN)
        assertEquals(receipt, GameWireCodec.decodeReceipt(GameWireCodec.encodeReceipt(receipt)))
        // The copy fills leavingPlayerIds, an open reseat ballot and nextReseatAt, so these fields
        // hold values to compare after the trip.
        val snapshot = snapshot().copy(
            leavingPlayerIds = setOf("p-1"), reseatBallot = ReseatVoting.open("ballot", listOf("p-1"), 1_000), nextReseatAt = 9_000,
        )
        assertEquals(snapshot, GameWireCodec.decodeSnapshot(GameWireCodec.encodeSnapshot(snapshot)))
    }

    @Test
    fun gameCodecRefusesBadMessages() {
        val snapshot = snapshot()
        val bytes = GameWireCodec.encodeSnapshot(snapshot)
        // An extra trailing byte, and the int at offset 4 changed to 2, are refused on decode.
        rejects { GameWireCodec.decodeSnapshot(bytes + 1) }
        rejects { GameWireCodec.decodeSnapshot(bytes.copyOf().also { ByteBuffer.wrap(it).putInt(4, 2) }) }
        // Snapshot bytes given to the receipt decoder are refused, so a message of one kind can't
        // be read as another.
        rejects { GameWireCodec.decodeReceipt(bytes) }
        // Encoding checks the values as well: 49 hand cards, a self id not among the players, one
        // of the five players dropped, and a blank action id are each refused.
        rejects { GameWireCodec.encodeSnapshot(snapshot.copy(ownHandCardIds = List(49) { "1-1" })) }
        rejects { GameWireCodec.encodeSnapshot(snapshot.copy(selfPlayerId = "stranger")) }
        rejects { GameWireCodec.encodeSnapshot(snapshot.copy(players = snapshot.players.take(4))) }
        rejects { GameWireCodec.encodeCommand(GameCommand("s-1", " ", null, CommandBody.LeaveSession)) }
    }
}
