/*
 * Holds one move: its source and target squares, a hash that XORs three inputs, a capture mask and
 * a weight used for ordering; set and copyFrom let one instance be reused without allocation.
 */
package app.checkers.engine;

/**
 * Базовый класс для хода
 */
class Move {
    /**
     * Square indexes are stored as bytes, so the casts in the constructors and in set keep any
     * value up to 127 unchanged.
     */
    protected byte fromSquare;
    protected byte toSquare;
    /**
     * DrawTracker tests this hash against the square bits of fromSquare and toSquare.
     */
    protected int hash;
    /**
     * Bit mask of captured squares, zero for a quiet move; DrawTracker and MoveNotation branch on
     * whether it is zero.
     */
    protected int captures;
    /**
     * Ordering weight; MoveList.sortTopFour brings the largest weights to the front.
     */
    protected short weight;

    /**
     * 32 is one past the square indexes 0 to 31 that the package loops use, so it marks a move
     * with no squares set yet.
     */
    public Move() {
        fromSquare = 32;
        toSquare = 32;
    }

    public Move(int fromSquare, int toSquare, int rubyHash, int notationHash, int changes, int kingPieceChange) {
        this(fromSquare, toSquare, rubyHash, notationHash, changes, kingPieceChange, (short) 0);
    }

    public Move(int fromSquare, int toSquare, int rubyHash, int notationHash,
                  int changes, int kingPieceChange, short heuristicsWeight) {
        this.fromSquare = (byte) fromSquare;
        this.toSquare = (byte) toSquare;
        // XOR does not depend on order, so swapping any two of the three inputs gives the same
        // hash.
        hash = rubyHash ^ notationHash ^ kingPieceChange;
        captures = changes;
        weight = heuristicsWeight;
    }

    public Move(Move oMove) {
        this.fromSquare = oMove.fromSquare;
        this.toSquare = oMove.toSquare;
        this.hash = oMove.hash;
        this.captures = oMove.captures;
        this.weight = oMove.weight;
    }

    public void set(int fromSquare, int toSquare, int rubyHash, int notationHash,
                    int captures, int kingPieceChange, short heuristicsScore) {
        this.fromSquare = (byte) fromSquare;
        this.toSquare = (byte) toSquare;
        hash = rubyHash ^ notationHash ^ kingPieceChange;
        this.captures = captures;
        this.weight = heuristicsScore;
    }

    /**
     * Overwrites this instance with another move's fields, so a pooled object can be reused.
     */
    public void copyFrom(final Move move) {
        fromSquare = move.fromSquare;
        toSquare = move.toSquare;
        hash = move.hash;
        captures = move.captures;
        weight = move.weight;
    }
}
