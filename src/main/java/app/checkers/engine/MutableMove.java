/*
 * A Move with a second set of fields (from, to, captured, score and flags) kept apart from the
 * inherited ones; load fills both sets in one call.
 */
package app.checkers.engine;

class MutableMove extends Move {
    protected int from;
    protected int to;
    protected int captured;
    protected short score;
    protected byte flags;

    public MutableMove() {

    }

    /**
     * Resets only the fields declared in this class, so the inherited fields keep their values.
     */
    public void clear() {
        from = to = 0;
        captured = 0;
        score = 0;
        flags = 0;
    }

    public void load(int from, int to, int captured, int score, int flags, Move followingMove) {
        this.from = from;
        this.to = to;
        this.captured = captured;
        // The narrowing casts keep only the low 16 and 8 bits, so values outside those ranges
        // wrap.
        this.score = (short) score;
        this.flags = (byte) flags;
        copyFrom(followingMove);
    }
}
