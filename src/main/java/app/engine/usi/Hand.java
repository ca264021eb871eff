/*
 * Holds one player's in-hand piece indices and an 81-square map of per-type drop bitmasks.
 */
package app.engine.usi;

import java.util.ArrayList;
import java.util.List;

public final class Hand {
  private List<Integer> heldPieces = new ArrayList<>();
  private int[] attackMap = new int[81];

  public int[] getAttackMap() {
    return attackMap;
  }

  public List<Integer> getHeldPieces() {
    return heldPieces;
  }
}
