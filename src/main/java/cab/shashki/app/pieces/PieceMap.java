/*
 * Contract that maps piece letters to indexes in an order list, plus static defaults that
 * implementers forward to.
 */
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
         * The default reports every map as unsupported.
         */
        public static boolean isSupported(PieceMap pieceMap) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pieceMap, "this");
            return false;
        }

        /**
         * Case-sensitive first match in getPieces, or -1 when the letter is absent.
         */
        public static int indexOfPiece(PieceMap pieceMap, char c) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pieceMap, "this");
            return kotlin.text.StringsKt.indexOf(pieceMap.getPieces(), c, 0, false);
        }
    }
}
