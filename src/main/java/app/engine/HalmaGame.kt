package app.engine

import kotlin.math.abs
import kotlin.math.max

/**
 * Halma of a custom set on a square board ("w"/"b" FEN ranks and the side to move). A piece steps to a free square next to
 * it in any of the eight directions ("a1-b2"), or jumps over a piece next to it to the free square beyond, on and on
 * ("a1:c3:e5"). A side wins with all its pieces on the squares the other side started on; one that after [outMoves] moves
 * of its own still has a piece on its own starting squares loses, as does one with no move. The computer takes the move
 * that brings a piece furthest towards the other side's camp.
 */
class HalmaGame(private val size: Int, private val outMoves: Int, private var start: String) : Game {
    private var cells = CharArray(size * size) { '.' }
    private var white = true
    private val camps = mutableMapOf<Char, Set<Int>>()
    private val history = mutableListOf<Triple<String, CharArray, Boolean>>()

    init {
        setPosition(start)
        camps['w'] = cells.indices.filter { cells[it] == 'w' }.toSet()
        camps['b'] = cells.indices.filter { cells[it] == 'b' }.toSet()
    }

    private fun square(i: Int) = "${'a' + i % size}${size - i / size}"

    private fun index(square: String) = (size - square.substring(1).toInt()) * size + (square[0] - 'a')

    private fun moves(): List<String> {
        val side = if (white) 'w' else 'b'
        return cells.indices.filter { cells[it] == side }.flatMap { from ->
            val steps = neighbours(from, 1).filter { cells[it.second] == '.' }.map { square(from) + "-" + square(it.second) }
            val jumps = mutableListOf<String>()
            val seen = mutableSetOf(from)
            fun jump(at: Int, path: String) {
                for ((over, to) in neighbours(at, 2)) {
                    if (cells[over] != '.' && over != from && cells[to] == '.' && seen.add(to)) {
                        jumps.add(path + ":" + square(to))
                        jump(to, path + ":" + square(to))
                    }
                }
            }
            jump(from, square(from))
            steps + jumps
        }
    }

    /** The squares one step and [reach] steps away in each direction: (next, target). */
    private fun neighbours(i: Int, reach: Int) = (-1..1).flatMap { dr -> (-1..1).map { df -> dr to df } }.filter { it != 0 to 0 }
        .filter { (dr, df) -> i / size + dr * reach in 0 until size && i % size + df * reach in 0 until size }
        .map { (dr, df) -> (i + dr * size + df) to (i + (dr * size + df) * reach) }

    /** Own moves made since the start, the start position's side counted from its first move. */
    private fun movesOf(side: Boolean) = history.count { it.third == side }

    override fun getState(): Game.GameState {
        for ((side, other, win) in listOf(Triple('w', 'b', Game.GameState.WHITE_WIN), Triple('b', 'w', Game.GameState.BLACK_WIN))) {
            if (cells.indices.filter { cells[it] == side }.let { it.isNotEmpty() && camps.getValue(other).containsAll(it) }) return win
        }
        for ((side, lost) in listOf('w' to Game.GameState.BLACK_WIN, 'b' to Game.GameState.WHITE_WIN)) {
            if (outMoves > 0 && movesOf(side == 'w') >= outMoves && camps.getValue(side).any { cells[it] == side }) return lost
        }
        return if (moves().isEmpty()) (if (white) Game.GameState.BLACK_WIN else Game.GameState.WHITE_WIN) else Game.GameState.PLAY
    }

    override fun getPossibleMoves(): Array<String> = if (getState() == Game.GameState.PLAY) moves().toTypedArray() else arrayOf()

    override fun makeMove(move: String?): Boolean {
        if (move == null || move !in getPossibleMoves()) return false
        history.add(Triple(move, cells.copyOf(), white))
        val squares = move.split('-', ':')
        cells[index(squares.last())] = cells[index(squares.first())]
        cells[index(squares.first())] = '.'
        white = !white
        return true
    }

    private fun progress(move: String): Int {
        val target = camps.getValue(if (white) 'b' else 'w')
        val distance = { i: Int -> target.minOf { max(abs(it / size - i / size), abs(it % size - i % size)) } }
        val squares = move.split('-', ':')
        return distance(index(squares.first())) - distance(index(squares.last()))
    }

    override fun artificialIntelligence(depth: Int): String? = getPossibleMoves().maxByOrNull { progress(it) }?.also { makeMove(it) }

    override fun artificialIntelligence(timeMs: Long): String? = artificialIntelligence(1)

    override fun getHistory() = history.map { it.first }.toTypedArray()

    override fun getLastMove() = history.lastOrNull()?.let { arrayOf(it.first) }

    override fun getPlayer() = white

    override fun getPosition() = (0 until size).joinToString("/") { row ->
        String(cells, row * size, size).replace(Regex("\\.+")) { it.value.length.toString() }
    } + if (white) " w" else " b"

    override fun getStartPosition() = start

    override fun resetGame() {
        setPosition(start)
    }

    override fun setPosition(position: String): Boolean {
        val ranks = position.split(" ")[0].split("/")
        val parsed = ranks.joinToString("") { it.replace(Regex("\\d+")) { n -> ".".repeat(n.value.toInt()) } }
        if (ranks.size != size || parsed.length != size * size || parsed.any { it !in ".wb" }) return false
        cells = parsed.toCharArray()
        white = position.split(" ").getOrNull(1) != "b"
        start = position
        history.clear()
        return true
    }

    override fun stop() {}

    override fun undoMove(): Boolean {
        val last = history.removeLastOrNull() ?: return false
        cells = last.second
        white = last.third
        return true
    }
}
