/*
 * Wraps the CFour variant of FairyEngine and translates between the display format and the engine
 * format. Positions read from the engine have their board field rewritten from P/p to w/b, and
 * positions passed in are rewritten back and given a board suffix; moves coming out have their
 * first two characters dropped, while moves going in pass through toEngineMove. setPosition also
 * rejects any position that fails validPattern before it reaches the engine.
 */
package app.engine.bridge.cfour

import app.engine.Game.GameState.DRAW
import app.engine.Game.GameState.PLAY
import app.engine.ChessEngine.InfoListener

internal class CFourNotation(
    skillLevel: Int,
    listener: InfoListener,
) : FairyEngine(FairyEngine.Variant.CFour, skillLevel, listener) {

    /** Converts engine FEN (uppercase P/p) to display FEN (lowercase w/b) */
    private fun toDisplayPosition(apiFen: String): String {
        val parts = apiFen.split(*charArrayOf())
        // The board field has stripPattern matches removed before the piece letters are swapped;
        // the second field is appended after a single space.
        return stripPattern.replace(parts[0], "")
            .replace('p', 'b')
            .replace('P', 'w') + ' ' + parts[1]
    }

    /** Strips the first two characters from engine moves */
    private fun stripMovePrefix(move: String): String =
        if (move.length < 2) move else move.substring(2)

    /** Converts display move to engine move by prepending the engine's prefix */
    private fun toEngineMove(move: String): String = "" + move

    /** Converts lowercase FEN (w/b) to engine format (P/p) */
    private fun toEnginePosition(pos: String): String {
        // A position containing '[' is treated as already in engine form and passed through
        // unconverted.
        if (pos.contains('[')) return pos
        val parts = pos.split(*charArrayOf())
        return parts[0].replace('w', 'P').replace('b', 'p') + boardSuffix + ' ' + parts[1]
    }

    override fun getPosition(): String = toDisplayPosition(super.getPosition())

    override fun getStartPosition(): String = toDisplayPosition(super.getStartPosition())

    override fun getHistory(): Array<String> = super.getHistory().map { stripMovePrefix(it) }.toTypedArray()

    /**
     * Only the first entry of the underlying last move is kept, with its prefix stripped.
     */
    override fun getLastMove(): Array<String>? = super.getLastMove()?.let { arrayOf(stripMovePrefix(it[0])) }

    override fun getPossibleMoves(): Array<String> = super.getPossibleMoves().map { stripMovePrefix(it) }.toTypedArray()

    override fun makeMove(move: String?): Boolean = super.makeMove(move?.let { toEngineMove(it) })

    override fun artificialIntelligence(time: Long): String = stripMovePrefix(super.artificialIntelligence(time))

    override fun artificialIntelligence(depth: Int): String = stripMovePrefix(super.artificialIntelligence(depth))

    override fun resolveResult() {
        // Any game still in play when the result is resolved becomes a draw; finished results are
        // kept.
        if (gameState == PLAY) gameState = DRAW
    }

    override fun setPosition(pos: String): Boolean {
        // Validation runs on the display form, before conversion to the engine format.
        if (!isValidPosition3(pos)) return false
        return super.setPosition(toEnginePosition(pos))
    }

    override fun setPositionMoves(position: String?, moves: List<String>?, round: Int, circle: Boolean) {
        // Null position or move list stays null; round and circle are forwarded unchanged.
        val enginePos = position?.let { toEnginePosition(it) }
        val engineMoves = moves?.map { toEngineMove(it) }
        super.setPositionMoves(enginePos, engineMoves, round, circle)
    }

    fun isValidPosition3(pos: String): Boolean = validPattern.matches(pos)

    companion object {
        private val stripPattern = Regex("")
        private val validPattern = Regex("")
        private val boardSuffix = ""
    }
}
