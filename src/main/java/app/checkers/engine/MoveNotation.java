/*
 * Extends a move with a text form. The notation joins the source and target square names with '-'
 * for a quiet move or ':' for a capture, and the captured squares' names come from the capture
 * mask. getPath returns the notation followed by those names.
 */
package app.checkers.engine;

final class MoveNotation extends Move {
    private String notation;
    private String[] parts;

    public MoveNotation(final Move move) {
        super(move);
        buildNotation();
        buildParts();
    }

    /**
     * Uses the given notation as it is, while the captured-square names are still built from the
     * mask.
     */
    public MoveNotation(final Move tempMove, final String notation) {
        super(tempMove);
        this.notation = notation;
        buildParts();
    }

    private void buildParts() {
        // A quiet move gets an empty array, so getPath returns only the notation.
        if (captures == 0) {
            parts = new String[0];
            return;
        }

        // Names of the captured squares, in square order
        int[] captures = new int[12];
        int capturedCount = 0;
        // Holds at most 12 captured squares and lists them by ascending square index, not in jump
        // order. Example: bits for squares 9 and 18 give the name of 9 followed by the name of 18.
        for (int square = 0; square < 32; square++) {
            if (!((this.captures & ChessEngine.SQUARE_BITS[square]) == 0)) {
                captures[capturedCount++] = square;
            }
        }
        parts = new String[capturedCount];
        for (int i = 0; i < capturedCount; i++) {
            parts[i] = ChessEngine.SQUARE_NAMES[captures[i]];
        }
    }

    private void buildNotation() {
        String[] squareNames = ChessEngine.SQUARE_NAMES;
        String from = squareNames[fromSquare];
        String to = squareNames[toSquare];
        String separator = captures == 0 ? "-" : ":";
        notation = from + separator + to;
    }

    /**
     * Example: a capture over two squares yields three entries, the notation and then the two
     * names.
     */
    public String[] getPath() {
        String[] ret = new String[parts.length + 1];
        ret[0] = notation;
        System.arraycopy(parts, 0, ret, 1, parts.length);
        return ret;
    }

    public String getNotation() {
        return notation;
    }
}
