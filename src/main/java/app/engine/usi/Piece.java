/*
 * Mutable state of one piece: side 1 or -1, square, type, promotion and in-hand flags, plus a
 * target list that ShogiBoard clears and refills in place.
 */
package app.engine.usi;

import java.util.ArrayList;
import java.util.List;

public class Piece {
  private int side;
  private int square;
  private PieceType type;
  private boolean promoted;
  private boolean inHand;
  private List<Integer> targets;

  public Piece(int side, PieceType type, int square) {
    this.side = side;
    this.type = type;
    this.square = square;
    targets = new ArrayList<>();
  }

  public final int getSide() {
    return side;
  }

  public final int getSquare() {
    return square;
  }

  public final PieceType getType() {
    return type;
  }

  /**
   * Returns the live list, so callers that clear it or add to it change the piece itself.
   */
  public final List<Integer> getTargets() {
    return targets;
  }

  public final boolean isInHand() {
    return inHand;
  }

  public final boolean canPromoteAt(int p) {
    if (promoted)
      return false;
    if (type == PieceType.KING || type == PieceType.GOLDEN_GENERAL)
      return false;
    // Side 1 may promote on squares 54..80 and side -1 on 0..26, the three far nine-square rows;
    // an already promoted piece, a king or a gold general never can.
    return (side == 1 && p > 53) || (side == -1 && p < 27);
  }

  public final boolean isPromoted() {
    return promoted;
  }

  public final int getOwnerIndex() {
    // Side -1 maps to 0 and side 1 maps to 1, the index used for hand arrays.
    return (side + 1) >> 1;
  }

  public final void setInHand(boolean inHand) {
    this.inHand = inHand;
  }

  public final void setSide(int side) {
    this.side = side;
  }

  public final void setSquare(int square) {
    this.square = square;
  }

  public final void setPromoted(boolean promoted) {
    this.promoted = promoted;
  }
}
