/*
 * Adapts a chess-engine search context and its board to the Game interface, keeping a cached copy
 * of the side to move, result, FEN, move history and legal moves that updateState rebuilds after
 * every board change. Human moves go through makeMove, which accepts only a UCI string found in
 * the cached legal list. An engine move is a three-step sequence: artificialIntelligence marks the
 * board busy under the lock, the search runs outside it while onMoveFound records the best move,
 * and playEngineMove applies that move only if busy was not cleared meanwhile. Public state is
 * read and written under the object's monitor, and busy is also polled without it by stop.
 */
package app.engine.bridge

import android.content.res.AssetManager
import app.engine.Game
import app.engine.Game.GameState.BLACK_WIN
import app.engine.Game.GameState.DRAW
import app.engine.Game.GameState.PLAY
import app.engine.Game.GameState.WHITE_WIN
import cab.shashki.app.R
import cab.shashki.app.ShashkiApp
import chess.engine.Analysis
import chess.engine.Moves
import chess.engine.Position
import chess.engine.core.pgn.PgnWriter
import chess.engine.core.search.GameVariants
import app.search.SearchContext
import chess.engine.core.search.SearchEvent
import chess.engine.core.search.SearchLimits
import java.util.LinkedList

internal class CFourBoard(
    val skillLevel: Int,
    manager: AssetManager? = null,
) : Game, GameVariants {
    private var whiteToMove = true
    private var startPosition = ""
    private var position = ""
    /**
     * Volatile because stop polls it outside the lock while the searching thread clears it inside
     * playEngineMove.
     */
    @Volatile private var busy = false
    private var state = PLAY
    /**
     * Encoded move reported by the search; 0 means none found, and it is reset to 0 before each
     * search.
     */
    private var pendingMove = 0
    /**
     * Scratch array filled by generateMoves, which returns how many leading entries are valid.
     */
    private val moveBuffer = IntArray(256)
    private val engine: SearchContext
    /**
     * Pairs of encoded move and its UCI text, in play order, so undoMove can pop the last entry in
     * step with the board.
     */
    private val moveHistory = LinkedList<Pair<Int, String>>()
    /**
     * Rebuilt by updateState and left empty once the game is over, so makeMove then rejects every
     * string.
     */
    private val legalMoves = ArrayList<Pair<Int, String>>()
    /**
     * Loaded only when an AssetManager is supplied; without it the analysis below runs with the
     * book disabled.
     */
    private val openingBook = if (manager == null) null else OpeningBook("book_small.bin", manager)

    init {
        val builder = Analysis().apply {
            maxDepth = skillLevel
            enabled = openingBook != null
            game = openingBook
        }
        engine = SearchContext(builder)
        // Called before the listener is attached; stop returns at once here because busy starts
        // false.
        resetGame()
        engine.setListener(this)
    }

    override fun getPlayer() = synchronized(this) { whiteToMove }

    override fun getState() = synchronized(this) { state }

    override fun getHistory(): Array<String> = synchronized(this) {
        moveHistory.map { it.second }.toTypedArray()
    }

    override fun getLastMove(): Array<String>? = synchronized(this) {
        val lastMove = moveHistory.lastOrNull() ?: return null
        // A non-capture yields a single entry; captures add a second square.
        if (!Moves.isCapture(lastMove.first)) return arrayOf(lastMove.second)
        // For move type 3 the second square is taken from the move played before it
        if (Moves.getPromotion(lastMove.first) == 3) {
            // With no earlier move to borrow from, only the move itself is returned.
            val secondLast = moveHistory.getOrNull(moveHistory.size - 2) ?: return arrayOf(lastMove.second)
            // substring(2, 4) is the destination square of a UCI string, for example "e2e4" gives
            // "e4".
            return arrayOf(lastMove.second, secondLast.second.substring(2, 4))
        }
        // For example a capture "d4e5" returns ["d4e5", "e5"].
        return arrayOf(lastMove.second, lastMove.second.substring(2, 4))
    }

    override fun getPossibleMoves(): Array<String> = synchronized(this) {
        legalMoves.map { it.second }.toTypedArray()
    }

    override fun artificialIntelligence(depth: Int): String? {
        synchronized(this) {
            // Refuses a second concurrent search or a finished game by returning null.
            if (busy || state != PLAY) {
                return null
            }
            busy = true
            pendingMove = 0
        }
        // Integer halving, so depth 7 searches to depth 3; the score below becomes 1000 - 7 * 50 =
        // 650.
        engine.setLimits(SearchLimits().apply { this.depth = depth / 2 })
        engine.analysis().setScore(1000 - depth * 50)
        return playEngineMove()
    }

    override fun artificialIntelligence(time: Long): String? {
        synchronized(this) {
            if (busy || state != PLAY) {
                return null
            }
            busy = true
            pendingMove = 0
        }
        // The time limit is narrowed to Int before being handed to the search limits.
        engine.setLimits(SearchLimits().apply { this.time = time.toInt() })
        engine.analysis().setScore(0)
        return playEngineMove()
    }

    override fun onMoveFound(move: Int, pv: Int) {
        // Called by the search as it runs; the last reported move wins and is read back by
        // playEngineMove.
        pendingMove = move
    }

    override fun onEngineEvent(event: SearchEvent?) = Unit

    /**
     * Returns null while a search is running so the board is not read mid-search.
     */
    fun getPgn(player1: String, player2: String, date: Long): String? = synchronized(this) {
        if (!busy) PgnWriter.write(
            engine.board(),
            player1,
            player2,
            null,
            ShashkiApp.getInstance().getString(R.string.app_name),
            null,
            date
        ) else null
    }

    override fun getPosition() = synchronized(this) { position }

    override fun getStartPosition() = synchronized(this) { startPosition }

    private fun playEngineMove(): String? {
        try {
            // Blocks until the search ends; exceptions are printed and the code falls through to
            // the same check below.
            engine.run()
        } catch (e: Exception) {
            e.printStackTrace()
            for (move in legalMoves) {
                if (move.first == pendingMove) {
                    break
                }
            }
        }
        synchronized(this) {
            // stop() clears busy when a search outlasts its retries: that move, like a missing one, is not played.
            val searched = busy
            busy = false
            // A move is applied only when the search finished without stop intervening and
            // actually reported a move.
            if (searched && pendingMove != 0) {
                val uciMove = Moves.toUci(pendingMove)
                engine.board().makeMove(pendingMove)
                moveHistory.add(Pair(pendingMove, uciMove))
                updateState()
                return uciMove
            }
            return null
        }
    }

    /**
     * Maps the board result -1, 0, 1 to black win, play and white win; any other value counts as a
     * draw.
     */
    private fun updateState() = when (engine.board().result()) {
        -1 -> BLACK_WIN.also { state = it }
        0 -> PLAY.also { state = it }
        1 -> WHITE_WIN.also { state = it }
        else -> DRAW.also { state = it }
    }.also {
        whiteToMove = engine.board().isWhiteToMove()
        position = engine.board().fen()
        legalMoves.clear()
        // Legal moves are generated only while the game is in play.
        if (it != PLAY) return@also
        val count = engine.board().generateMoves(moveBuffer)
        for (index in 0 until count) {
            val move = moveBuffer[index]
            legalMoves.add(Pair(move, Moves.toUci(move)))
        }
    }

    override fun makeMove(move: String?): Boolean {
        if (move == null) return false
        synchronized(this) {
            if (!busy) {
                // Matching is by exact UCI text, so the encoded move always comes from the
                // engine's own generator.
                val selected = legalMoves.firstOrNull { it.second == move }
                if (selected == null) {
                    return false
                }
                moveHistory.add(selected)
                engine.board().makeMove(selected.first)
                updateState()
                return true
            }
            return false
        }
    }

    override fun resetGame() {
        // Called before taking the lock because stop waits for the searching thread, which needs
        // the lock in playEngineMove to clear busy.
        stop()
        synchronized(this) {
            moveHistory.clear()
            engine.board().reset()
            position = engine.board().initialFen()
            startPosition = position
            updateState()
        }
    }

    override fun setPosition(startFen: String?): Boolean {
        if (startFen == null) return false
        synchronized(this) {
            // Requires eight slash-separated ranks, side w or b, a castling field, '-' for en
            // passant and two counters, for example "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w
            // KQkq - 0 1".
            if (busy || !Regex("([1-8qkbnrpQKBNRP]+\\/){7}[1-8qkbnrpQKBNRP]+ [wb] [KQkq-]+ - \\d+ \\d+").matches(startFen)) {
                return false
            }
            val space = startFen.indexOf(' ')
            val blackKing = startFen.indexOf('k')
            val whiteKing = startFen.indexOf('K')
            // Both kings must occur in the board field, that is before the first space.
            if (blackKing == -1 || whiteKing == -1 || blackKing > space || whiteKing > space) {
                return false
            }
            try {
                // Trial load into a throwaway Position so a FEN that fails leaves the live board
                // and history untouched.
                Position().loadFen(startFen)
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
            engine.board().loadFen(startFen)
            moveHistory.clear()
            position = startFen
            startPosition = position
            updateState()
            return true
        }
    }

    override fun stop() {
        // At most 50 extra stop requests 10 ms apart, roughly half a second of waiting.
        var attempts = 50
        synchronized(this) {
            if (!busy) return
            engine.stop()
        }
        // Keeps asking the search to stop until it finishes or the attempts run out
        while (busy) {
            if (attempts-- <= 0) break
            engine.stop()
            Thread.sleep(10)
        }
        // Forced false even if the search is still running, which makes playEngineMove discard
        // whatever move it later finds.
        busy = false
    }

    override fun undoMove(): Boolean = synchronized(this) {
        if (moveHistory.isEmpty()) {
            return false
        }
        // History and board are popped together, then the cached state is rebuilt from the board.
        moveHistory.removeLast()
        engine.board().undoMove()
        updateState()
        return true
    }
}
