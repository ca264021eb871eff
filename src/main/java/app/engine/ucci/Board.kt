package app.engine.ucci

import java.util.Random
import kotlin.math.abs

/**
 * A xiangqi position for Searcher. Squares are row * 9 + file, row 0 being black's back rank;
 * a move is src | dst << 7. Pieces are side * 8 + type + 1 (red 1..7, black 9..15), 0 is empty.
 * Scores are seen from the side to move.
 */
class Board(fen: String) {
    companion object {
        const val KING = 0
        const val ADVISOR = 1
        const val ELEPHANT = 2
        const val HORSE = 3
        const val CHARIOT = 4
        const val CANNON = 5
        const val PAWN = 6
        private const val MATE_VALUE = 10000
        private const val BAN_VALUE = 9900
        private const val DRAW_VALUE = 20
        private const val ADVANCE_VALUE = 3
        private const val LETTERS = "KABNRCP"
        private val ORTHO = arrayOf(intArrayOf(-1, 0), intArrayOf(1, 0), intArrayOf(0, -1), intArrayOf(0, 1))
        private val DIAG = arrayOf(intArrayOf(-1, -1), intArrayOf(-1, 1), intArrayOf(1, -1), intArrayOf(1, 1))
        private val MVV = intArrayOf(50, 10, 10, 30, 40, 30, 20)
        private val KEYS: Array<IntArray>
        private val LOCKS: Array<IntArray>
        private val SIDE_KEY: Int
        private val SIDE_LOCK: Int
        private val RNG = Random()

        init {
            val r = Random(0x5eed)
            KEYS = Array(16) { IntArray(90) { r.nextInt() } }
            LOCKS = Array(16) { IntArray(90) { r.nextInt() } }
            SIDE_KEY = r.nextInt()
            SIDE_LOCK = r.nextInt()
        }

        /** True when the square lies on the side's own half of the river. */
        fun isSafe(sq: Int, side: Int) = if (side == 0) sq / 9 >= 5 else sq / 9 <= 4

        /** The square a move lands on, where the piece it takes stands. */
        fun pieceAt(mv: Int) = mv shr 7

        fun rng(): Random = RNG

        private fun value(pc: Int, sq: Int): Int {
            val adv = if (pc shr 3 == 0) 9 - sq / 9 else sq / 9
            val centre = 4 - abs(sq % 9 - 4)
            return when ((pc and 7) - 1) {
                ADVISOR, ELEPHANT -> 200
                HORSE -> 400 + 10 * centre + 5 * minOf(adv, 7)
                CHARIOT -> 900 + 5 * minOf(adv, 6)
                CANNON -> 450 + 5 * centre
                PAWN -> if (adv < 5) 100 else 200 + 10 * centre - (if (adv == 9) 60 else 0)
                else -> 0
            }
        }
    }

    private val squares = IntArray(90)
    private val kings = IntArray(2) { -1 }
    private val values = IntArray(2)
    private var side = 0
    private var key = 0
    private var lock = 0
    private var ply = 0
    private var count = 0
    /** Per played move: the move, the piece it took << 14 and 1 << 19 when it gave check. */
    private var entries = IntArray(256)
    /** Per played move: the position key before it. */
    private var keys = IntArray(256)
    private val scratch = IntArray(32)

    init {
        val parts = fen.trim().split(" ")
        val rows = parts[0].split("/")
        require(rows.size == 10) { "bad fen $fen" }
        for (row in 0..9) {
            var file = 0
            for (ch in rows[row]) {
                if (ch in '1'..'9') file += ch - '0'
                else {
                    val type = LETTERS.indexOf(ch.uppercaseChar().let { if (it == 'H') 'N' else if (it == 'E') 'B' else it })
                    require(type >= 0 && file < 9) { "bad fen $fen" }
                    add(row * 9 + file++, (if (ch.isUpperCase()) 0 else 8) + type + 1)
                }
            }
            require(file == 9) { "bad fen $fen" }
        }
        require(kings[0] >= 0 && kings[1] >= 0) { "bad fen $fen" }
        if (parts.size > 1 && parts[1] == "b") changeSide()
    }

    fun toFen(): String {
        val sb = StringBuilder()
        for (row in 0..9) {
            var empty = 0
            for (file in 0..8) {
                val pc = squares[row * 9 + file]
                if (pc == 0) { empty++; continue }
                if (empty > 0) sb.append(empty)
                empty = 0
                val ch = LETTERS[(pc and 7) - 1]
                sb.append(if (pc shr 3 == 0) ch else ch.lowercaseChar())
            }
            if (empty > 0) sb.append(empty)
            if (row < 9) sb.append('/')
        }
        return sb.append(if (side == 0) " w" else " b").toString()
    }

    private fun add(sq: Int, pc: Int) {
        squares[sq] = pc
        if ((pc and 7) - 1 == KING) kings[pc shr 3] = sq
        values[pc shr 3] += value(pc, sq)
        key = key xor KEYS[pc][sq]
        lock = lock xor LOCKS[pc][sq]
    }

    private fun remove(sq: Int) {
        val pc = squares[sq]
        squares[sq] = 0
        values[pc shr 3] -= value(pc, sq)
        key = key xor KEYS[pc][sq]
        lock = lock xor LOCKS[pc][sq]
    }

    private fun changeSide() {
        side = 1 - side
        key = key xor SIDE_KEY
        lock = lock xor SIDE_LOCK
    }

    private fun at(row: Int, file: Int) = if (row in 0..9 && file in 0..8) squares[row * 9 + file] else -1

    private fun inPalace(row: Int, file: Int, side: Int) = file in 3..5 && if (side == 0) row >= 7 else row <= 2

    /** True when a piece of side `by` attacks the square, a king facing along a file included. */
    private fun attacked(sq: Int, by: Int): Boolean {
        val row = sq / 9
        val file = sq % 9
        val off = by * 8 + 1
        for (d in DIAG) {
            if (at(row + d[0], file + d[1]) != 0) continue
            if (at(row + 2 * d[0], file + d[1]) == off + HORSE || at(row + d[0], file + 2 * d[1]) == off + HORSE) return true
        }
        for (d in ORTHO) {
            var r = row + d[0]
            var f = file + d[1]
            var screen = false
            while (r in 0..9 && f in 0..8) {
                val pc = squares[r * 9 + f]
                if (pc != 0) {
                    if (screen) {
                        if (pc == off + CANNON) return true
                        break
                    }
                    if (pc == off + CHARIOT || (pc == off + KING && d[1] == 0)) return true
                    screen = true
                }
                r += d[0]
                f += d[1]
            }
        }
        if (at(if (by == 0) row + 1 else row - 1, file) == off + PAWN) return true
        return !isSafe(sq, by) && (at(row, file - 1) == off + PAWN || at(row, file + 1) == off + PAWN)
    }

    private fun checked(side: Int) = attacked(kings[side], 1 - side)

    /** Adds the moves of the piece on src to mvs from n on (captures only, valued, when vls is given); returns the new count. */
    private fun genFrom(src: Int, mvs: IntArray, n0: Int, vls: IntArray?): Int {
        var n = n0
        val pc = squares[src]
        val me = pc shr 3
        val row = src / 9
        val file = src % 9
        fun put(r: Int, f: Int): Boolean {
            val target = at(r, f)
            if (target < 0 || (target != 0 && target shr 3 == me)) return false
            if (vls != null) {
                if (target == 0) return true
                vls[n] = MVV[(target and 7) - 1] - MVV[(pc and 7) - 1] / 10
            }
            mvs[n++] = src or ((r * 9 + f) shl 7)
            return target == 0
        }
        when ((pc and 7) - 1) {
            KING -> for (d in ORTHO) if (inPalace(row + d[0], file + d[1], me)) put(row + d[0], file + d[1])
            ADVISOR -> for (d in DIAG) if (inPalace(row + d[0], file + d[1], me)) put(row + d[0], file + d[1])
            ELEPHANT -> for (d in DIAG) {
                val r = row + 2 * d[0]
                if (r in 0..9 && isSafe(r * 9, me) && at(row + d[0], file + d[1]) == 0) put(r, file + 2 * d[1])
            }
            HORSE -> for (d in ORTHO) {
                if (at(row + d[0], file + d[1]) != 0) continue
                if (d[0] == 0) { put(row - 1, file + 2 * d[1]); put(row + 1, file + 2 * d[1]) }
                else { put(row + 2 * d[0], file - 1); put(row + 2 * d[0], file + 1) }
            }
            CHARIOT, CANNON -> for (d in ORTHO) {
                var r = row + d[0]
                var f = file + d[1]
                val cannon = (pc and 7) - 1 == CANNON
                while (at(r, f) == 0) {
                    if (vls == null) put(r, f)
                    r += d[0]
                    f += d[1]
                }
                if (cannon) {
                    do { r += d[0]; f += d[1] } while (at(r, f) == 0)
                }
                if (at(r, f) > 0) put(r, f)
            }
            PAWN -> {
                put(if (me == 0) row - 1 else row + 1, file)
                if (!isSafe(src, me)) { put(row, file - 1); put(row, file + 1) }
            }
        }
        return n
    }

    fun genMoves(mvs: IntArray): Int {
        var n = 0
        for (sq in 0..89) if (squares[sq] != 0 && squares[sq] shr 3 == side) n = genFrom(sq, mvs, n, null)
        return n
    }

    fun genScoredMoves(mvs: IntArray, vls: IntArray): Int {
        var n = 0
        for (sq in 0..89) if (squares[sq] != 0 && squares[sq] shr 3 == side) n = genFrom(sq, mvs, n, vls)
        return n
    }

    fun isPseudoLegal(mv: Int): Boolean {
        val src = mv and 127
        val dst = mv shr 7
        if (mv < 0 || src >= 90 || dst >= 90 || squares[src] == 0 || squares[src] shr 3 != side) return false
        val n = genFrom(src, scratch, 0, null)
        for (i in 0 until n) if (scratch[i] == mv) return true
        return false
    }

    private fun push(entry: Int) {
        if (count == entries.size) {
            entries = entries.copyOf(count * 2)
            keys = keys.copyOf(count * 2)
        }
        keys[count] = key
        entries[count++] = entry
        ply++
    }

    /** Makes the move when it is legal here and returns true; otherwise leaves the position as it was. */
    fun isLegal(mv: Int): Boolean {
        if (!isPseudoLegal(mv)) return false
        val src = mv and 127
        val dst = mv shr 7
        val pc = squares[src]
        val taken = squares[dst]
        val before = key
        if (taken != 0) remove(dst)
        remove(src)
        add(dst, pc)
        if (checked(side)) {
            remove(dst)
            add(src, pc)
            if (taken != 0) add(dst, taken)
            return false
        }
        changeSide()
        push(mv or (taken shl 14) or (if (checked(side)) 1 shl 19 else 0))
        keys[count - 1] = before
        return true
    }

    fun undoMove() {
        val entry = entries[--count]
        ply--
        changeSide()
        val src = entry and 127
        val dst = (entry shr 7) and 127
        val pc = squares[dst]
        remove(dst)
        add(src, pc)
        if ((entry shr 14) and 31 != 0) add(dst, (entry shr 14) and 31)
    }

    fun makeNullMove() {
        push(0)
        changeSide()
    }

    fun undoNullMove() {
        count--
        ply--
        changeSide()
    }

    /** A null move is allowed while the side to move keeps a chariot, horse or cannon. */
    fun canNullMove(): Boolean {
        for (pc in squares) if (pc != 0 && pc shr 3 == side && (pc and 7) - 1 in HORSE..CANNON) return true
        return false
    }

    fun isInCheck() = checked(side)

    /**
     * Whether the side to move is in check, as Searcher reads it under this name: then it tries no
     * null move, searches the replies a ply deeper and, in the quiescence search, all of them.
     */
    fun isRedTurn() = checked(side)

    fun getSide() = side

    fun zobristKey() = key

    /** The position's second hash word, kept in a table cell to tell its position from others. */
    fun currentAge() = lock

    fun ply() = ply

    fun setRootPly(ply: Int) {
        this.ply = ply
    }

    fun historyIndex(mv: Int) = (squares[mv and 127] shl 7) or (mv shr 7)

    fun evaluate() = values[side] - values[1 - side] + ADVANCE_VALUE

    /** The value of having no move: mated, the later the better. */
    fun staticEval() = ply - MATE_VALUE

    /** The draw value, path dependent, so the table never keeps it. */
    fun staleScore() = if (ply and 1 == 0) -DRAW_VALUE else DRAW_VALUE

    /**
     * Looks back over the reversible moves for the recur-th return of this position. Returns 0 if
     * none, else 1 + 2 when the side to move checked all along + 4 when the other side did.
     */
    fun checkRepetition(recur: Int): Int {
        var left = recur
        var mine = false
        var myChecks = true
        var theirChecks = true
        var i = count - 1
        while (i >= 0 && entries[i] != 0 && entries[i] shr 14 and 31 == 0) {
            val check = entries[i] and (1 shl 19) != 0
            if (mine) {
                myChecks = myChecks && check
                if (keys[i] == key && --left == 0) return 1 + (if (myChecks) 2 else 0) + (if (theirChecks) 4 else 0)
            } else {
                theirChecks = theirChecks && check
            }
            mine = !mine
            i--
        }
        return 0
    }

    /** Perpetual check loses; any other repetition is a draw. */
    fun repetitionValue(status: Int): Int {
        val value = (if (status and 2 != 0) ply - BAN_VALUE else 0) + (if (status and 4 != 0) BAN_VALUE - ply else 0)
        return if (value == 0) staleScore() else value
    }
}
