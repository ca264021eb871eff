/*
 * Marker over NamedPieceMap that PieceImageLoader checks to choose file-based image collections.
 */
package cab.shashki.app.pieces;

public interface Variant extends NamedPieceMap { }
