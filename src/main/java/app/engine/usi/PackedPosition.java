/*
 * Each piece is reduced to one flag byte, and the map keeps the order of the input piece list;
 * toString prints square and code pairs on one line, then each owner's hand codes on its own line,
 * as signed decimal bytes.
 */
package app.engine.usi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PackedPosition {
  private Map<Byte, Byte> boardPieces;
  private List<Byte>[] handPieces;

  // Packs the position after a move: board pieces keyed by square, hand pieces per owner.

  public PackedPosition(List<? extends Piece> p, int movingPieceType, boolean wasPromoted,
      int firstSquare, int secondSquare,
      boolean promotionOccurred, boolean wasDrop, boolean wasCapture) {
    // List 0 holds side -1 pieces and list 1 holds side 1 pieces, following Piece.getOwnerIndex.
    handPieces = new List[]{new ArrayList<>(), new ArrayList<>()};
    boardPieces = new LinkedHashMap<>();

    for (Piece piece : p) {
      if (piece.isInHand()) {
        handPieces[piece.getOwnerIndex()].add(encodePiece(piece));
      } else {
        boardPieces.put((byte)piece.getSquare(), encodePiece(piece));
      }
    }
  }

  private byte encodePiece(Piece piece) {
    // The type index takes the low five bits and must stay below 32; 0x80 marks side -1, 0x40 in
    // hand, 0x20 promoted, so a promoted side -1 piece of type 3 gives 0xA3, printed as -93.
    byte result = 0;
    result |= piece.getType().getIndex();
    if (piece.getSide() == -1)
      result |= 0x80;
    if (piece.isInHand())
      result |= 0x40;
    if (piece.isPromoted())
      result |= 0x20;
    return result;
  }

  public String toString() {
    StringBuilder s = new StringBuilder();
    for (byte b : boardPieces.keySet()) {
      s.append(b);
      s.append(" ");
      s.append(boardPieces.get(b)).append("| ");
    }
    s.append("\n");
    for (int i = 0; i < 2; ++i) {
      for (byte b : handPieces[i]) {
        s.append(b).append(" ");
      }
      s.append("\n");
    }
    return s.toString();
  }

}
