package cab.shashki.app.pieces;

import java.util.List;

public interface PieceMap {

    int indexOfPiece(char c);

    String getPieces();

    boolean isFlagged();

    boolean isSupported();

    List<Integer> getPieceOrder();

    final class PieceMapDefaults {

        /**
         * By default every map reports itself as unsupported.
         */
        public static boolean isSupported(PieceMap pieceMap) {
            j.y.c.k_2.e(pieceMap, "this");
            return false;
        }

        /**
         * Looks c up in getPieces(), starting at position 0.
         */
        public static int indexOfPiece(PieceMap pieceMap, char c) {
            j.y.c.k_2.e(pieceMap, "this");
            return j.d0.k_2.L(pieceMap.getPieces(), c, 0, false, 6, null);
        }
    }
}
