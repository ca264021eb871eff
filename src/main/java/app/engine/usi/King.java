/*
 * Extends Piece with check bookkeeping: a duplicate-free list of attacking piece indices and an
 * 81-square availability mask that starts all true and is reset through resetAttacks.
 */
package app.engine.usi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class King extends Piece {
  private final List<Integer> attackers = new ArrayList<>();
  private final boolean[] available = new boolean[81];

  public King(int side, int square) {
    super(side, PieceType.KING, square);
    resetAttacks();
  }

  public void addAttacker(int p) {
    if (!attackers.contains(p))
      attackers.add(p);
  }

  public void resetAttacks() {
    Arrays.fill(available, true);
  }

  /**
   * Throws IndexOutOfBoundsException when no attacker is recorded, so check hasAttackers first.
   */
  public int getFirstAttacker() {
    return attackers.get(0);
  }

  public int getAttackerCount() {
    return attackers.size();
  }

  public boolean hasAttackers() {
    return attackers.size() > 0;
  }

  public boolean isAvailable(int p) {
    // Indices outside 0..80 report available, and blockSquare ignores them.
    return p < 0 || p >= 81 ? true : available[p];
  }
  public void clearAttackers() { attackers.clear(); }
  public void blockSquare(int p) {
    if (p < 0 || p >= 81) return;
    available[p] = false;
  }

}
