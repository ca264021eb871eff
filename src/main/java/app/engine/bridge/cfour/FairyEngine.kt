/*
 * Drives a Fairy-Stockfish process, started from the app's native library directory, over UCI plus
 * ext_* commands and mirrors the game state it reports. Commands go out through a single-thread
 * executor, so they reach the engine in the order sent, while two reader threads consume stdout
 * and stderr. handleLine collects the ext_position, ext_moves, ext_player and ext_state replies
 * into currentState. Calls that change the position either clear that state or restore a saved
 * one, and the getters then block in awaitState until the engine has reported the new one.
 * Searches and analysis block the caller while polling flags that the reader thread or stop()
 * sets.
 */
package app.engine.bridge.cfour

import android.util.Log
import cab.shashki.app.ShashkiApp
import cab.shashki.app.game.BoundedList
import cab.shashki.app.service.VariantOptions
import app.engine.uci.UciOptions
import app.engine.ChessEngine
import app.engine.Game
import java.io.IOException
import java.util.concurrent.Executors

open class FairyEngine @JvmOverloads constructor(
    private val variant: Variant,
    private val hashSizeMb: Int,
    private val listener: ChessEngine.InfoListener?,
    /** A variant of the user's own (its name, the variants.ini holding it), played instead of [variant]. */
    private val custom: Pair<String, String>? = null
) : ChessEngine, UciOptions {
    companion object {
        private val optionPattern = "option name (.*?) type".toRegex()
        private val depthPattern = " depth (\\d+)".toRegex()
        private val scorePattern = " score (cp |mate |)(-?\\d+)".toRegex()
        private val timePattern = " time (\\d+)".toRegex()
        private val pvPattern = " (pv .*)".toRegex()

        /**
         * Shared by every instance and guarded by its own monitor, since each engine's stderr
         * thread adds to it.
         */
        private val errorLog = BoundedList<String>(256)
        /**
         * Matches terminal colour sequences such as ESC[1;31m so that only the message text is
         * logged.
         */
        private val ansiPattern = "\\x1b\\[[0-9;]*m".toRegex()

        /**
         * Runs on its own thread until end of stream or an IOException, which also ends the loop
         * once the process is destroyed, passing every line to handleLine.
         */
        private fun readOutput(engine: FairyEngine) {
            val reader = engine.stdout.bufferedReader()
            var line = ""
            try {
                while (reader.readLine()?.also { line = it } != null) {
                    if (Thread.currentThread().isInterrupted) break
                    engine.handleLine(line)
                }
            } catch (_: IOException) {}
        }

        private fun readErrors(engine: FairyEngine) {
            val reader = engine.process.errorStream.bufferedReader()
            var line = ""
            try {
                while (reader.readLine()?.also { line = it } != null) {
                    if (Thread.currentThread().isInterrupted) break
                    Log.e("Ucci", line)
                    synchronized(errorLog) { errorLog.add(ansiPattern.replace(line, "")) }
                }
            } catch (_: IOException) {}
        }

        /**
         * Runs only on the executor thread, and the newline plus flush make the engine see each
         * command at once.
         */
        private fun writeCommand(cmd: String, engine: FairyEngine) {
            Log.d("Fairy", "write '$cmd'")
            engine.stdin.write("$cmd\n".toByteArray())
            engine.stdin.flush()
        }
    }

    /**
     * uciName is the value sent as UCI_Variant, so Minichess and Hordes are passed as gardner and
     * horde.
     */
    enum class Variant(val uciName: String) {
        Xiangqi("xiangqi"),
        Janggi("janggi"),
        Makruk("makruk"),
        Breakthrough("breakthrough"),
        Capablanca("capablanca"),
        Chaturanga("chaturanga"),
        Nightrider("nightrider"),
        Minichess("gardner"),
        Jesonmor("jesonmor"),
        Antichess("antichess"),
        Amazon("amazon"),
        CFour("cfour"),
        Hordes("horde"),
        Shatar("shatar"),
        Shogi("shogi")
    }

    /**
     * stage is mutable so startAnalise can mark the current snapshot as being analysed.
     */
    class Position(val position: String, val moves: Array<String>, val whiteToMove: Boolean, var stage: Game.GameState)

    /**
     * Filled from the engine's "option name" lines, keyed by option name with the whole line as
     * value.
     */
    private val options = mutableMapOf<String, String>()
    override fun getOptions() = options

    private val command = listOf("${ShashkiApp.getInstance().applicationInfo.nativeLibraryDir}/libfairy_stockfish.so")
    /**
     * A single thread keeps writes in submission order, for example ext_make before the isready of
     * the next search.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val process = ProcessBuilder(command).start()
    private val stdout = process.inputStream
    private val stdin = process.outputStream
    /**
     * Each entry pairs the state before a move with the move; the state is null for moves loaded
     * by setPositionMoves, so undo must re-read it.
     */
    private val history = mutableListOf<Pair<Position?, String>>()

    private var busy = false
    private var analysing = false
    @Volatile
    private var stopRequested = false
    @Volatile
    private var bestMove = ""
    private var startPosition = ""
    private var defaultPosition = ""
    @Volatile
    protected var currentState: Position? = null

    private var position: String? = null
    private var moves: Array<String>? = null
    protected var whiteToMove: Boolean? = null
        private set
    protected var gameState: Game.GameState? = null
    @Volatile
    private var readyOk = false
    @Volatile
    private var uciOk = false
    private var analiseStartTime = 0L

    /**
     * The readers must start first, since waitUciOk and awaitState only see flags that handleLine
     * sets. ext_update after startpos makes the engine report the initial position, which becomes
     * both the default and the start.
     */
    init {
        Thread { readOutput(this) }.start()
        Thread { readErrors(this) }.start()
        send("uci")
        waitUciOk()
        applyOptions()
        waitReadyOk()
        send("position startpos")
        send("ext_update")
        defaultPosition = awaitState().position
        startPosition = defaultPosition
    }

    private fun applyOptions() {
        // The local map shadows the options field, which holds only what the engine reported.
        val options = mutableMapOf<String, String>().apply {
            putAll(VariantOptions.instance.getOptions(VariantOptions.GameType.Xiangqi))
            this["Hash"] = hashSizeMb.toString()
            this["UCI_Variant"] = variant.uciName
            // the engine knows the name only once it has read the file
            custom?.also { remove("UCI_Variant"); this["VariantPath"] = it.second; this["UCI_Variant"] = it.first }
        }
        options.forEach {
            // An empty value sends the option without a value part.
            if (it.value.isEmpty()) {
                send("setoption name ${it.key}")
            } else {
                send("setoption name ${it.key} value ${it.value}")
            }
        }
    }

    /**
     * Returns "" when busy, when there are no legal moves, when stop() was called, or when the
     * engine's move is not among the known legal moves. In that last case ext_update asks the
     * engine to report its state again.
     */
    private fun requestMove(cmd: String): String {
        synchronized(this) {
            if (busy || awaitState().moves.isEmpty()) return ""
            busy = true
            stopRequested = false
        }

        prepareSearch()
        send(cmd)
        // Polls every 100 ms; the reader thread sets bestMove and stop() sets stopRequested.
        while (stopRequested.not() && bestMove.isEmpty()) Thread.sleep(100L)

        val move = bestMove
        synchronized(this) {
            busy = false
            if (stopRequested) return ""
            if (move in awaitState().moves) {
                // The pre-move state is saved so undoMove can restore it without waiting for the
                // engine.
                history.add(currentState to move)
                resetState()
                send("ext_make $move")
            } else {
                resetState()
                send("ext_update")
                return ""
            }
            return move
        }
    }

    private fun resetState() {
        currentState = null
        position = null
        moves = null
        gameState = null
        whiteToMove = null
    }

    private fun handleLine(line: String) {
        Log.d("Fairy", "read '$line'")
        when {
            line == "uciok" -> uciOk = true
            line == "readyok" -> readyOk = true
            // For "bestmove e2e4 ponder e7e5" the second word, e2e4, is taken.
            line.startsWith("bestmove") -> bestMove = line.split(' ')[1]
            line.startsWith("option name") -> optionPattern.find(line)?.groupValues?.get(1)?.also {
                options[it] = line
            } ?: return
            // 13 and 10 are the lengths of the "ext_position " and "ext_moves " prefixes.
            line.startsWith("ext_position ") -> position = line.substring(13)
            line.startsWith("ext_moves ") -> moves = line.substring(10).split(" ").filter { it.isNotEmpty() }.toTypedArray()
            line.startsWith("ext_player ") -> whiteToMove = line.last() == '0'
            line.startsWith("ext_state ") -> {
                val words = line.split(" ")
                // A non-zero second word ends the game: moves are emptied, and the third word's
                // sign is compared with the side to move. With "ext_state 1 -5" and whiteToMove
                // true, value>0 is false, so BLACK_WIN. If ext_player has not been read yet,
                // whiteToMove is null, the comparison is false and the result is BLACK_WIN.
                if (words[1] == "0") {
                    gameState = Game.GameState.PLAY
                } else {
                    moves = arrayOf()
                    val value = words[2].toInt()
                    gameState = if (value == 0) {
                        Game.GameState.DRAW
                    } else if (whiteToMove == (value > 0)) {
                        Game.GameState.WHITE_WIN
                    } else {
                        Game.GameState.BLACK_WIN
                    }
                }
            }
            // Once the lines above are checked, any other line is ignored unless analysis is
            // running.
            !analysing -> return
            line.startsWith("info ") -> {
                // The leading space keeps " seldepth" from matching, and time falls back to the
                // milliseconds since startAnalise began.
                depthPattern.find(line)?.groupValues?.get(1)?.also { depth ->
                    val time = timePattern.find(line)?.groupValues?.get(1)?.toInt()?.let { it / 1000.0 }
                        ?: (((System.currentTimeMillis() - analiseStartTime).toInt()) / 1000.0)

                    scorePattern.find(line)?.groupValues?.also { info ->
                        val value = info[2].toInt()
                        // For mate 3 the reported score is -3+32000 = 31997 and for mate -2 it is
                        // 2-32000 = -31998, so shorter mates lie further from zero.
                        val pv = pvPattern.find(line)?.groupValues?.get(1) ?: return
                        // mate scores are mapped onto a large centipawn value
                        listener?.onInfo(depth.toInt(), if (info[1] == "mate") (-value + if (value < 0) -32000 else 32000) else value, time, pv)
                    } ?: return
                } ?: return
            }
        }

        // build the state once every ext_* part of it has been reported
        position?.also {
            // The snapshot is rebuilt after each later line too, as long as all four parts stay
            // set. With no legal moves left, resolveResult may still change the result first.
            if (moves != null && whiteToMove != null && gameState != null) {
                if (moves!!.isEmpty()) resolveResult()
                currentState = Position(it, moves!!, whiteToMove!!, gameState!!)
            }
        }
    }

    /**
     * Clearing bestMove keeps a move from an earlier search from ending the next one at once. The
     * readyok handshake waits until the engine has processed every command queued before it.
     */
    private fun prepareSearch() {
        bestMove = ""
        readyOk = false
        waitReadyOk()
    }

    private fun send(cmd: String) {
        // After quit the executor is shut down and commands are silently dropped.
        if (!executor.isShutdown) executor.submit { writeCommand(cmd, this) }
    }

    private fun waitUciOk() {
        var attempts = 100

        // Up to 99 checks 100 ms apart, about 10 seconds, before the process is killed.
        while (!uciOk && --attempts > 0) Thread.sleep(100L)
        if (!uciOk) {
            process.destroy()
            throw RuntimeException("Fairy ok timeout")
        }
    }

    private fun waitReadyOk() {
        var attempts = 100
        // isready is resent every 10 ms for up to 99 tries, about one second.
        while (!readyOk && --attempts > 0) {
            send("isready")
            Thread.sleep(10L)
        }
        if (!readyOk) {
            process.destroy()
            throw RuntimeException("Fairy ready timeout")
        }
    }

    /**
     * Waits up to 499 × 10 ms, about 5 seconds. Callers hold this object's lock while waiting,
     * which does not block the update, because handleLine never takes that lock.
     */
    private fun awaitState(): Position {
        var attempts = 500
        var state = currentState
        while (state == null && --attempts > 0) {
            Thread.sleep(10L)
            state = currentState
        }
        if (state == null) {
            process.destroy()
            throw RuntimeException("null state timeout")
        }
        return state
    }

    /**
     * The engine is asked for one ply more than requested: depth 3 sends "go depth 4".
     */
    override fun artificialIntelligence(depth: Int) = requestMove("go depth ${depth + 1}")
    override fun artificialIntelligence(time: Long) = requestMove("go movetime $time")

    protected fun finalize() {
        process?.destroy()
        executor.shutdown()
    }

    override fun getHistory() = synchronized(this) { history.map { it.second }.toTypedArray() }
    override fun getLastMove() = synchronized(this) { history.lastOrNull()?.second?.let { arrayOf(it) } }
    /**
     * Each getter waits for a fresh engine report if the state was cleared by a move or position
     * change.
     */
    override fun getPlayer() = synchronized(this) { awaitState().whiteToMove }
    override fun getPosition() = synchronized(this) { awaitState().position }
    override fun getPossibleMoves() = synchronized(this) { awaitState().moves }
    override fun getStartPosition() = synchronized(this) { startPosition }
    override fun getState() = synchronized(this) { awaitState().stage }
    protected open fun isValidPosition(pos: String) = true
    override fun makeMove(move: String?) = synchronized(this) {
        if (busy) false
        else {
            val state = awaitState()
            if (move !in state.moves) false
            else {
                history.add(state to move!!)
                resetState()
                send("ext_make $move")
                true
            }
        }
    }
    /**
     * Reached only when no legal moves remain; a game still marked PLAY then counts as lost for
     * the side to move.
     */
    protected open fun resolveResult() {
        if (gameState == Game.GameState.PLAY) gameState = if (whiteToMove == true) Game.GameState.BLACK_WIN else Game.GameState.WHITE_WIN
    }

    override fun quit() {
        send("quit")
        // Queued on the executor, so the process is destroyed only after quit has been written.
        executor.submit { process.destroy() }
        executor.shutdown()
    }

    override fun resetGame() {
        // busy is cleared here so that setPosition, which refuses while busy, goes ahead.
        if (busy) stop()
        busy = false
        setPosition(defaultPosition)
    }

    /**
     * Unlike a move, this does not wait for the engine's report; the next getter does that through
     * awaitState.
     */
    override fun setPosition(pos: String) = if (!isValidPosition(pos)) false else synchronized(this) {
        if (busy) false
        else {
            startPosition = pos
            resetState()
            history.clear()
            send("ucinewgame")
            send("ext_position $pos")
            true
        }
    }

    override fun startAnalise(): Boolean {
        synchronized(this) {
            if (busy || awaitState().moves.isEmpty()) return false
            busy = true
            analysing = true
            stopRequested = false
            currentState?.stage = Game.GameState.ENGINE_ANALISE
        }

        analiseStartTime = System.currentTimeMillis()
        prepareSearch()
        send("go infinite")
        // Blocks the caller until stop() is called, while info lines reach the listener from the
        // reader thread.
        while (stopRequested.not()) Thread.sleep(100L)
        synchronized(this) {
            busy = false
            analysing = false
            currentState?.stage = Game.GameState.PLAY
        }
        return true
    }

    override fun stop() = synchronized(this) {
        stopRequested = true
        send("stop")
    }

    open fun setPositionMoves(fen: String?, moveList: List<String>?, count: Int, reset: Boolean) {
        // Without moves and without a fen or reset there is nothing to send.
        if (count == 0 || moveList == null) {
            if (fen == null && !reset) return
        }

        synchronized(this) {
            if (busy) stop()

            resetState()
            // count must not exceed the list size, or subList throws. For [a, b, c] with count 2
            // the command is "ext_moves a b".
            val moves = moveList?.subList(0, count)
            val movesCommand = if (count == 0 || moveList == null) "" else "ext_moves ${moves?.joinToString(" ")}"
            if (fen != null || reset) {
                startPosition = fen ?: defaultPosition
                send("ext_position $startPosition $movesCommand")
                history.clear()
                moves?.forEach { history.add(null to it) }
            } else {
                // Without a new start position, the moves are sent alone and added to the existing
                // history.
                send(movesCommand)
                moves?.forEach{ history.add(null to it) }
            }
        }
    }

    override fun undoMove() = synchronized(this) {
        if (busy || history.isEmpty()) false
        else {
            // Restores the saved pre-move state and replays the start position with the remaining
            // moves. Entries loaded without a state force a fresh read instead.
            currentState = history.removeLast().first
            val s = if (history.isEmpty()) "" else "ext_moves ${history.joinToString(" ") { it.second }}"
            send("ext_position $startPosition $s")
            if (currentState == null) {
                resetState()
                awaitState()
            }
            true
        }
    }
}
