package app.checkers.engine;

/**
 * A snapshot of the 32-square masks: white pieces, black pieces and kings.
 */
class Board {
    int whitePieces;
    int blackPieces;
    int kings;

    void set(int whitePieces, int blackPieces, int kings) {
        this.whitePieces = whitePieces;
        this.blackPieces = blackPieces;
        this.kings = kings;
    }

    void copyFrom(Board other) {
        set(other.whitePieces, other.blackPieces, other.kings);
    }
}
