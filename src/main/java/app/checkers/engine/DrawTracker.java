/*
 * Decides when a checkers game is drawn, using three counters that registerMove updates after each
 * move. The first is a move limit set from the material on the board, the second a streak counter
 * that reports a draw at 30, and the third a table of position counts that ends the game when a
 * position comes up a third time. A capture, or a move whose hash overlaps the bit of its
 * destination square, recomputes the limit through updateLimit, which also resets the streak and
 * the position table. Every method reads the white, black and king masks from the shared engine at
 * call time, so the board must already hold the position being counted or uncounted.
 */
package app.checkers.engine;

import java.util.HashMap;

final class DrawTracker {
    /**
     * Counts consecutive registerMove calls that took the fromSquare-hash branch; the thirtieth in
     * a row reports a draw. The clearing branch of registerMove and every updateLimit call set it
     * back to zero.
     */
    private int noProgressCount;
    /**
     * Countdown of moves left before a draw. registerMove pre-decrements it and reports a draw
     * when it reaches exactly zero; undoMove adds one back.
     */
    private int movesUntilDraw;

    // Подсчёт фигур для расчёта лимита ходов
    private int opponentPieces;
    private int ownPieces;
    private int opponentKings;
    private int ownKings;

    private final ChessEngine board;

    /**
     * Occurrences of each position since the last reset, keyed by the three board masks.
     */
    private HashMap<PositionKey, Integer> positionCounts;

    /**
     * Takes the first limit and the first position entry from the board as it stands at
     * construction.
     */
    DrawTracker(ChessEngine board) {
        this.board = board;
        positionCounts = new HashMap<>();
        updateLimit();
    }

    /**
     * Returns true when the move just made ends the game by the streak, by threefold repetition or
     * by the move limit, and false otherwise.
     */
    boolean registerMove(final Move move) {
        final int movedPiece = move.captures;
        // A capture changes material, so the limit is rebuilt from scratch and the position
        // history is dropped; the move does not use up the limit.
        if (movedPiece != 0) {
            updateLimit();
            return false;
        }

        // The streak test comes before the repetition test, so the thirtieth streak move returns
        // without its position being recorded.
        if ((move.hash & ChessEngine.SQUARE_BITS[move.fromSquare]) != 0) {
            if (++noProgressCount == 30) {
                return true;
            }
        }
        else if ((move.hash & ChessEngine.SQUARE_BITS[move.toSquare]) != 0) {
            // A move whose hash overlaps its destination square's bit is handled like a capture:
            // the limit is rebuilt and false is returned.
            updateLimit();
            return false;
        }
        else {
            // Any other non-capture clears the streak and the position table, so earlier positions
            // no longer count toward repetition.
            noProgressCount = 0;
            positionCounts.clear();
        }

        // Repetition check for the resulting position
        int whiteMask = board.getWhiteMask();
        int blackMask = board.getBlackMask();
        int kingMask = board.getKingMask();
        // The key comes from the board now, so the engine must already show the position after
        // this move.
        PositionKey key = new PositionKey(whiteMask, blackMask, kingMask);
        // Worked count: updateLimit stores 1, the next occurrence stores 2, and the one after
        // gives 3, which is a draw. So a position seen a third time since the last reset ends the
        // game.
        if (positionCounts.containsKey(key)) {
            final int count = positionCounts.get(key) + 1;
            if (count > 2) {
                return true;
            }
            positionCounts.put(key, count);
        }
        else {
            positionCounts.put(key, 1);
        }
        // With a limit of 10, the tenth move that reaches this line brings it to zero and returns
        // true. Captures and limit-rebuilding moves return earlier and do not count.
        return --movesUntilDraw == 0;
    }

    /**
     * Counts pieces on every square index from 0 to 31, with white as own and black as opponent;
     * each king also adds to its side's piece total. It then picks a move limit from that material
     * and restarts the history from the current position.
     */
    void updateLimit() {
        int whitePieces = board.getWhiteMask();
        int blackPieces = board.getBlackMask();
        int kingPieces = board.getKingMask();
        opponentPieces = 0;
        ownPieces = 0;
        opponentKings = 0;
        ownKings = 0;
        for (int index = 0; index < 32; index++) {
            int square = ChessEngine.SQUARE_BITS[index];
            if ((square & whitePieces) != 0) {
                if ((square & kingPieces) != 0) {
                    ownKings++;
                }
                ownPieces++;
            } else if ((square & blackPieces) != 0) {
                if ((square & kingPieces) != 0) {
                    opponentKings++;
                }
                opponentPieces++;
            }
        }

        // Three or more kings against a lone king, for either colour. Example: 3 white kings
        // against 1 black king caps the limit at 30.
        if (opponentKings > 2 && ownPieces == 1 && ownKings == 1
                || (ownKings > 2 && opponentPieces == 1 && opponentKings == 1)
        ) {
            // This only ever lowers the limit, so a limit already at or below 30 is kept and
            // further calls in this endgame do not extend it.
            if (movesUntilDraw > 30) {
                movesUntilDraw = 30;
                String.format("За %d ходов соотношение сил не изменилось", 15);
            }
        }
        else if ((whitePieces & kingPieces) != 0 && (blackPieces & kingPieces) != 0) { // Короли!
            // Reached when both sides hold at least one king. Example: a white king and man
            // against a black king make 3 pieces, giving a limit of 10, while 6 pieces give 120.
            // With 8 or more pieces no branch matches and the limit stays as it was.
            int piecesOnBoard = opponentPieces + ownPieces;
            if (piecesOnBoard <= 3) {
                movesUntilDraw = 10;
                String.format("За %d ходов соотношение сил не изменилось", 5);
            } else if (piecesOnBoard <= 5) {
                movesUntilDraw = 60;
                String.format("За %d ходов соотношение сил не изменилось", 30);
            } else if (piecesOnBoard <= 7) {
                movesUntilDraw = 120;
                String.format("За %d ходов соотношение сил не изменилось", 60);
            }
        }
        else {
            // When at least one side has no king and the lone-king endgame does not apply, the
            // limit is a fixed 120.
            movesUntilDraw = 120;
        }

        // Each recompute discards the streak and all earlier positions, so repetitions count only
        // within the current material.
        noProgressCount = 0;
        positionCounts.clear();
        PositionKey key = new PositionKey(whitePieces, blackPieces, kingPieces);
        positionCounts.put(key, 1);
    }

    /**
     * Reverses one counted move by lowering the current position's count, stepping the streak back
     * while it is positive, and giving one move back to the limit. It does not restore anything
     * that updateLimit or the clearing branch of registerMove reset.
     */
    void undoMove(final Move move) {
        int whiteMask = board.getWhiteMask();
        int blackMask = board.getBlackMask();
        int kingMask = board.getKingMask();
        PositionKey key = new PositionKey(whiteMask, blackMask, kingMask);

        // A key that is missing from the table, for example after a reset, is skipped rather than
        // inserted.
        if (positionCounts.containsKey(key)) {
            int count = positionCounts.get(key);
            positionCounts.put(key, --count);
        }
        if (noProgressCount > 0) {
            noProgressCount--;
        }
        movesUntilDraw++;
    }

    /**
     * Value key for a position built from three masks; equals compares all three.
     */
    private static class PositionKey {
        private int own;
        private int opponent;
        private int kings;

        public PositionKey(int own, int opponent, int kings) {
            this.own = own;
            this.opponent = opponent;
            this.kings = kings;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof PositionKey) {
                PositionKey otherKey = (PositionKey) other;
                return this.own == otherKey.own
                        && this.opponent == otherKey.opponent
                        && this.kings == otherKey.kings;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Equal keys have equal own and opponent masks, so they always hash alike. Positions
            // that differ only in kings share a bucket and are told apart by equals.
            return own - opponent;
        }
    }
}
