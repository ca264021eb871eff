/*
 * Plays draughts on 50 squares kept as bits of a Long, where board indices 0..62 map through
 * squareIndices to square numbers and gap indices end every ray at the board edge. The companion
 * fills per-square ray and jump tables once; BitOps reads them, Position holds piece masks and
 * applies encoded moves, and Move pairs a move mask with its notation. After every setPosition,
 * makeMove or undoMove, generatePossibleMoves lists the best-scoring captures or else the plain
 * steps, then updateGameState settles wins and draws for the variant. makeMove accepts only text
 * matching that list.
 */
package f.a.engine

import app.engine.Game
import java.lang.Long as JLong
import kotlin.math.max
import kotlin.math.min

class Draughts(val variant: GameVariants.Variant) : Game {
    companion object {
        /**
         * A side letter, then one letter per playable index in ascending order: w and b are
         * unpromoted pieces of side 0 and side 1, W and B promoted ones, e empty.
         */
        val positionPattern = "[WB][wWbBe]{50}".toRegex()
        val rowIndices = listOf(
                1, 3, 5, 7, 9, -1, 0, 2, 4, 6, 8, -1, -1,
                1, 3, 5, 7, 9, -1, 0, 2, 4, 6, 8, -1, -1,
                1, 3, 5, 7, 9, -1, 0, 2, 4, 6, 8, -1, -1,
                1, 3, 5, 7, 9, -1, 0, 2, 4, 6, 8, -1, -1,
                1, 3, 5, 7, 9, -1, 0, 2, 4, 6, 8
        )
        /**
         * Gives one value to each run of five playable indices, from 0 for indices 0..4 to 9 for
         * 58..62; getRowNumber reads it to place the promotion squares.
         */
        val columnIndices = listOf(
                0, 0, 0, 0, 0, -1, 1, 1, 1, 1, 1, -1, -1,
                2, 2, 2, 2, 2, -1, 3, 3, 3, 3, 3, -1, -1,
                4, 4, 4, 4, 4, -1, 5, 5, 5, 5, 5, -1, -1,
                6, 6, 6, 6, 6, -1, 7, 7, 7, 7, 7, -1, -1,
                8, 8, 8, 8, 8, -1, 9, 9, 9, 9, 9
        )
        /**
         * Maps a board index to a 0-based square number, with -1 at gaps; printed names add 1, so
         * index 0 is 1 and index 62 is 50. isValidSquare treats the -1 entries as off-board, which
         * cuts rays at the edge.
         */
        val squareIndices = listOf(
                0, 1, 2, 3, 4, -1, 5, 6, 7, 8, 9, -1, -1,
                10, 11, 12, 13, 14, -1, 15, 16, 17, 18, 19, -1, -1,
                20, 21, 22, 23, 24, -1, 25, 26, 27, 28, 29, -1, -1,
                30, 31, 32, 33, 34, -1, 35, 36, 37, 38, 39, -1, -1,
                40, 41, 42, 43, 44, -1, 45, 46, 47, 48, 49
        )
        /**
         * The first four steps are diagonal. The last four are added only to captureStepMasks,
         * captureRayMasks and the per-pair tables, and those two masks are read only on
         * ScanFrisian paths.
         */
        val directionSteps = listOf(-7, -6, 6, 7, -13, -1, 1, 13)
        val rowMasks = LongArray(10)
        val columnMasks = LongArray(10)
        /**
         * Entry [s][t], for t on a ray from s, holds the squares strictly between them plus the
         * first square beyond t, all of which must be empty to capture t. From index 0 along step
         * 7 the ray is 7, 14, 21, ..., 56, so [0][21] is {7, 14, 28}.
         */
        val captureMaskTable = Array(63){LongArray(64)}
        /**
         * Entry [s][t] is the ray beyond t, e.g. [0][21] is {28, 35, 42, 49, 56}; it depends only
         * on t and the direction, so any square on the ray before t can serve as s.
         */
        val jumpTargetTable = Array(63){LongArray(64)}
        val directionTable = Array(63){IntArray(64)}
        val diagonalStepMasks = LongArray(63)
        val diagonalRayMasks = LongArray(63)
        val freeMasks = LongArray(63)
        val diagonalCaptureRayMasks = LongArray(63)
        val captureStepMasks = LongArray(63)
        val captureRayMasks = LongArray(63)

        /**
         * Only playable indices are visited, so every row for a gap index stays zero and lookups
         * on gaps return empty masks.
         */
        init {
            // 0x7df3ef9f7cfbe7df marks the 50 playable squares of the 63-bit board layout
            for(squareIndex in BitOps.bitsToList(0x7df3ef9f7cfbe7dfL)){
                rowMasks[BitOps.getRowOf(squareIndex)] = rowMasks[BitOps.getRowOf(squareIndex)] or BitOps.bitMask(squareIndex)
                columnMasks[BitOps.getColumnOf(squareIndex)] = columnMasks[BitOps.getColumnOf(squareIndex)] or BitOps.bitMask(squareIndex)
                freeMasks[squareIndex] = 0
                diagonalCaptureRayMasks[squareIndex] = 0
                for(directionIndex in 0 until 8){
                    fun dir(index: Int) : Int = directionSteps[index]
                    if(directionIndex < 4){
                        diagonalStepMasks[squareIndex] = diagonalStepMasks[squareIndex] or BitOps.getFirstSquareMask(squareIndex, dir(directionIndex))
                        diagonalRayMasks[squareIndex] = diagonalRayMasks[squareIndex] or BitOps.getRayMask(squareIndex, dir(directionIndex))
                        // Example: from index 20 with step 6 the ray is 26, 32 (38 is a gap), so
                        // its last square is 32 and only 26 enters freeMasks: a piece on 26 can be
                        // jumped to land on 32.
                        freeMasks[squareIndex] = freeMasks[squareIndex] or (BitOps.getFirstSquareMask(squareIndex, dir(directionIndex)) and BitOps.getLastSquareMask(squareIndex, dir(directionIndex)).inv())
                        diagonalCaptureRayMasks[squareIndex] = diagonalCaptureRayMasks[squareIndex] or (BitOps.getRayMask(squareIndex, dir(directionIndex)) and BitOps.getLastSquareMask(squareIndex, dir(directionIndex)).inv())
                    }
                    captureStepMasks[squareIndex] = captureStepMasks[squareIndex] or (BitOps.getFirstSquareMask(squareIndex, dir(directionIndex)) and BitOps.getLastSquareMask(squareIndex, dir(directionIndex)).inv())
                    captureRayMasks[squareIndex] = captureRayMasks[squareIndex] or (BitOps.getRayMask(squareIndex, dir(directionIndex)) and BitOps.getLastSquareMask(squareIndex, dir(directionIndex)).inv())
                    for(targetIndex in BitOps.bitsToList(BitOps.getRayMask(squareIndex, dir(directionIndex)))){
                        captureMaskTable[squareIndex][targetIndex] = (BitOps.getRayMask(squareIndex, dir(directionIndex)) and BitOps.bitMask(targetIndex).inv() and BitOps.getRayMask(targetIndex, dir(directionIndex)).inv()) or BitOps.getFirstSquareMask(targetIndex, dir(directionIndex))
                        jumpTargetTable[squareIndex][targetIndex] = BitOps.getRayMask(targetIndex, dir(directionIndex))
                        directionTable[squareIndex][targetIndex] = dir(directionIndex)
                    }
                }
            }
        }
    }

    /**
     * Score of the best capture seen during one generation; collectJumps resets it to 0 and
     * addCandidate raises it.
     */
    private var bestCount = 0
    /**
     * Outside ScanFrisian, counts down on quiet moves and returns to 50 after any other move;
     * reaching 0 is a draw.
     */
    private var movesWithoutCapture = 0
    /**
     * Endgame countdown, 15 in ScanFrisian and 33 otherwise after setPosition; it is only lowered
     * while updateGameState finds one of its small endgames.
     */
    private var movesLeft = 0
    private var whiteToMove = true

    private var startPosition = ""
    private var positionText = ""
    private var state = Game.GameState.PLAY
    private var currentPosition = Position()

    /**
     * Entry i is the position before moveHistory[i], and entry 0 is the start, so this list holds
     * one more entry than moveHistory; the repetition check and getLastMoveNotation rely on that.
     */
    private val positionHistory = mutableListOf<Position>()
    private val moveHistory = mutableListOf<Move>()
    private val possibleMoves = mutableListOf<Move>()

    init {
        resetGame()
    }

    private fun updateGameState(quietMove: Boolean){
        state = Game.GameState.PLAY
        // The side to move with no moves loses, except in ScanAnti where it wins: whiteToMove true
        // in another variant gives BLACK_WIN.
        if(possibleMoves.isEmpty()) state = if(whiteToMove == (variant != GameVariants.Variant.ScanAnti)) Game.GameState.BLACK_WIN else Game.GameState.WHITE_WIN
        else{
            val cp =  currentPosition
            if(variant == GameVariants.Variant.ScanBT){
                // ScanBT ends on the first promoted piece: one of side 0's gives WHITE_WIN, and
                // one of side 1's overrides it with BLACK_WIN.
                if(cp.getBlackKings() != 0L) state = Game.GameState.WHITE_WIN
                if(cp.getBlackMoves() != 0L) state = Game.GameState.BLACK_WIN
            }
            else{
                // bothImmobile holds when side 0 has at least one promoted piece and no other
                // kind, and bothSingle holds the same for side 1; singleEndgames and whiteEndgames
                // add that this side has exactly one piece.
                val bothImmobile = cp.getBlackKings() != 0L && cp.getWhiteKings() == cp.getBlackKings()
                val bothSingle = cp.getBlackMoves() != 0L && cp.getBlackOccupied() == cp.getBlackMoves()
                val singleEndgames = if(bothImmobile && cp.countWhiteKings() == 1) 1 else 0
                val whiteEndgames = if(bothSingle && cp.countBlackOccupied() == 1) 1 else 0

                if(variant == GameVariants.Variant.ScanFrisian){
                    // Example: side 1 has one promoted piece and side 0 has two promoted pieces,
                    // so movesLeft becomes min(movesLeft - 1, 15). With a single piece on both
                    // sides the cap is 5, so 15 drops at once to 5. Any other material returns
                    // without the draw check.
                    if(whiteEndgames != 0 && singleEndgames != 0) movesLeft = min(movesLeft - 1, 5)
                    else if(whiteEndgames != 0 && bothImmobile && cp.countWhiteKings() < 3
                            || singleEndgames != 0 && bothSingle && cp.countBlackOccupied() < 3) movesLeft = min(movesLeft - 1, 15)
                    else return
                    if(movesLeft <= 0) state = Game.GameState.DRAW
                }
                else{
                    // makeMove appends cp to positionHistory before this runs, so a count of 3
                    // includes the current position.
                    if(positionHistory.count { it == cp } >= 3) state = Game.GameState.DRAW
                    else{
                        // quietMove comes from applyMove: a promoted piece moved and nothing was
                        // captured.
                        if(quietMove){
                            --movesWithoutCapture
                            if(movesWithoutCapture <= 0){
                                state = Game.GameState.DRAW
                                return
                            }
                        }
                        else movesWithoutCapture = 50
                        // The countdown runs only when a side holding a single promoted piece
                        // faces an opponent with at least one promoted piece and at most 3 pieces.
                        // The cap is 11 when that opponent has fewer than 3 pieces, else 33: with
                        // 2 opponent pieces a fresh 33 drops to 11.
                        if(singleEndgames != 0 && (cp.getBlackMoves() == 0L || cp.countBlackOccupied() > 3)
                                || whiteEndgames != 0 && (cp.getBlackKings() == 0L || cp.countWhiteKings() > 3)
                                || whiteEndgames == 0 && singleEndgames == 0) return
                        else movesLeft = min(movesLeft - 1, if(whiteEndgames != 0 && cp.countWhiteKings() < 3
                                || singleEndgames != 0 && cp.countBlackOccupied() < 3) 11 else 33)
                        if(movesLeft <= 0) state = Game.GameState.DRAW
                    }
                }
            }
        }
    }

    /**
     * When captures exist, collectMoves leaves moveForward and moveCapture equal in length, with
     * index i of each describing the same move; steps come with no notations.
     */
    private fun generatePossibleMoves(quietMove: Boolean){
        possibleMoves.clear()
        val moveForward = mutableListOf<Long>()
        val moveCapture = mutableListOf<String>()
        collectMoves(moveForward, moveCapture)
        if(moveCapture.isEmpty()) for (move in moveForward) possibleMoves.add(Move(move, currentPosition))
        else for(moveIndex in moveForward.indices) possibleMoves.add(Move(moveForward[moveIndex], currentPosition, moveCapture[moveIndex]))
        updateGameState(quietMove)
        // An ended game keeps no moves, so getPossibleMoves is empty and makeMove refuses all
        // input.
        if(state != Game.GameState.PLAY) possibleMoves.clear()
    }

    /**
     * Assumes a string already accepted by positionPattern. 'wbWBe'.indexOf picks which of five
     * masks gets each square; masks[4], the empty squares, is not used.
     */
    private fun parsePosition(startPosition: String): Position {
        var index = 1
        val side = if(startPosition[0] == 'W') 0 else 1
        val masks = Array(5){0L}
        for(squareIndex in BitOps.bitsToList(0x7df3ef9f7cfbe7dfL)){
            // Both subscripts read the same character; the post-increment takes effect after the
            // right-hand read.
            masks[ "wbWBe".indexOf(startPosition[index]) ] = masks[ "wbWBe".indexOf(startPosition[index++]) ] or BitOps.bitMask(squareIndex)
        }
        return Position(side, masks[0], masks[1], masks[2], masks[3])
    }

    fun positionToString(position: Position) : String{
        val builder = StringBuilder()
        builder.append("WB"[position.getSide()])
        // pieceCode yields 0..4 in the same order as the letters, e.g. an empty square gives 4 and
        // so e.
        for(square in BitOps.bitsToList(0x7df3ef9f7cfbe7dfL)) builder.append("wbWBe"[BitOps.pieceCode(position, square)])
        return builder.toString()
    }

    /**
     * Example: a capture count of 2 with 7 moves played gives index 6 - 4 = 2, returning
     * positionHistory[2] and the notations of moves 2 to 6.
     */
    fun getLastMoveNotation(): Pair<String, List<String>>? {
        val cp = currentPosition
        val capturesCount = cp.getCaptureCount(cp.getSide())
        return if(variant == GameVariants.Variant.ScanFrisian && capturesCount != 0 && moveHistory.isNotEmpty()){
            val oldPositionIndex = max(0, moveHistory.lastIndex - capturesCount * 2)
            Pair(positionToString(positionHistory[oldPositionIndex]), moveHistory.subList(oldPositionIndex, moveHistory.size).map { it.notation })
        } else
            null
    }

    /**
     * Short jumps of unpromoted pieces come first, then each promoted piece's long-range captures;
     * both end in addCandidate, so moves and notations keep only the best-scoring captures.
     */
    fun collectJumps(moves: MutableList<Long>, notations: MutableList<String>){
        bestCount = 0
        val side = currentPosition.getSide()
        val opponent = BitOps.flipSide(side)
        val opponentMask = currentPosition.getSideBits(opponent)
        // pieces here is the set of empty playable squares.
        val pieces = currentPosition.getHashMix()
        collectJumpSteps(moves, opponentMask, pieces, currentPosition.getOccupiedFor(side), notations)
        for(square in BitOps.bitsToList(currentPosition.getMovesFor(side))) collectJumpsFrom(moves, opponentMask, pieces, square, notations)
    }

    fun collectMoves(moves: MutableList<Long>, notations: MutableList<String>){
        collectJumps(moves, notations)
        // Steps are tried only when no capture exists, which makes capturing compulsory.
        if(moves.isEmpty()) collectSteps(moves)
    }

    fun collectSteps(moves: MutableList<Long>){
        val side = currentPosition.getSide()
        collectDirectional(moves, currentPosition.getOccupiedFor(side))
        for(square in BitOps.bitsToList(currentPosition.getMovesFor(side))){
            if(variant == GameVariants.Variant.ScanFrisian){
                // Example: a promoted piece that made three non-capturing moves in a row has a
                // count of 3 and may not step next turn; its captures stay available.
                if(currentPosition.getCaptureCount(side) >= 3 && square == currentPosition.getLastFrom(side)) continue
            }
            collectSimpleMoves(moves, square)
        }
    }

    override fun getHistory(): Array<String> = moveHistory.map { it.notation }.toTypedArray()

    /**
     * The notation, then the 1-based names of captured squares in ascending board index order.
     */
    override fun getLastMove(): Array<String>? = if(moveHistory.isEmpty()) null else moveHistory.last().notation.let {v -> mutableListOf(v).also { it.addAll(moveHistory.last().steps) }.toTypedArray()}

    override fun getPlayer(): Boolean = whiteToMove

    override fun getPosition(): String = positionText

    override fun getPossibleMoves(): Array<String> = possibleMoves.map { it.notation }.toTypedArray()

    override fun getStartPosition(): String = startPosition

    override fun getState(): Game.GameState = state

    override fun makeMove(move: String?): Boolean {
        return move?.let {
            // Several stored notations can match an abbreviated input; the first in generation
            // order is taken.
            val matchingMove = possibleMoves.firstOrNull { potentialMove -> BitOps.matchesNotation(potentialMove.notation, it) }
            if(matchingMove == null)
                false
            else{
                moveHistory.add(matchingMove)
                val nextState = currentPosition.applyMove(matchingMove.moveBits)
                currentPosition = nextState.first
                whiteToMove = currentPosition.getSide() == 0
                positionText = positionToString(currentPosition)
                // Appended before generation so the repetition check counts the new position.
                positionHistory.add(currentPosition)
                generatePossibleMoves(nextState.second)
                true
            }
        } ?: false
    }

    /**
     * pieceMask marks the origin empty, so the moving piece does not block its own rays. A target
     * is taken only if the squares between it and the origin, and the square just beyond it, are
     * all empty.
     */
    fun collectJumpsFrom(moves: MutableList<Long>, opponentMask: Long, pieces: Long, square: Int, notations: MutableList<String>){
        val pieceMask = pieces xor BitOps.bitMask(square)
        if(variant == GameVariants.Variant.ScanFrisian){
            for(targetSquare in BitOps.bitsToList(BitOps.getNeighbors(square) and opponentMask)){
                if(BitOps.isSubsetOf(BitOps.getJumpMaskFor(square, targetSquare), pieceMask)){
                    collectCaptureChain(moves, opponentMask, pieceMask, square, targetSquare, BitOps.getCaptureDirection(square, targetSquare),0,  notations, BitOps.toSquareName(square))
                }
            }
        }
        else{
            for(targetSquare in BitOps.bitsToList(BitOps.getCaptureMask(square) and opponentMask)){
                if(BitOps.isSubsetOf(BitOps.getJumpMaskFor(square, targetSquare), pieceMask)){
                    collectCaptureChain(moves, opponentMask, pieceMask, square, targetSquare, BitOps.getCaptureDirection(square, targetSquare),0,  notations, BitOps.toSquareName(square))
                }
            }
        }
    }

    /**
     * After jumping targetSquare along direction, each empty square behind it up to the first
     * occupied one is tried: first as a start for further captures, then as a final destination.
     */
    fun collectCaptureChain(moves: MutableList<Long>, opponentMask: Long, pieces: Long, originSquare: Int, targetSquare: Int, direction: Int, capturedMask: Long, notations: MutableList<String>, notation: String){
        val landingSquare = targetSquare + direction
        // The captured piece leaves the opponent set, so it cannot be taken twice, but it stays
        // out of pieces, so it still blocks and cannot be landed on.
        val opponentPieces = opponentMask xor BitOps.bitMask(targetSquare)
        val capturedAccumulation = capturedMask xor BitOps.bitMask(targetSquare)
        // targetSquare - direction lies on the same ray, so this is the ray beyond the target.
        val jumpTargets = BitOps.getJumpTargetMask(targetSquare - direction, targetSquare)
        val reachableSquares = if(variant == GameVariants.Variant.ScanFrisian)
            BitOps.getMovesMaskFrom(targetSquare, jumpTargets, pieces)
        else
            BitOps.clearBlockedBits(targetSquare, jumpTargets, pieces)

        for(nextSquare in BitOps.bitsToList(reachableSquares and pieces)){
            if(variant == GameVariants.Variant.ScanFrisian){
                for(jumpTarget in BitOps.bitsToList(BitOps.getNeighbors(nextSquare) and opponentPieces)){
                    if(BitOps.isSubsetOf(BitOps.getJumpMaskFor(nextSquare, jumpTarget), pieces)){
                        val nextDirection = BitOps.getCaptureDirection(nextSquare, jumpTarget)
                        // From landing squares past the first, a capture along the same direction
                        // reaches the same pieces as from the first landing square, so only that
                        // square continues straight.
                        if(nextDirection == direction && nextSquare != landingSquare) continue
                        collectCaptureChain(moves, opponentPieces, pieces, originSquare, jumpTarget, nextDirection, capturedAccumulation, notations, notation + "x" + BitOps.toSquareName(nextSquare))
                    }
                }
            }
            else{
                for(jumpTarget in BitOps.bitsToList(BitOps.getCaptureMask(nextSquare) and opponentPieces)){
                    if(BitOps.isSubsetOf(BitOps.getJumpMaskFor(nextSquare, jumpTarget), pieces)){
                        val nextDirection = BitOps.getCaptureDirection(nextSquare, jumpTarget)
                        if(nextDirection == direction && nextSquare != landingSquare) continue
                        collectCaptureChain(moves, opponentPieces, pieces, originSquare, jumpTarget, nextDirection, capturedAccumulation, notations, notation + "x" + BitOps.toSquareName(nextSquare))
                    }
                }
            }
            // ScanKiller: when the piece just jumped is promoted, the chain may only end on the
            // square directly behind it, though further captures from farther squares are still
            // explored above.
            val killerInterventionBlocked = variant == GameVariants.Variant.ScanKiller
                                            && currentPosition.isOwnPiece(targetSquare, 1)
                                            && nextSquare != landingSquare
            if(killerInterventionBlocked) continue

            val countBefore = moves.size
            addCandidate(moves, originSquare, nextSquare, capturedAccumulation, 1)
            // Skips the notation when nothing new was kept. A list cleared and refilled to size 1,
            // or a repeat of the only kept move, still falls through, so its notation replaces the
            // old one and both lists stay aligned.
            if(countBefore == moves.size
                    && (countBefore != 1 || moves[0] != BitOps.buildMoveBits(originSquare, nextSquare, capturedAccumulation))) continue
            if(moves.size == 1) notations.clear()
            notations.add(notation + "x" + BitOps.toSquareName(nextSquare))
        }
    }

    fun collectSimpleMoves(moves: MutableList<Long>, square: Int){
        val pieces = currentPosition.getHashMix()
        val bmask = if(variant == GameVariants.Variant.ScanFrisian)
            BitOps.getMovesFor(square, pieces)
        else
            BitOps.getCaptureTargets(square, pieces)
        for(targetSquare in BitOps.bitsToList(pieces and bmask)) addStep(moves, square, targetSquare)
    }

    override fun resetGame() {
        // Side 0 to move; side 1's pieces fill the lowest playable indices and side 0's the
        // highest, matching side 0 stepping by -6 and -7 toward its promotion indices 0..4.
        setPosition("Wbbbbbbbbbbbbbbbbbbbbeeeeeeeeeewwwwwwwwwwwwwwwwwwww")
    }

    fun collectJumpStep(moves: MutableList<Long>, opponentSide: Long, hash: Long, square: Int, direction: Int, notations: MutableList<String>){
        val captured = square + direction
        collectJumpSequence(moves, opponentSide, hash or BitOps.bitMask(square), square, captured, captured + direction, 0, notations, BitOps.toSquareName(square))
    }

    fun collectJumpSteps(moves: MutableList<Long>, opponentSide: Long, hash: Long, occupiedMask: Long, notations: MutableList<String>){
        // Bit s of opponentSide shl 7 is set when an opponent stands on s - 7, and bit s of hash
        // shl 14 when s - 14 is empty; ANDed with own unpromoted pieces this finds every such jump
        // at once. All four diagonals are checked, so these pieces also capture backwards.
        for(square in BitOps.bitsToList(occupiedMask and ((opponentSide shl 7) and (hash shl 14)))) collectJumpStep(moves, opponentSide, hash, square, -7, notations)
        for(square in BitOps.bitsToList(occupiedMask and ((opponentSide shl 6) and (hash shl 12)))) collectJumpStep(moves, opponentSide, hash, square, -6, notations)
        for(square in BitOps.bitsToList(occupiedMask and ((opponentSide shr 6) and (hash shr 12)))) collectJumpStep(moves, opponentSide, hash, square, 6, notations)
        for(square in BitOps.bitsToList(occupiedMask and ((opponentSide shr 7) and (hash shr 14)))) collectJumpStep(moves, opponentSide, hash, square, 7, notations)

        if(variant == GameVariants.Variant.ScanFrisian){
            for(square in BitOps.bitsToList(occupiedMask and ((opponentSide shl 13) and (hash shl 26)))) collectJumpStep(moves, opponentSide, hash, square, -13, notations)
            for(square in BitOps.bitsToList(occupiedMask and ((opponentSide shl 1) and (hash shl 2)))) collectJumpStep(moves, opponentSide, hash, square, -1, notations)
            for(square in BitOps.bitsToList(occupiedMask and ((opponentSide shr 1) and (hash shr 2)))) collectJumpStep(moves, opponentSide, hash, square, 1, notations)
            for(square in BitOps.bitsToList(occupiedMask and ((opponentSide shr 13) and (hash shr 26)))) collectJumpStep(moves, opponentSide, hash, square, 13, notations)
        }
    }

    /**
     * Continues an unpromoted piece's capture from landing, recursing through each further jump
     * before offering landing itself as a destination; pieces is never updated, so captured pieces
     * keep blocking their squares.
     */
    fun collectJumpSequence(moves: MutableList<Long>, opponentSide: Long, pieces: Long, origin: Int, captured: Int, landing: Int, accumulation: Long, notations: MutableList<String>, notation: String){
        val opponentAfter = opponentSide xor BitOps.bitMask(captured)
        val capturedAccumulator = accumulation xor BitOps.bitMask(captured)
        if(variant == GameVariants.Variant.ScanFrisian){
            for(nextCaptured in BitOps.bitsToList(BitOps.getColumnMask(landing) and opponentAfter)){
                // The next landing mirrors landing across the captured piece, e.g. landing 20 and
                // captured 26 give 32.
                val nextLanding = 2 * nextCaptured - landing
                if(BitOps.hasBit(pieces, nextLanding)) collectJumpSequence(moves, opponentAfter, pieces, origin, nextCaptured, nextLanding, capturedAccumulator, notations, notation + "x" + BitOps.toSquareName(landing))
            }
        }
        else{
            for(nextCaptured in BitOps.bitsToList(BitOps.getFreeMask(landing) and opponentAfter)){
                val nextLanding = 2 * nextCaptured - landing
                if(BitOps.hasBit(pieces, nextLanding)) collectJumpSequence(moves, opponentAfter, pieces, origin, nextCaptured, nextLanding, capturedAccumulator, notations, notation + "x" + BitOps.toSquareName(landing))
            }
        }

        val countBeforeAdd = moves.size
        addCandidate(moves, origin, landing, capturedAccumulator, 0)

        if(countBeforeAdd == moves.size &&(countBeforeAdd != 1 || moves[0] != BitOps.buildMoveBits(origin, landing, capturedAccumulator))) return
        if(moves.size == 1) notations.clear()
        notations.add(notation + "x" + BitOps.toSquareName(landing))
    }

    override fun setPosition(position: String?): Boolean{
        if(position != null && positionPattern.matches(position)){
            currentPosition = parsePosition(position)
            whiteToMove = currentPosition.getSide() == 0
            moveHistory.clear()
            positionHistory.clear()
            positionHistory.add(currentPosition)
            startPosition = position
            positionText = position
            movesWithoutCapture = 50
            // Cleared counters; undoMove raises its counters back to at least these values.
            movesLeft = if(variant == GameVariants.Variant.ScanFrisian) 15 else 33
            generatePossibleMoves(false)
            return true
        }
        else return false
    }

    override fun stop() {
        // left blank intentionally
    }

    fun collectDirectional(moves: MutableList<Long>, occupiedMask: Long){
        val side = currentPosition.getSide()
        val hash = currentPosition.getHashMix()
        if(side == 0){
            // Bit s of hash shl 6 is set when s - 6 is empty, so each kept bit is a piece with a
            // free square one step of -6 away.
            collectFromMask(moves, (hash shl 6) and occupiedMask, -6)
            collectFromMask(moves, occupiedMask and (hash shl 7), -7)
        }
        else{
            collectFromMask(moves, (hash shr 6) and occupiedMask, 6)
            collectFromMask(moves, occupiedMask and (hash shr 7), 7)
        }
    }

    private fun addStep(moves: MutableList<Long>, originSquare: Int, destSquare: Int) {
        moves.add(BitOps.bitMask(destSquare) or BitOps.bitMask(originSquare))
    }

    fun collectFromMask(moves: MutableList<Long>, mask: Long, direction: Int) = BitOps.bitsToList(mask).forEach { addStep(moves, it, it + direction) }

    /**
     * ScanFrisian scores 0x40 per captured unpromoted piece and 0x7e per captured promoted piece,
     * plus captureCount, which is 1 when the capturer is promoted; two unpromoted captures (128)
     * thus beat one promoted (126). Other variants score the number captured. Lower scores are
     * dropped and a higher one empties the list.
     */
    private fun addCandidate(moves: MutableList<Long>, originSquare: Int, destSquare: Int, moveMask: Long, captureCount: Int){
        val count = if(variant == GameVariants.Variant.ScanFrisian)
            BitOps.countBits(currentPosition.getWhiteMoves() and moveMask) * 0x40 +
            BitOps.countBits(currentPosition.getWhiteOccupied() and moveMask) * 0x7e +
            captureCount
        else
            BitOps.countBits(moveMask)
        if(count < bestCount) return

        val moveCandidate = BitOps.buildMoveBits(originSquare, destSquare, moveMask)
        // Captures of 3 or more pieces can be reached in several orders that yield the same mask;
        // only one is kept.
        if(BitOps.countBits(moveMask) >= 3 && moves.contains(moveCandidate)) return
        if(count > bestCount){
            bestCount = count
            moves.clear()
        }
        moves.add(moveCandidate)
    }

    override fun undoMove(): Boolean{
        if(moveHistory.isEmpty()) return false
        else{
            moveHistory.removeAt(moveHistory.lastIndex)
            positionHistory.removeAt(positionHistory.lastIndex)
            currentPosition = positionHistory.last()
            whiteToMove = currentPosition.getSide() == 0
            positionText = positionToString(currentPosition)
            // Counters are not stored per move, so undo raises them: each ends at least at its
            // setPosition value.
            movesWithoutCapture = max(50, movesWithoutCapture + 1)
            movesLeft = max(movesLeft + 1, if(variant == GameVariants.Variant.ScanFrisian) 15 else 33)
            generatePossibleMoves(false)
        }
        return true
    }

    override fun artificialIntelligence(depth: Int): Nothing? = null

    override fun artificialIntelligence(time: Long): Nothing? = null

    /**
     * Inner so that applyMove and equals can read variant.
     */
    inner class Position(){
        /**
         * Occupied playable squares; getHashMix turns this into the empty ones.
         */
        private var key = 0L
        private var sideToMove = 0
        /**
         * Index 0 holds the unpromoted and index 1 the promoted pieces of both sides.
         */
        private val whitePieces = arrayOf(0L, 0L)
        /**
         * Index i holds all pieces of side i.
         */
        private val blackPieces = arrayOf(0L, 0L)
        /**
         * ScanFrisian only: per side, the square reached by its last non-capturing promoted move,
         * and how many such moves that piece made in a row.
         */
        private val lastFrom = arrayOf(0, 0)
        private val captureCounts = arrayOf(0, 0)

        /**
         * Takes the w, b, W and B masks in the order parsePosition passes them and regroups them
         * by kind and by side.
         */
        constructor(sideToMove: Int, whiteSingle: Long, whiteDouble: Long, blackSingle: Long, blackDouble: Long)
                : this(){
            val whiteMask = whiteSingle or whiteDouble
            val blackMask = blackSingle or blackDouble
            setFields(whiteMask, blackMask, whiteSingle or blackSingle, whiteDouble or blackDouble, whiteMask or blackMask, sideToMove)
        }

        constructor(whiteSingle: Long, whiteDouble: Long, blackSingle: Long, blackDouble: Long, hash: Long, sideToMove: Int)
                : this(){
            setFields(whiteSingle, whiteDouble, blackSingle, blackDouble, hash, sideToMove)
        }

        private fun setFields(whiteSingle: Long, whiteDouble: Long, blackSingle: Long, blackDouble: Long, hash: Long, sideToMove: Int){
            whitePieces[0] = whiteSingle
            whitePieces[1] = whiteDouble
            blackPieces[0] = blackSingle
            blackPieces[1] = blackDouble
            key = hash
            this.sideToMove = sideToMove
            for(i in 0 until 2){
                lastFrom[i] = -1
                captureCounts[i] = 0
            }
        }

        fun getCaptureCount(index: Int) = captureCounts[index]
        fun getLastFrom(index: Int) = lastFrom[index]
        fun getPieces(index: Int) = whitePieces[index]
        fun getSideBits(index: Int) = blackPieces[index]
        /**
         * Takes a side index and returns that side's unpromoted pieces; getMovesFor returns its
         * promoted ones.
         */
        fun getOccupiedFor(square: Int) = getMasked(0, square)
        fun getMovesFor(square: Int) = getMasked(1, square)
        fun getMasked(side: Int, maskIndex: Int) = getSideBits(maskIndex) and getPieces(side)
        fun getHashMix() = key xor 0x7df3ef9f7cfbe7df
        fun getSide() = sideToMove
        /**
         * getWhiteMoves gives all unpromoted pieces, getWhiteOccupied all promoted ones,
         * getWhiteKings side 0's pieces, getBlackMoves side 1's promoted ones, getBlackOccupied
         * side 1's pieces and getBlackKings side 0's promoted ones.
         */
        fun getWhiteMoves() = getPieces(0)
        fun getWhiteOccupied() = getPieces(1)
        fun getWhiteKings() = getSideBits(0)
        fun getBlackMoves() = getMovesFor(1)
        fun getBlackOccupied() = getSideBits(1)
        fun getBlackKings() = getMovesFor(0)
        fun countBlackOccupied() = BitOps.countBits(getBlackOccupied())
        fun countWhiteKings() = BitOps.countBits(getWhiteKings())
        /**
         * The second argument indexes whitePieces: 0 asks for an unpromoted piece, 1 for a
         * promoted one.
         */
        fun isOwnPiece(square: Int, side: Int) = BitOps.isBitSet(getPieces(side), square)

        /**
         * @param [mask] The move to perform encoded as a long value
         * @return The position with the move applied, and a [Boolean] telling whether a king moved without capturing.
         */
        fun applyMove(mask: Long): Pair<Position, Boolean>{
            // The mover is the only own piece in the mask; the destination is its empty bit, or
            // the mover's own square when a capture returns to its start.
            val moveFrom = BitOps.fromSquare(mask, this)
            val moveTo = BitOps.toSquare(mask, this)
            val quiet = this.isOwnPiece(moveFrom, 1) && BitOps.opponentMask(mask, this) == 0L
            val side = sideToMove
            val sideToMove = BitOps.flipSide(side)
            val newWhiteSide = whitePieces.clone()
            val newBlackSide = blackPieces.clone()
            var newHash = key
            // When from equals to, the two bits cancel and the piece stays put.
            newBlackSide[side] = newBlackSide[side] xor (BitOps.bitMask(moveFrom) xor BitOps.bitMask(moveTo))
            newHash = newHash xor (BitOps.bitMask(moveFrom) xor BitOps.bitMask(moveTo))
            if(this.isOwnPiece(moveFrom, 1)) {
                newWhiteSide[1] = newWhiteSide[1] xor (BitOps.bitMask(moveFrom) xor BitOps.bitMask(moveTo))
            }
            else if(BitOps.isPromotionRow(moveTo, side)){
                newWhiteSide[0] = newWhiteSide[0] and BitOps.bitMask(moveFrom).inv()
                newWhiteSide[1] = newWhiteSide[1] or BitOps.bitMask(moveTo)
            }
            else newWhiteSide[0] = newWhiteSide[0] xor (BitOps.bitMask(moveFrom) xor BitOps.bitMask(moveTo))

            val capturedPieces = BitOps.opponentMask(mask, this).inv()
            newWhiteSide[0] = newWhiteSide[0] and capturedPieces
            newWhiteSide[1] = newWhiteSide[1] and capturedPieces
            newBlackSide[sideToMove] = newBlackSide[sideToMove] and capturedPieces
            newHash = newHash and capturedPieces
            val newPosition = Position(newWhiteSide[0], newWhiteSide[1], newBlackSide[0], newBlackSide[1], newHash, sideToMove)
            if(variant == GameVariants.Variant.ScanFrisian){
                // The opponent keeps its counters only if they are nonzero, the counted promoted
                // piece was not captured and the opponent still has unpromoted pieces.
                if(captureCounts[sideToMove] != 0 && newPosition.isOwnPiece(lastFrom[sideToMove], 1) && newPosition.getOccupiedFor(sideToMove) != 0L){
                    newPosition.lastFrom[sideToMove] = lastFrom[sideToMove]
                    newPosition.captureCounts[sideToMove] = captureCounts[sideToMove]
                }
                // Example: the mover still has unpromoted pieces and moves a promoted piece
                // without capturing from lastFrom with a count of 2, so the new count is 3; a move
                // from any other square restarts the count at 1.
                if(newPosition.getOccupiedFor(side) != 0L && !BitOps.isCapturing(mask, this)){
                    if(moveFrom == lastFrom[side]) newPosition.captureCounts[side] = captureCounts[side]
                    newPosition.lastFrom[side] = moveTo
                    newPosition.captureCounts[side] = newPosition.captureCounts[side] + 1
                }
            }

            return Pair(
                    newPosition,
                    quiet
            )
        }

        override fun equals(other: Any?): Boolean = when(other){
            !is Position -> false
            else -> when{
                other.key != key -> false
                else -> when{
                    (0 until 2).count { whitePieces[it] != other.whitePieces[it] || blackPieces[it] != other.blackPieces[it] } != 0 -> false
                    sideToMove != other.sideToMove -> false
                    // ScanFrisian positions must also agree on their counters, and on lastFrom
                    // where the count is nonzero.
                    variant == GameVariants.Variant.ScanFrisian -> (0 until 2).none { captureCounts[it] != other.captureCounts[it] || captureCounts[it] != 0 && lastFrom[it] != other.lastFrom[it] }
                    else -> true
                }
            }
        }

        /**
         * Equal positions share blackPieces, so this agrees with equals.
         */
        override fun hashCode(): Int = (blackPieces[0] - blackPieces[1]).toInt()
    }

    class Move(value: Long, position: Position, val notation: String = BitOps.moveNotation(value, position)){
        val moveBits: Long = value
        val steps: MutableList<String> = mutableListOf()

        init {
            // Lists the 1-based names of the captured squares in ascending board index order.
            BitOps.bitsToList(BitOps.opponentMask(value, position)).forEach { steps.add( (squareIndices[it] + 1).toString() ) }
        }
    }

    object BitOps{
        /**
         * Value 9 marks indices 58..62 for side 1 and 0..4 for side 0, the squares isPromotionRow
         * tests.
         */
        fun getRowNumber(square: Int, side: Int): Int = if(side == 1) getColumnOf(square) else 9 - getColumnOf(square)
        fun getColumnOf(square: Int): Int = columnIndices[square]
        fun getRowOf(square: Int): Int = rowIndices[square]
        fun flipSide(side: Int): Int = side xor 1
        fun getCaptureMask(square: Int): Long = diagonalCaptureRayMasks[square]
        fun getColumnMask(square: Int): Long = captureStepMasks[square]
        fun getFreeMask(square: Int): Long = freeMasks[square]
        fun getNeighbors(square: Int): Long = captureRayMasks[square]
        fun getFirstSquareMask(square: Int, direction: Int): Long{
            val newSquare = direction + square
            return if(isValidSquare(newSquare)) bitMask(newSquare) else 0
        }
        fun getRayMask(square: Int, direction: Int): Long{
            var march = square + direction
            var result = 0L
            while (isValidSquare(march)){
                result = result or bitMask(march)
                march += direction
            }
            return result
        }
        fun getLastSquareMask(square: Int, direction: Int): Long{
            var march = square
            // Returns 0 when not even one step is possible; otherwise marches to the final valid
            // square.
            if(!isValidSquare(direction + march)) return 0L
            do{
                march += direction
            }
            while (isValidSquare(march + direction))
            return bitMask(march)
        }

        fun isValidSquare(square: Int): Boolean = square in 0 until 63 && squareIndices[square] >= 0
        /**
         * An empty square gives 4; otherwise bit 1 is set for promoted pieces and bit 0 for side
         * 1, so a promoted side 1 piece gives 3, letter B.
         */
        fun pieceCode(position: Position, square: Int) = (bitAt(position.getHashMix(), square) shl 2) or (bitAt(position.getWhiteOccupied(), square) shl 1) or bitAt(position.getBlackOccupied(), square)
        fun fromSquare(mask: Long, position: Position): Int = lowestBitIndex(mask and position.getSideBits(position.getSide()))
        fun toSquare(mask: Long, position: Position): Int{
            val firstOccupied = mask and position.getHashMix()
            return if(firstOccupied != 0L) lowestBitIndex(firstOccupied) else lowestBitIndex(position.getSideBits(position.getSide()) and mask)
        }
        fun toSquareName(square: Int): String = (squareIndices[square] + 1).toString()
        fun opponentMask(mask: Long, position: Position) = mask and position.getSideBits(flipSide(position.getSide()))
        /**
         * For every capture-ray square of square in mask that is not in the third argument
         * (callers pass empty squares), clears the ray beyond it; the blocking square itself
         * stays, and callers drop it by ANDing with empty squares.
         */
        fun clearBlockedBits(square: Int, mask: Long, occupied: Long): Long{
            var result = mask
            for(index in bitsToList(occupied.inv() and diagonalCaptureRayMasks[square] and mask)) result = result and jumpTargetTable[square][index].inv()
            return result
        }
        fun getMovesMaskFrom(square: Int, mask: Long, occupied: Long): Long{
            var result = mask
            for(index in bitsToList(occupied.inv() and captureRayMasks[square] and mask)) result = result and jumpTargetTable[square][index].inv()
            return result
        }
        fun getCaptureTargets(square: Int, mask: Long) = clearBlockedBits(square, diagonalRayMasks[square], mask)
        fun getMovesFor(square: Int, mask: Long) = getMovesMaskFrom(square, diagonalRayMasks[square], mask)
        fun getJumpTargetMask(from: Int, captured: Int) = jumpTargetTable[from][captured]
        fun buildMoveBits(from: Int, toSquare: Int, capturedMask: Long) = bitMask(from) or bitMask(toSquare) or capturedMask
        fun getJumpMaskFor(attacker: Int, target: Int) = captureMaskTable[attacker][target]
        fun getCaptureDirection(attacker: Int, target: Int) = directionTable[attacker][target]
        fun isMoverPiece(move: Long, position: Position) = position.isOwnPiece(fromSquare(move, position), 0)
        fun hasCaptureTarget(move: Long, position: Position) = BitOps.opponentMask(move, position) != 0L
        fun isCapturing(move: Long, position: Position) = isMoverPiece(move, position) || hasCaptureTarget(move, position)
        /**
         * Accepts an exact match, or a 2 to 5 character input agreeing in its first two and last
         * two characters: stored 28x19x10 matches 28x10.
         */
        fun matchesNotation(notation: String, exampleNotation: String): Boolean{
            return when{
                notation == exampleNotation -> true
                exampleNotation.length > 5 || exampleNotation.length < 2 -> false
                notation[0] != exampleNotation[0] -> false
                notation[1] != exampleNotation[1] -> false
                notation[notation.length - 2] != exampleNotation[exampleNotation.length - 2] -> false
                else -> notation.last() == exampleNotation.last()
            }
        }
        /**
         * A move from index 32 to 26 without capture gives 26-21.
         */
        fun moveNotation(move: Long, position: Position) = (squareIndices[fromSquare(move, position)] + 1).toString() + (if(opponentMask(move, position) != 0L) 'x' else '-') + (squareIndices[toSquare(move, position)] + 1).toString()
        fun bitMask(square: Int): Long = 1L shl square
        fun bitAt(v: Long, b: Int): Int = ((v shr b) and 1L).toInt()
        fun countBits(v: Long): Int = JLong.bitCount(v)
        fun lowestBitIndex(v: Long): Int = JLong.numberOfTrailingZeros(v)
        fun hasBit(v: Long, bit: Int): Boolean = v and bitMask(bit) != 0L
        fun isBitSet(v: Long, bit: Int): Boolean = v and (1L shl bit) != 0L
        fun isSubsetOf(subset: Long, superset: Long): Boolean = subset and superset.inv() == 0L
        fun isPromotionRow(square: Int, side: Int): Boolean = getRowNumber(square, side) == 9
        /**
         * Ascending order, which fixes the order in which moves are generated and so which one
         * firstOrNull picks.
         */
        fun bitsToList(v: Long): List<Int> = (0..63).filter { (1L shl it) and v != 0L }
    }
}
