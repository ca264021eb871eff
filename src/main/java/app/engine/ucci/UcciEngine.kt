package app.engine.ucci

import app.engine.ChessEngine
import app.engine.Game

/**
 * Xiangqi played and analysed by the built-in Searcher. Positions are xiangqi FEN, moves the squares
 * as the board names them ("h3e3": file a..i, rank 1..10 from red's side; ICCS counts 0..9).
 * hashSize is the table size in MB, as for the other engines.
 */
class UcciEngine(private val hashSize: Int, private val listener: ChessEngine.InfoListener?) : ChessEngine {
    companion object {
        const val START_FEN = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w"
        private const val MAX_DEPTH = 32
        private const val MATE_VALUE = 10000

        fun toIccs(mv: Int): String = square(mv and 127) + square(mv shr 7)

        private fun square(sq: Int) = "${'a' + sq % 9}${10 - sq / 9}"

        private val MOVE = Regex("([a-i])(10|[1-9])([a-i])(10|[1-9])")

        /** The move for a string of two squares ("h3e3"), or -1. */
        fun parseIccs(move: String): Int {
            val (f1, r1, f2, r2) = MOVE.matchEntire(move)?.destructured ?: return -1
            return ((10 - r1.toInt()) * 9 + (f1[0] - 'a')) or (((10 - r2.toInt()) * 9 + (f2[0] - 'a')) shl 7)
        }

        private fun legalMoves(board: Board): List<Int> {
            val mvs = IntArray(128)
            return (0 until board.genMoves(mvs)).map { mvs[it] }.filter { mv -> board.isLegal(mv).also { if (it) board.undoMove() } }
        }
    }

    private var startFen = START_FEN
    private var board = Board(START_FEN)
    private val played = ArrayList<Int>()
    private var searching = false
    private var analysing = false
    @Volatile private var stopped = false
    @Volatile private var searcher: Searcher? = null

    /** A searcher over a copy of the game, its moves replayed so repetitions count. */
    private fun newSearcher(): Searcher {
        val copy = Board(startFen)
        for (mv in played) copy.isLegal(mv)
        // About 32 bytes a cell: 8 MB gives 2^18 cells.
        return Searcher(copy, 46 - Integer.numberOfLeadingZeros(maxOf(hashSize, 1))).also { searcher = it }
    }

    private fun think(depth: Int, millis: Int): String {
        val s = synchronized(this) {
            if (searching || legalMoves(board).isEmpty()) return ""
            searching = true
            stopped = false
            newSearcher()
        }
        val mv = s.findBest(depth, millis)
        synchronized(this) {
            searching = false
            if (stopped || mv == 0 || !board.isLegal(mv)) return ""
            played.add(mv)
            return toIccs(mv)
        }
    }

    override fun artificialIntelligence(depth: Int) = think(depth, Int.MAX_VALUE)

    override fun artificialIntelligence(timeMs: Long) = think(MAX_DEPTH, minOf(timeMs, Int.MAX_VALUE.toLong()).toInt())

    /** Searches one depth deeper at a time until stop(), reporting each line to the listener; blocks meanwhile. */
    override fun startAnalise(): Boolean {
        val s = synchronized(this) {
            if (searching || legalMoves(board).isEmpty()) return false
            searching = true
            analysing = true
            stopped = false
            newSearcher()
        }
        val start = System.currentTimeMillis()
        val b = s.board
        var depth = 1
        while (!stopped && depth <= MAX_DEPTH) {
            // The line is followed by searching each reply one depth shallower.
            val pv = ArrayList<Int>()
            var mv = s.findBest(depth, Int.MAX_VALUE)
            while (mv != 0 && !stopped && b.isLegal(mv)) {
                pv.add(mv)
                if (pv.size == depth) break
                mv = s.findBest(depth - pv.size, Int.MAX_VALUE)
            }
            val value = if (legalMoves(b).isEmpty()) pv.size - MATE_VALUE else b.evaluate()
            repeat(pv.size) { b.undoMove() }
            if (stopped || pv.isEmpty()) break
            listener?.onInfo(depth, if (pv.size % 2 == 0) value else -value, (System.currentTimeMillis() - start) / 1000.0,
                pv.joinToString(" ", "pv ") { toIccs(it) })
            depth++
        }
        synchronized(this) {
            searching = false
            analysing = false
        }
        return true
    }

    override fun stop() {
        stopped = true
        searcher?.stop()
    }

    override fun quit() = stop()

    override fun getHistory() = synchronized(this) { played.map { toIccs(it) }.toTypedArray() }

    override fun getLastMove(): Array<String>? = synchronized(this) {
        played.lastOrNull()?.let { arrayOf(toIccs(it)) }
    }

    override fun getPlayer() = synchronized(this) { board.getSide() == 0 }

    override fun getPosition() = synchronized(this) { board.toFen() }

    override fun getPossibleMoves() = synchronized(this) { legalMoves(board).map { toIccs(it) }.toTypedArray() }

    override fun getStartPosition() = startFen

    /** A side with no legal move has lost, whether checkmated or stalemated. */
    override fun getState(): Game.GameState = synchronized(this) {
        when {
            analysing -> Game.GameState.ENGINE_ANALISE
            legalMoves(board).isNotEmpty() -> Game.GameState.PLAY
            board.getSide() == 0 -> Game.GameState.BLACK_WIN
            else -> Game.GameState.WHITE_WIN
        }
    }

    override fun makeMove(move: String): Boolean = synchronized(this) {
        val mv = parseIccs(move)
        if (searching || mv < 0 || !board.isLegal(mv)) return false
        played.add(mv)
        return true
    }

    override fun undoMove(): Boolean = synchronized(this) {
        if (searching || played.isEmpty()) return false
        board.undoMove()
        played.removeAt(played.size - 1)
        return true
    }

    override fun setPosition(position: String): Boolean = synchronized(this) {
        if (searching) return false
        board = try { Board(position) } catch (e: RuntimeException) { return false }
        startFen = position
        played.clear()
        return true
    }

    override fun resetGame() {
        stop()
        synchronized(this) {
            board = Board(START_FEN)
            startFen = START_FEN
            played.clear()
        }
    }
}
