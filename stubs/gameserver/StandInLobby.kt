// Stand-in for the Hato game server's lobby (the real server can't be had): players by credential,
// private and open rooms, ready, sessions with filler bots run by the project's own
// ServerGameReducer, wallets with their recovery clock, quick chat and an achievements catalogue.
// Every method runs under the lobby's lock.
package ru.nordadex.game.stubs

import java.util.UUID
import kotlin.random.Random
import ru.nordadex.game.protocol.AchievementClaim
import ru.nordadex.game.protocol.AchievementSnapshot
import ru.nordadex.game.protocol.AchievementTierView
import ru.nordadex.game.protocol.AchievementView
import ru.nordadex.game.protocol.ChatFeed
import ru.nordadex.game.protocol.ChatRequest
import ru.nordadex.game.protocol.CommandBody
import ru.nordadex.game.protocol.CommandReceipt
import ru.nordadex.game.protocol.CommandSession
import ru.nordadex.game.protocol.GameCommand
import ru.nordadex.game.protocol.GamePlayer
import ru.nordadex.game.protocol.GamePresentationProjector
import ru.nordadex.game.protocol.LobbyBody
import ru.nordadex.game.protocol.LobbyCommand
import ru.nordadex.game.protocol.LobbyError
import ru.nordadex.game.protocol.LobbyMember
import ru.nordadex.game.protocol.LobbyReceipt
import ru.nordadex.game.protocol.LobbySnapshot
import ru.nordadex.game.protocol.ObserverSnapshot
import ru.nordadex.game.protocol.ObserverSnapshotProjector
import ru.nordadex.game.protocol.OnlineWallet
import ru.nordadex.game.protocol.OpenRoomDirectory
import ru.nordadex.game.protocol.OpenRoomSummary
import ru.nordadex.game.protocol.PlayerIdentity
import ru.nordadex.game.protocol.PlayerKind
import ru.nordadex.game.protocol.PlayerSnapshot
import ru.nordadex.game.protocol.PresentationCursor
import ru.nordadex.game.protocol.PresentationFeed
import ru.nordadex.game.protocol.PrivateRoom
import ru.nordadex.game.protocol.QuickChatRelay
import ru.nordadex.game.protocol.RoomVisibility
import ru.nordadex.game.protocol.ServerGameReducer
import ru.nordadex.game.protocol.ServerGameState
import ru.nordadex.game.protocol.WalletRecoverySnapshot
import ru.nordadex.game.rules.BotDifficulty
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.LocalGame
import ru.nordadex.game.rules.WalletRecovery

/** The request can't be served: [status] is the HTTP status the client reads. */
class Refusal(val status: Int) : Exception()

class StandInLobby(private val clock: () -> Long, private val fast: Boolean = false) {
    private class Account(val id: String, var name: String) {
        var balance = 20
        var topUpUsed = false
        var anchor: Long? = null
        var rounds = 0
        var captured = 0
        val claimed = mutableSetOf<Pair<String, Int>>()
        val journal = mutableMapOf<String, Pair<LobbyCommand, LobbyReceipt>>()
    }

    private class Member(val account: Account, var ready: Boolean = false, var waiting: Boolean = false)

    private class Room(val id: String, val code: String, val visibility: RoomVisibility) {
        val members = mutableListOf<Member>()
        var session: CommandSession<ServerGameState>? = null
        var countedRound = 0
    }

    private class Tier(val target: Int, val reward: Int)
    private class Achievement(val id: String, val title: String, val description: String, val special: Boolean, val art: List<String>, val tiers: List<Tier>, val progress: (Account) -> Long)

    private val catalogue = listOf(
        Achievement("welcome", "Знакомство", "Войти в онлайн", false, listOf("1-1"), listOf(Tier(1, 20))) { 1 },
        Achievement("rounds", "Кон за коном", "Сыграть коны", false, listOf("8-1"), listOf(Tier(1, 20), Tier(10, 40), Tier(50, 100))) { it.rounds.toLong() },
        Achievement("captures", "Собиратель", "Забрать карты со стола", true, listOf("11-1", "11-2"), listOf(Tier(20, 20), Tier(200, 60))) { it.captured.toLong() },
    )

    private val accounts = mutableMapOf<String, Account>()
    private val rooms = mutableListOf<Room>()
    private val chat = QuickChatRelay()
    private val random = Random(System.nanoTime())
    private var revision = 0L

    private fun account(credential: String) = accounts[credential] ?: throw Refusal(401)
    private fun roomOf(account: Account) = rooms.firstOrNull { room -> room.members.any { it.account === account } }
    private fun member(room: Room, account: Account) = room.members.first { it.account === account }
    private fun seated(room: Room, account: Account) = room.session?.players?.any { it.playerId == account.id } == true
    private fun running(room: Room) = room.session?.takeIf { it.game.local.phase != GamePhase.ENDED }
    private fun identity(account: Account) = PlayerIdentity(account.id, account.name)

    @Synchronized
    fun register(credential: String, name: String): PlayerIdentity {
        val account = accounts.getOrPut(credential) { Account(UUID.randomUUID().toString(), name).also { revision++ } }
        // The credential belongs to a player under another name.
        if (account.name != name) throw Refusal(409)
        return identity(account)
    }

    @Synchronized
    fun identity(credential: String) = identity(account(credential))

    @Synchronized
    fun snapshot(credential: String): LobbySnapshot {
        val account = account(credential)
        val room = roomOf(account)
        return LobbySnapshot(revision, identity(account), room?.let(::view), OnlineWallet(balance(account, room), account.topUpUsed))
    }

    /** The balance of a seated player is the one at the table. */
    private fun balance(account: Account, room: Room?): Int {
        val session = room?.let(::running) ?: return account.balance
        val seat = session.players.indexOfFirst { it.playerId == account.id }
        return if (seat < 0) account.balance else session.game.local.balances[seat]
    }

    private fun view(room: Room) = PrivateRoom(
        roomId = room.id,
        code = room.code,
        members = room.members.map { LobbyMember(identity(it.account), it.ready, it.waiting) },
        sessionId = running(room)?.sessionId,
        bots = running(room)?.players.orEmpty().filter { it.kind == PlayerKind.BOT }.map { PlayerIdentity(it.playerId, it.name) },
        visibility = room.visibility,
    )

    @Synchronized
    fun walletClock(credential: String): WalletRecoverySnapshot {
        val account = account(credential)
        val balance = balance(account, roomOf(account))
        return WalletRecoverySnapshot(balance, clock(), account.anchor?.takeIf { balance < WalletRecovery.LIMIT }?.plus(WalletRecovery.INTERVAL_MILLIS))
    }

    @Synchronized
    fun openRooms(): OpenRoomDirectory = OpenRoomDirectory(revision, rooms.filter { it.visibility == RoomVisibility.OPEN && it.members.size < 8 }.map { room ->
        val session = running(room)
        OpenRoomSummary(
            roomId = room.id,
            name = "Комната ${room.members.first().account.name}",
            humans = room.members.count { !it.waiting },
            waiting = if (session == null) 0 else room.members.count { it.waiting },
            bots = session?.players.orEmpty().count { it.kind == PlayerKind.BOT },
            playing = session != null,
        )
    })

    @Synchronized
    fun send(credential: String, command: LobbyCommand): LobbyReceipt {
        val account = account(credential)
        account.journal[command.actionId]?.let { (previous, receipt) ->
            return if (previous == command) receipt else LobbyReceipt(command.actionId, revision, LobbyError.ACTION_ID_REUSED)
        }
        val receipt = apply(account, command)
        if (receipt.accepted) revision++
        return receipt.copy(revision = revision).also { account.journal[command.actionId] = command to it }
    }

    private fun apply(account: Account, command: LobbyCommand): LobbyReceipt {
        fun refused(error: LobbyError) = LobbyReceipt(command.actionId, revision, error)
        fun accepted(room: Room?) = LobbyReceipt(command.actionId, revision, null, room?.id, room?.code, room?.let(::running)?.sessionId)
        val current = roomOf(account)
        return when (val body = command.body) {
            LobbyBody.CreateRoom, LobbyBody.CreateOpenRoom -> {
                if (current != null) return refused(LobbyError.ALREADY_IN_ROOM)
                val visibility = if (body == LobbyBody.CreateOpenRoom) RoomVisibility.OPEN else RoomVisibility.CLOSED
                val room = Room(UUID.randomUUID().toString(), newCode(), visibility)
                room.members += Member(account)
                rooms += room
                accepted(room)
            }
            is LobbyBody.JoinRoom, is LobbyBody.JoinOpenRoom -> {
                if (current != null) return refused(LobbyError.ALREADY_IN_ROOM)
                val room = if (body is LobbyBody.JoinRoom) rooms.firstOrNull { it.code == body.code.trim().uppercase() }
                else rooms.firstOrNull { it.id == (body as LobbyBody.JoinOpenRoom).targetRoomId && it.visibility == RoomVisibility.OPEN }
                if (room == null) return refused(LobbyError.ROOM_NOT_FOUND)
                if (room.members.size >= 8) return refused(LobbyError.ROOM_FULL)
                // While a session runs, a newcomer waits for a seat: a filler bot's, at the next round.
                room.members += Member(account, waiting = running(room) != null)
                accepted(room)
            }
            LobbyBody.LeaveRoom -> {
                if (current == null) return refused(LobbyError.NOT_IN_ROOM)
                if (command.roomId != null && command.roomId != current.id) return refused(LobbyError.STALE_ROOM)
                leave(current, account)
                accepted(null)
            }
            is LobbyBody.SetReady -> {
                if (current == null) return refused(LobbyError.NOT_IN_ROOM)
                if (command.roomId != null && command.roomId != current.id) return refused(LobbyError.STALE_ROOM)
                if (running(current) != null) return refused(LobbyError.GAME_IN_PROGRESS)
                member(current, account).ready = body.ready
                if (current.members.all { it.ready }) start(current)
                accepted(current)
            }
            is LobbyBody.Rename -> {
                if (current != null) return refused(LobbyError.ALREADY_IN_ROOM)
                account.name = body.name
                accepted(null)
            }
        }
    }

    private fun newCode(): String {
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val code = String(CharArray(5) { letters[random.nextInt(letters.length)] })
            if (rooms.none { it.code == code }) return code
        }
    }

    /** Seats the ready members with filler bots up to five players and deals the first round. */
    private fun start(room: Room) {
        val now = clock()
        val humans = room.members.map { it.account }
        val bots = List((5 - humans.size).coerceAtLeast(0)) { GamePlayer(UUID.randomUUID().toString(), "Бот ${humans.size + it + 1}", PlayerKind.BOT) }
        val players = humans.map { GamePlayer(it.id, it.name) } + bots
        val initial = LocalGame.new(BotDifficulty.MEDIUM, now, fast, random, players.size)
        room.session = ServerGameReducer.create(
            UUID.randomUUID().toString(), players,
            initial.copy(balances = humans.map { it.balance } + bots.map { 20 }, topUpUsed = humans.map { it.topUpUsed } + bots.map { false }),
            now, random.nextLong(),
        )
        room.countedRound = 0
        room.members.forEach { it.waiting = false }
    }

    private fun leave(room: Room, account: Account) {
        val session = running(room)
        if (session != null && seated(room, account)) {
            settleWallet(session, account)
            val command = GameCommand(session.sessionId, "leave-${UUID.randomUUID()}", null, CommandBody.LeaveSession)
            room.session = ServerGameReducer.receive(session, account.id, command, clock()).session
        }
        room.members.removeAll { it.account === account }
        if (room.members.isEmpty()) rooms -= room
    }

    private fun settleWallet(session: CommandSession<ServerGameState>, account: Account) {
        val seat = session.players.indexOfFirst { it.playerId == account.id }
        if (seat < 0) return
        account.balance = session.game.local.balances[seat]
        account.topUpUsed = session.game.local.topUpUsed[seat]
    }

    private fun session(credential: String): Pair<Account, Room> {
        val account = account(credential)
        val room = roomOf(account) ?: throw Refusal(409)
        if (running(room) == null || !seated(room, account)) throw Refusal(409)
        return account to room
    }

    @Synchronized
    fun receive(credential: String, command: GameCommand): CommandReceipt {
        val (account, room) = session(credential)
        val result = ServerGameReducer.receive(room.session!!, account.id, command, clock())
        room.session = result.session
        return result.receipt
    }

    @Synchronized
    fun heartbeat(credential: String) {
        val (account, room) = session(credential)
        room.session = ServerGameReducer.heartbeat(room.session!!, account.id, clock())
    }

    @Synchronized
    fun gameSnapshot(credential: String): PlayerSnapshot {
        val (account, room) = session(credential)
        return ServerGameReducer.snapshot(room.session!!, account.id, clock())
    }

    @Synchronized
    fun events(credential: String, cursor: PresentationCursor): PresentationFeed {
        val (account, room) = session(credential)
        if (cursor.sessionId != room.session!!.sessionId) throw Refusal(409)
        return GamePresentationProjector.feed(room.session!!, account.id, cursor, clock())
    }

    @Synchronized
    fun observe(credential: String): ObserverSnapshot {
        val account = account(credential)
        val room = roomOf(account) ?: throw Refusal(409)
        val session = running(room)
        if (session == null || seated(room, account)) throw Refusal(409)
        return ObserverSnapshotProjector.project(room.id, session, clock())
    }

    @Synchronized
    fun chat(credential: String, request: ChatRequest): ChatFeed {
        val (account, room) = session(credential)
        val session = room.session!!
        if (request.sessionId != session.sessionId) throw Refusal(409)
        val members = session.players.filter { it.kind == PlayerKind.HUMAN }.map { it.playerId }.toSet()
        return try {
            chat.exchange(session.sessionId, account.id, members, request.phrase, clock())
        } catch (_: IllegalArgumentException) {
            throw Refusal(429)
        }
    }

    @Synchronized
    fun achievements(credential: String, claim: AchievementClaim?): AchievementSnapshot {
        val account = account(credential)
        val room = roomOf(account)
        // Rewards are taken between games only.
        val canClaim = room?.let(::running)?.takeIf { seated(room, account) } == null
        if (claim != null) {
            val achievement = catalogue.firstOrNull { it.id == claim.achievementId } ?: throw Refusal(409)
            val tier = achievement.tiers.firstOrNull { it.target == claim.target } ?: throw Refusal(409)
            val key = achievement.id to tier.target
            if (!canClaim || key in account.claimed || achievement.progress(account) < tier.target) throw Refusal(409)
            account.claimed += key
            account.balance = Math.addExact(account.balance, tier.reward)
            revision++
        }
        return AchievementSnapshot(canClaim, balance(account, room), catalogue.map { achievement ->
            AchievementView(
                achievement.id, achievement.title, achievement.description, achievement.special, achievement.art,
                achievement.progress(account),
                achievement.tiers.map { AchievementTierView(it.target, it.reward, (achievement.id to it.target) in account.claimed) },
            )
        })
    }

    /** The clock's tick: recovers wallets and advances every running game, seating waiting members. */
    @Synchronized
    fun tick() {
        val now = clock()
        for (account in accounts.values) {
            val room = roomOf(account)
            val session = room?.let(::running)
            if (session != null && seated(room, account)) {
                val seat = session.players.indexOfFirst { it.playerId == account.id }
                val recovered = WalletRecovery.apply(session.game.local.balances[seat], account.anchor, now)
                account.anchor = recovered.anchor
                if (recovered.amount > 0) room.session = ServerGameReducer.recoverWallets(session, mapOf(account.id to recovered.amount), now)
            } else {
                val recovered = WalletRecovery.apply(account.balance, account.anchor, now)
                account.balance = recovered.balance
                account.anchor = recovered.anchor
            }
        }
        for (room in rooms) {
            val session = running(room) ?: continue
            // A player who left this session can't be seated in it again.
            val arrivals = room.members.filter { it.waiting && it.account.id !in session.game.formerPlayerIds }.map {
                ServerGameReducer.Arrival(GamePlayer(it.account.id, it.account.name), OnlineWallet(it.account.balance, it.account.topUpUsed))
            }
            val next = ServerGameReducer.advance(session, now, arrivals)
            room.session = next
            room.members.filter { it.waiting && seated(room, it.account) }.forEach { it.waiting = false; revision++ }
            count(room, next)
            if (next.game.local.phase == GamePhase.ENDED) {
                room.members.forEach { settleWallet(next, it.account); it.ready = false }
                revision++
            }
        }
    }

    /** Counts each finished round once for the achievements of the humans who played it. */
    private fun count(room: Room, session: CommandSession<ServerGameState>) {
        val local = session.game.local
        if (local.phase != GamePhase.READY || room.countedRound == local.round) return
        room.countedRound = local.round
        for (seat in local.seats) {
            val account = accounts.values.firstOrNull { it.id == session.players[seat].playerId } ?: continue
            account.rounds++
            account.captured += local.captured[seat].size
        }
    }
}
