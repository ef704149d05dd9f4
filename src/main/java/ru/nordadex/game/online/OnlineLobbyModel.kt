/*
 * Backs the online lobby and game table UI: every Compose-visible property is written only on the
 * main thread, while network calls run on two single-thread executors, one for lobby, game and
 * achievement requests and one for chat. Lobby and game requests go through run, which allows one
 * request in flight plus at most one queued follow-up and posts each Result back to the main
 * Handler, where it is merged into state. renderEpoch and baseline tie results to the moment they
 * were requested, so answers that arrive after a backgrounding or reset lose their animations and
 * force a full resync. Chat keeps its own in-flight flag and one-phrase queue.
 */
package ru.nordadex.game.online

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Executors
import javax.net.ssl.SSLException
import ru.nordadex.game.BuildConfig
import ru.nordadex.game.protocol.AchievementClaim
import ru.nordadex.game.protocol.AchievementSnapshot
import ru.nordadex.game.protocol.ChatBubble
import ru.nordadex.game.protocol.ChatFeed
import ru.nordadex.game.protocol.ChatRequest
import ru.nordadex.game.protocol.CommandBody
import ru.nordadex.game.protocol.LobbyBody
import ru.nordadex.game.protocol.LobbySnapshot
import ru.nordadex.game.protocol.ObserverSnapshot
import ru.nordadex.game.protocol.OpenRoomDirectory
import ru.nordadex.game.protocol.PresentationFrame
import ru.nordadex.game.protocol.PresentationUpdate
import ru.nordadex.game.protocol.QuickChatPhrase
import ru.nordadex.game.rules.GamePhase

class OnlineLobbyModel @JvmOverloads constructor(
    app: Application,
    private val store: ProfileStore = AndroidProfileStore(app),
) : AndroidViewModel(app) {
    internal val feedback = OnlineFeedback()
    internal val yagiNotices = OnlineYagiNotices()
    private val session = OnlineSession(store, { AndroidLobbyClient(it, BuildConfig.DEBUG) }, BuildConfig.DEBUG)
    private val game = OnlineGameSession(store, gateway = { AndroidLobbyClient(it, BuildConfig.DEBUG) })
    private val worker = Executors.newSingleThreadExecutor()
    private val chatWorker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val clock = OnlineClock()
    /**
     * Holds at most one pending action while a request is in flight; run ignores any further
     * queued action until this one has started.
     */
    private var queuedAction: (() -> Result)? = null
    private var inFlight = false
    private var cleared = false
    /**
     * Volatile because worker threads read and clear it through takeBaselineSync while the main
     * thread sets it. When it is true, the next game.sync is sent with reset = true.
     */
    @Volatile private var baseline = true
    /**
     * Session id and round of the settlement whose opening balances are currently stored.
     */
    private var settlementKey: Pair<String, Int>? = null
    private var chatReceivedAt = 0L
    /**
     * Starting at -10 000 makes the 10 s cooldown in chatReady count as already elapsed, because
     * elapsedRealtime is never negative.
     */
    private var chatSentAt = -10_000L
    private var chatInFlight = false
    private var queuedChat: QuickChatPhrase? = null
    var snapshot by mutableStateOf<LobbySnapshot?>(null)
        private set
    var openRooms by mutableStateOf<OpenRoomDirectory?>(null)
        private set
    var presentation by mutableStateOf<PresentationUpdate?>(null)
        private set
    var achievements by mutableStateOf<AchievementSnapshot?>(null)
        private set
    var achievementBusy by mutableStateOf(false)
        private set
    var achievementError by mutableStateOf<String?>(null)
        private set
    var chatFeed by mutableStateOf<ChatFeed?>(null)
        private set
    var chatAvailable by mutableStateOf(true)
        private set
    var chatBusy by mutableStateOf(false)
        private set
    var chatError by mutableStateOf<String?>(null)
        private set
    var observerSnapshot by mutableStateOf<ObserverSnapshot?>(null)
        private set
    var presentationGeneration by mutableLongStateOf(0L)
        private set
    var lastSettlement by mutableStateOf<PresentationFrame?>(null)
        private set
    var settlementOpeningBalances by mutableStateOf<Map<String, Int>>(emptyMap())
        private set
    var tableHidden by mutableStateOf(false)
        private set
    var hasProfile by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var transientNotice by mutableStateOf<String?>(null)
        private set
    var reconnecting by mutableStateOf(false)
        private set
    /**
     * Deadline on the elapsedRealtime clock until which connectionNotice reports a restored
     * connection.
     */
    private var restoredUntil by mutableLongStateOf(0L)
    var initialized by mutableStateOf(false)
        private set

    /**
     * The 10 s cooldown only starts after a successful send. For example, a phrase sent at 50 000
     * ms allows the next one at 60 000 ms.
     */
    fun chatReady(): Boolean = foreground && chatAvailable && !chatBusy && !reconnecting &&
        SystemClock.elapsedRealtime() - chatSentAt >= 10_000L

    /**
     * Estimates server time as the feed's serverNow plus local time elapsed since receipt, clamped
     * at zero. A bubble stays visible for 4 s: with serverNow 1 000 and 1 500 ms elapsed, a bubble
     * sent at 0 shows (2 500), but one sent at -2 000 does not (4 500).
     */
    fun visibleChats(sessionId: String): List<ChatBubble> {
        val feed = chatFeed?.takeIf { it.sessionId == sessionId && foreground } ?: return emptyList()
        val now = feed.serverNow + (SystemClock.elapsedRealtime() - chatReceivedAt).coerceAtLeast(0L)
        return feed.bubbles.filter { now - it.sentAt in 0L until 4_000L }
    }

    fun pollChat() = exchangeChat(phrase = null)

    /**
     * A phrase sent while a poll is in flight replaces any earlier queued phrase, so only the
     * latest is delivered.
     */
    fun sendChat(phrase: QuickChatPhrase) {
        if (!chatReady()) return
        chatBusy = true
        if (chatInFlight) queuedChat = phrase else exchangeChat(phrase)
    }

    /**
     * A null phrase is a poll. A call that cannot start because of a missing session clears
     * chatBusy, so the send button is released.
     */
    private fun exchangeChat(phrase: QuickChatPhrase?) {
        if (cleared || chatInFlight || !foreground) return
        val sessionId = presentation?.current?.snapshot?.sessionId
        if (sessionId == null) { chatBusy = false; return }
        // Captured so that a reply which arrives after a backgrounding or reset is not applied.
        val requestEpoch = renderEpoch
        chatInFlight = true
        chatWorker.execute {
            var feed: ChatFeed? = null
            var problem: String? = null
            try {
                val profile = store.load() ?: throw IllegalStateException()
                feed = AndroidLobbyClient(profile, BuildConfig.DEBUG).chat(ChatRequest(sessionId, phrase))
                // Every bubble must come from a player seated at the current table.
                require(feed == null || feed.sessionId == sessionId && feed.bubbles.all { bubble ->
                    presentation?.current?.snapshot?.players?.any { it.player.playerId == bubble.playerId } == true
                })
            } catch (e: Exception) {
                // A failed exchange is an error, not a server without chat: an invalid feed is
                // dropped and chat availability is kept.
                feed = null
                problem = "Не удалось отправить фразу. Попробуйте ещё раз."
            }
            // Copied into vals so the main-thread callback sees fixed values.
            val result = feed
            val message = problem
            main.post {
                if (cleared) return@post
                chatInFlight = false
                chatBusy = false
                // The feed is applied only while the app is in the foreground, the epoch is
                // unchanged and the table is still the same session.
                if (foreground && renderEpoch == requestEpoch && presentation?.current?.snapshot?.sessionId == sessionId) {
                    if (result != null) {
                        chatFeed = result
                        chatReceivedAt = SystemClock.elapsedRealtime()
                        chatAvailable = true
                    } else if (message == null) {
                        chatAvailable = false
                    }
                    if (phrase != null) {
                        // Errors are surfaced only for sends. A poll failure leaves chatError as
                        // it was.
                        chatError = message ?: if (result == null) "Чат пока недоступен на сервере." else null
                        if (result != null) chatSentAt = SystemClock.elapsedRealtime()
                    }
                }
                // A queued phrase is sent only while the same foreground epoch holds; otherwise it
                // is dropped and chatBusy stays false.
                queuedChat?.also { next -> queuedChat = null; if (foreground && renderEpoch == requestEpoch) { chatBusy = true; exchangeChat(next) } }
            }
        }
    }
    fun hideTable() { tableHidden = true }
    fun showTable() { tableHidden = false }
    /**
     * During the 5 s window after a reconnect, the message varies with whether the player appears
     * in returningPlayerIds.
     */
    fun connectionNotice(): String? = when {
        reconnecting -> "Восстанавливаем соединение"
        SystemClock.elapsedRealtime() < restoredUntil -> {
            val view = presentation?.current?.snapshot
            if (view?.returningPlayerIds?.contains(view.selfPlayerId) == true) {
                "Соединение восстановлено · вернётесь со следующего кона"
            } else "Соединение восстановлено"
        }
        else -> null
    }
    /**
     * Going to the background bumps the epoch and forces a baseline resync, so results still in
     * flight lose their effects. Animations and announcements already shown are cleared at once.
     */
    fun onForegroundChanged(active: Boolean) {
        foreground = active
        if (!active) {
            renderEpoch += 1L; baseline = true
            presentation = presentation?.copy(animations = emptyList(), announcements = emptyList())
        }
    }
    /**
     * Same invalidation as backgrounding, without touching the current presentation.
     */
    fun resetPresentation() { renderEpoch += 1L; baseline = true }
    fun serverNow(): Long = clock.now(SystemClock.elapsedRealtime())
    private var achievementInFlight = false
    @Volatile private var renderEpoch = 0L
    var foreground by mutableStateOf(false)
        private set
    private var transientNoticeGeneration = 0L
    /**
     * Kotlin runs this only after every property declared above has been initialized, so the
     * refresh it starts sees initialized state.
     */
    init {
        refresh()
    }

    /**
     * A game sync happens only when the player holds a seat in a room with a session, and the
     * open-room directory is fetched only when there is no room. If the game is unavailable but a
     * fresh lobby still reports the same session, the error is rethrown to avoid looping.
     * Otherwise the lobby is rebuilt from the fresh snapshot with a baseline sync.
     */
    private fun lobbyResult(view: LobbySnapshot): Result {
        val expected = view.room?.takeUnless { it.waiting(view.self.playerId) }?.sessionId
        return try {
            Result(
                lobby = view,
                game = expected?.let { game.sync(it, reset = takeBaselineSync()) },
                directory = if (view.room == null) session.openRooms() else null,
            )
        } catch (unavailable: OnlineGameUnavailable) {
            val fresh = session.refresh()
            if (fresh.room?.sessionId == expected) throw unavailable
            baseline = true
            lobbyResult(fresh)
        }
    }
    /**
     * Reads and clears baseline, so only one sync per invalidation is sent as a reset.
     */
    private fun takeBaselineSync(): Boolean { val value = baseline; baseline = false; return value }

    /**
     * Without a stored profile the result is empty. recoverPending receives a lobby refresher, and
     * the lobby is then refreshed again to build the result.
     */
    private fun refreshResult(): Result = if (!session.hasProfile()) Result(null, null) else {
        game.recoverPending { session.refresh() }
        lobbyResult(session.refresh())
    }

    fun connect(endpoint: String, name: String) = run { lobbyResult(session.connect(endpoint, name)) }
    fun refreshRoom() = run { refreshResult() }
    fun refresh() = refreshRoom()
    /**
     * Runs on the shared worker but outside run's inFlight gate, so the task is executed in
     * submission order among lobby requests. achievementInFlight limits achievement requests to
     * one at a time.
     */
    fun loadAchievements(claim: AchievementClaim? = null) {
        if (cleared || achievementInFlight) return
        if (!hasProfile) {
            achievements = null; achievementError = null; achievementBusy = false; return
        }
        val expectedEpoch = renderEpoch
        achievementInFlight = true
        achievementBusy = true; achievementError = null
        worker.execute {
            var result: AchievementSnapshot? = null
            var refreshed: LobbySnapshot? = null
            var problem: String? = null
            try {
                val profile = store.load() ?: throw OnlineProblem("Сначала войдите в онлайн, чтобы открыть достижения.")
                result = AndroidLobbyClient(profile, BuildConfig.DEBUG).achievements(claim)
                // A claim also reloads the lobby snapshot.
                if (claim != null) refreshed = session.refresh()
            } catch (error: Exception) {
                problem = when (error) {
                    is OnlineProblem -> error.message
                    is SSLException -> "Не удалось установить защищённое соединение. Попробуйте позже."
                    is SocketTimeoutException, is ConnectException, is UnknownHostException, is SocketException ->
                        "Нет связи с сервером. Данные сохранены. Попробуйте ещё раз."
                    else -> "Не удалось загрузить достижения. Данные сохранены. Попробуйте ещё раз."
                }
            }
            val loaded = result
            val freshLobby = refreshed
            val message = problem
            main.post {
                // Reset before the cleared check, so the flag never stays set.
                achievementInFlight = false
                if (cleared) return@post
                achievementBusy = false
                // Stale results only clear the busy flag; their data and error are discarded.
                if (renderEpoch != expectedEpoch) return@post
                loaded?.let { achievements = it }
                freshLobby?.let { snapshot = it }
                achievementError = message
            }
        }
    }
    /**
     * Background polls leave busy false, so the UI shows no spinner.
     */
    fun pollRoom() = run(background = true) { refreshResult() }
    /**
     * Runs only while the player waits in a room that has a session. A snapshot for another room,
     * or one that is no longer waiting, is treated as unavailable and falls back to a full
     * refresh.
     */
    fun pollObserver() {
        val room = snapshot?.room?.takeIf { it.waiting(snapshot?.self?.playerId.orEmpty()) && it.sessionId != null } ?: return
        run(background = true) {
            try {
                val profile = store.load() ?: throw OnlineProblem("Сначала войдите в онлайн, чтобы наблюдать за коном.")
                val observed = AndroidLobbyClient(profile, BuildConfig.DEBUG).observerSnapshot()
                if (observed.roomId != room.roomId || !observed.waiting) throw OnlineGameUnavailable()
                Result(null, null, observer = observed)
            } catch (unavailable: OnlineGameUnavailable) {
                refreshResult()
            }
        }
    }
    fun pollGame() {
        // Skips polling unless the player is seated at a table that has a session.
        val sessionId = snapshot?.room?.takeIf { !it.waiting(snapshot!!.self.playerId) }?.sessionId ?: return
        run(background = true) {
            runCatching { game.sync(sessionId, reset = takeBaselineSync()) }.fold(
                onSuccess = { Result(null, it) },
                onFailure = { if (it is OnlineGameUnavailable) refreshResult() else throw it },
            )
        }
    }
    /**
     * The room id is attached only to SetReady and LeaveRoom.
     */
    fun act(body: LobbyBody) {
        val room = if (body is LobbyBody.SetReady || body == LobbyBody.LeaveRoom) snapshot?.room?.roomId else null
        run(queue = true) { lobbyResult(session.act(body, room)) }
    }
    /**
     * Top-up, leave and reseat commands are sent without a turn id. Any other command needs the
     * player's own current decision and is silently dropped when there is none.
     */
    fun actGame(body: CommandBody) {
        val live = presentation?.current ?: return
        val sessionId = live.snapshot.sessionId
        val view = live.snapshot
        val decision = ownDecision(view, serverNow())
        val independent = body == CommandBody.RequestTopUp || body == CommandBody.LeaveSession ||
            body == CommandBody.ProposeReseat || body is CommandBody.VoteReseat
        val turnId = if (independent) null else decision?.turnId ?: return
        run(queue = true) {
            runCatching { game.act(sessionId, turnId, body) }.fold(
                onSuccess = { Result(null, it) },
                onFailure = { if (it is OnlineGameUnavailable) refreshResult() else throw it },
            )
        }
    }
    /**
     * Only the first queued action is kept while another request runs, and it later runs as a
     * foreground, non-queued request. A background call sets busy to false, while a foreground
     * call shows busy.
     */
    private fun run(queue: Boolean = false, background: Boolean = false, action: () -> Result) {
        if (cleared) return
        if (inFlight) {
            if (queue && queuedAction == null) {
                queuedAction = action
                busy = true
            }
            return
        }
        inFlight = true; busy = !background
        val expectedEpoch = renderEpoch
        worker.execute {
            var view: Result? = null
            var problem: String? = null
            var networkFailure = false
            var saved = hasProfile
            var confirmedRejection: String? = null
            try {
                view = try {
                    action()
                } catch (rejected: ConfirmedGameRejection) {
                    baseline = true
                    confirmedRejection = rejected.message
                    refreshResult()
                }
                if (confirmedRejection != null) view = view?.copy(transientNotice = confirmedRejection)
                saved = session.hasProfile()
            } catch (failure: Exception) {
                // Logs only the exception class chain, never messages.
                val diagnostic = generateSequence<Throwable>(failure) { it.cause }.take(6)
                    .joinToString("/") { it.javaClass.simpleName }
                Log.w("HatoConnection", "Connection failure classes: $diagnostic")
                // Only plain I/O failures count as a lost network and switch reconnecting on. The
                // three domain exceptions excluded here show their own messages instead.
                networkFailure = failure is IOException && failure !is OnlineProblem &&
                    failure !is OnlineGameUnavailable && failure !is OnlineProfileReadException
                problem = when (failure) {
                    is OnlineProblem -> failure.message
                    is OnlineGameUnavailable -> failure.message
                    is OnlineProfileReadException -> "Не удалось открыть сохранённый профиль на телефоне. Данные сохранены."
                    is SSLException -> "Не удалось установить защищённое соединение. Попробуйте подключиться позже."
                    is SocketTimeoutException, is ConnectException, is UnknownHostException, is SocketException ->
                        "Нет связи с сервером. Повторяем подключение…"
                    else -> "Не удалось прочитать ответ сервера. Профиль сохранён."
                }
                // If even the profile check fails, the profile is assumed to still exist.
                saved = try {
                    session.hasProfile()
                } catch (ignored: Exception) {
                    true
                }
            }
            val result = view
            val message = problem
            val registered = saved
            val lostNetwork = networkFailure
            // Taken on the worker when the reply is complete, so clock samples pair server time
            // with local arrival time.
            val received = SystemClock.elapsedRealtime()
            main.post {
                if (cleared) return@post
                result?.let { update ->
                    update.lobby?.let { view ->
                        view.recovery?.let { clock.sample(it.serverNowMillis, received) }
                        val previous = snapshot
                        val room = view.room
                        // The table is unhidden when a new session appears or the player moves
                        // from waiting to seated.
                        if (room?.sessionId != null && (previous?.room?.sessionId != room.sessionId ||
                                previous?.room?.waiting(view.self.playerId) == true && !room.waiting(view.self.playerId))) {
                            tableHidden = false
                        }
                        snapshot = view
                        openRooms = update.directory
                        if (view.room?.waiting(view.self.playerId) != true) observerSnapshot = null
                        // Leaving the table, or waiting for it, drops the presentation and forces
                        // a fresh baseline with a new generation.
                        if (view.room?.sessionId == null || view.room?.waiting(view.self.playerId) == true) {
                            presentation = null
                            baseline = true
                            presentationGeneration += 1L
                        }
                    }
                    update.observer?.let {
                        clock.sample(it.game.serverNowMillis, received)
                        observerSnapshot = it
                    }
                    update.game?.let { loaded ->
                        clock.sample(loaded.serverNow, received)
                        // Hides the table as soon as the player is listed as leaving.
                        if (loaded.presentation.current.snapshot.leavingPlayerIds.contains(loaded.presentation.current.snapshot.selfPlayerId)) {
                            tableHidden = true
                        }
                        (loaded.presentation.animations + loaded.presentation.current)
                            .filter { it.snapshot.hasSettlement() }.forEach { frame ->
                                val settledKey = frame.snapshot.sessionId to frame.snapshot.round
                                // A new session or round clears the stored opening balances. The
                                // first frame in SCORE, COLLECT or DISTRIBUTE then records each
                                // player's balance, and lastSettlement ends up as the last settled
                                // frame.
                                if (settlementKey != settledKey) {
                                    settlementKey = settledKey
                                    settlementOpeningBalances = emptyMap()
                                }
                                if (settlementOpeningBalances.isEmpty() && frame.snapshot.phase in
                                    setOf(GamePhase.SCORE, GamePhase.COLLECT, GamePhase.DISTRIBUTE)
                                ) settlementOpeningBalances = frame.snapshot.players.associate {
                                    it.player.playerId to it.balance
                                }
                                lastSettlement = frame
                            }
                        // A reset or a stale epoch bumps the generation, so the UI restarts its
                        // effects.
                        if (loaded.resetEffects || expectedEpoch != renderEpoch) presentationGeneration += 1L
                        // Stale or background results are applied without animations or
                        // announcements.
                        presentation = if (foreground && expectedEpoch == renderEpoch) loaded.presentation
                        else loaded.presentation.copy(animations = emptyList(), announcements = emptyList())
                    }
                    update.transientNotice?.let { message ->
                        transientNotice = message
                        // The generation check keeps an older timer from clearing a newer notice;
                        // each notice lasts 4 s.
                        transientNoticeGeneration += 1L
                        val noticeGeneration = transientNoticeGeneration
                        main.postDelayed({
                            if (!cleared && transientNoticeGeneration == noticeGeneration) transientNotice = null
                        }, 4_000L)
                    }
                }
                // Any error forces a resync and ends the restored window. Only network failures
                // mark the state as reconnecting.
                if (message != null) {
                    baseline = true
                    presentationGeneration += 1L
                    reconnecting = lostNetwork
                    restoredUntil = 0L
                } else if (result?.lobby != null || result?.game != null) {
                    // A successful lobby or game reply after reconnecting shows the restored
                    // notice for 5 s.
                    if (reconnecting) restoredUntil = received + 5_000L
                    reconnecting = false
                }
                hasProfile = registered
                error = message
                busy = false; inFlight = false; initialized = true
                // The queued action starts once this result has been applied.
                queuedAction?.also { next -> queuedAction = null; run(action = next) }
            }
        }
    }
    /**
     * Stops both workers and drops pending posts. Any callback that still runs checks cleared
     * first.
     */
    override fun onCleared() {
        cleared = true
        worker.shutdownNow()
        chatWorker.shutdownNow()
        main.removeCallbacksAndMessages(null)
    }

    /**
     * Carries one request's outcome. Any null field leaves the matching state unchanged when the
     * result is applied.
     */
    private data class Result(
        val lobby: LobbySnapshot?,
        val game: OnlineGameUpdate?,
        val directory: OpenRoomDirectory? = null,
        val transientNotice: String? = null,
        val observer: ObserverSnapshot? = null,
    )
}
