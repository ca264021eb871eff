/*
 * Adds a display name to PieceMap. Its helpers only null-check the receiver and then forward to
 * the PieceMap defaults.
 */
package cab.shashki.app.pieces;

public interface NamedPieceMap extends PieceMap {

    String getName();

    /**
     * Static helpers that implementers call explicitly from their own overrides.
     */
    final class NamedPieceMapDefaults {
        public static boolean isSupported(NamedPieceMap namedPieceMap) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(namedPieceMap, "this");
            return PieceMap.PieceMapDefaults.isSupported(namedPieceMap);
        }

        public static int indexOfPiece(NamedPieceMap namedPieceMap, char c) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(namedPieceMap, "this");
            return PieceMap.PieceMapDefaults.indexOfPiece(namedPieceMap, c);
        }
    }
}
