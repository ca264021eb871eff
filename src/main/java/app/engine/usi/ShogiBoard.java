/*
 * Keeps a shogi position as a list of pieces, a square-to-piece-index array and two hands. loadFen
 * rebuilds all three from a position string, and applyMove changes them in place, appends a
 * PackedPosition to history and flips the turn. updateState recomputes every target list and the
 * check status through ShogiMoveGenerator, and generateMoves calls it before turning targets into
 * Move objects. updateState casts pieces 0 and 1 to King, so loadFen must succeed before it is
 * called.
 */
package app.engine.usi;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ShogiBoard {
  /**
   * A piece's position in this list is its id in squares, hands, Move and applyMove.
   */
  private final List<Piece> pieces = new ArrayList<>();
  /**
   * Hand 0 belongs to side -1 and hand 1 to side 1, selected with getOwnerIndex.
   */
  private final Hand[] hands = {new Hand(), new Hand()};
  private final ShogiMoveGenerator moveGenerator = new ShogiMoveGenerator();
  /**
   * 1 for white ('w' in the position string), -1 for black.
   */
  private int turn = 1;
  private final List<PackedPosition> history = new ArrayList<>();
  /**
   * Set by updateState: 0 when the side to move has any target, otherwise 2, or the turn value
   * when that side's king also has attackers.
   */
  private int checkStatus;
  /**
   * After loadFen each entry is a piece index or -1 for an empty square; before that, Java leaves
   * every entry 0.
   */
  private final int[] squares = new int[81];

  /**
   * Forced-promotion test: a knight reaching squares 63..80 for side 1 or 0..17 for side -1, or a
   * pawn or lance reaching 72..80 or 0..8.
   */
  private boolean mustPromote(Piece from, int to) {
    return (((from.getSide() == -1 && to < 18) || (from.getSide() == 1 && to > 62))
               && from.getType() == PieceType.KNIGHT)
             || ((((from.getSide() == -1 && to < 9) || (from.getSide() == 1 && to > 71)))
         && (from.getType() == PieceType.PAWN || from.getType() == PieceType.LANCE));
  }

  /**
   * The letter is 8 minus the column (p % 9) and the digit is the row (p / 9) plus one, so p=0
   * gives "i1" and p=80 gives "a9".
   */
  private String squareName(int p) {
    String result = "";
    char c = (char)('a' + (8 - p % 9));
    result += c;
    c = (char)('1' + p / 9);
    result += c;
    return result;
  }

  /**
   * One candidate move; for a drop, from is 0 and the notation is a letter, '@' and a square,
   * otherwise two square names with an optional '+'.
   */
  public static final class Move {
    private final int pieceId;
    private final int from;
    private final int to;
    private final boolean shouldPromote;
    private final String notation;

    public Move(
        int pieceId,
        int from,
        int to,
        boolean shouldPromote,
        String notation) {
      this.pieceId = pieceId;
      this.from = from;
      this.to = to;
      this.shouldPromote = shouldPromote;
      this.notation = notation;
    }

    public final int getFrom() {
      return from;
    }

    public final String getNotation() {
      return notation;
    }

    public final int getPieceId() {
      return pieceId;
    }

    public final boolean getShouldPromote() {
      return shouldPromote;
    }

    public final int getTo() {
      return to;
    }

    public boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof Move)) return false;
      Move o = (Move)other;
      if (pieceId != o.pieceId) return false;
      if (from != o.from) return false;
      if (to != o.to) return false;
      if (shouldPromote != o.shouldPromote) return false;
      if (!Intrinsics.areEqual(notation, o.notation)) return false;
      return true;
    }

    public int hashCode() {
      int result = pieceId;
      result = 31 * result + from;
      result = 31 * result + to;
      result = 31 * result + (shouldPromote ? 1 : 0);
      result = 31 * result + notation.hashCode();
      return result;
    }

    public String toString() {
      return "Move(pieceId=" + pieceId + ", from=" + from + ", to=" + to + ", shouldPromote="
          + shouldPromote + ", notation=" + notation + ")";
    }
  }

  /**
   * Does not validate the move; for a piece in hand, from is ignored.
   */
  public final void applyMove(int pieceId, int from, int to, boolean promote) {
    Piece p = pieces.get(pieceId);
    // Holds the promotion state before the move, used for the history snapshot.
    boolean startedInHand = p.isPromoted();
    boolean wasInHand = p.isInHand();
    int handNo = p.getOwnerIndex();
    boolean captured = false;
    if (p.isInHand()) {
      // The cast to Integer removes the id by value; remove(int) would remove by list position.
      hands[handNo].getHeldPieces().remove((Integer)pieceId);
      squares[to] = pieceId;
      p.setInHand(false);
      p.setSquare(to);
    } else {
      // Any occupant of the target is captured: it is demoted, switched to the mover's side and
      // added to the mover's hand.
      if (squares[to] != -1) {
        captured = true;
        var toCapture = pieces.get(squares[to]);
        toCapture.setPromoted(false);
        toCapture.setSide(p.getSide());
        hands[handNo].getHeldPieces().add(squares[to]);
        // The captured piece's square becomes its own index plus 81, off the board, so piece 5
        // gets 86.
        toCapture.setSquare((squares[to] + 81));
        toCapture.setInHand(true);
      }
      squares[to] = pieceId;
      squares[from] = -1;
      p.setSquare(to);
      // Promotion is optional when either the origin or the destination is in the zone;
      // canPromoteAt is false once promoted, so an already promoted piece is left as it is.
      if (p.canPromoteAt(to) || p.canPromoteAt(from)) {
        if (promote) {
          p.setPromoted(true);
        }
      }
      // Same rule as mustPromote: a pawn, lance or knight on its forced rows is promoted even when
      // promote is false.
      if ((((p.getSide() == -1 && to < 18) || (p.getSide() == 1 && to > 62))
               && p.getType() == PieceType.KNIGHT)
          || ((((p.getSide() == -1 && to < 9) || (p.getSide() == 1 && to > 71)))
              && (p.getType() == PieceType.PAWN || p.getType() == PieceType.LANCE))) {
        p.setPromoted(true);
      }
    }
    // The snapshot is taken after the board changes and before the turn flips.
    history.add(new PackedPosition(pieces, p.getType().getIndex(), startedInHand, from, to,
        !startedInHand && p.isPromoted(), wasInHand && !p.isInHand(), captured));
    turn = -turn;
  }

  /**
   * Reads nine rows from square 80 down to 0 separated by '/', digits for empty runs, '+' before a
   * promotable piece, a bracketed hand list, a space and 'w' or 'b'. On any false return the
   * board, hands and turn are unchanged, since they are written only after parsing succeeds.
   */
  public final boolean loadFen(String fen) {
    List<Piece> scratch = new ArrayList<>();
    int sq = 80;
    int i = 0;
    boolean nextWillBePromotedPiece = false;
    King black = null;
    King white = null;
    int rowBreaks = 0;
    boolean reachedHand = false;

    // This bound and the hand loop's keep the later reads of the space and turn letter inside the
    // string; in "...[] w", ']' sits at length-3.
    while (i < fen.length() - 3) {
      var c = fen.charAt(i++);

      // '+' flags the next piece as promoted, and two in a row are rejected.
      if (c == '+') {
        if (nextWillBePromotedPiece) {
          return false;
        }
        nextWillBePromotedPiece = true;
        continue;
      }

      // Kings and gold generals may not follow '+', each king may appear once, and kings are held
      // aside to be placed at indices 0 and 1.
      if (c == 'k') {
        if (nextWillBePromotedPiece) {
          return false;
        }
        if (black != null) {
          return false;
        }
        black = new King(-1, sq);
      } else if (c == 'K') {
        if (nextWillBePromotedPiece) {
          return false;
        }
        if (white != null) {
          return false;
        }
        white = new King(1, sq);
      } else if (c == 'g') {
        if (nextWillBePromotedPiece) {
          return false;
        }
        scratch.add(new Piece(-1, PieceType.GOLDEN_GENERAL, sq));
      } else if (c == 'G') {
        if (nextWillBePromotedPiece) {
          return false;
        }
        scratch.add(new Piece(1, PieceType.GOLDEN_GENERAL, sq));
      } else if (c == 's') {
        scratch.add(new Piece(-1, PieceType.SILVER_GENERAL, sq));
        scratch.get(scratch.size() - 1).setPromoted(nextWillBePromotedPiece);
      } else if (c == 'S') {
        scratch.add(new Piece(1, PieceType.SILVER_GENERAL, sq));
        scratch.get(scratch.size() - 1).setPromoted(nextWillBePromotedPiece);
      } else if (c == 'l') {
        scratch.add(new Piece(-1, PieceType.LANCE, sq));
        scratch.get(scratch.size() - 1).setPromoted(nextWillBePromotedPiece);
      } else if (c == 'L') {
        scratch.add(new Piece(1, PieceType.LANCE, sq));
        scratch.get(scratch.size() - 1).setPromoted(nextWillBePromotedPiece);
      } else if (c == 'n') {
        scratch.add(new Piece(-1, PieceType.KNIGHT, sq));
        scratch.get(scratch.size() - 1).setPromoted(nextWillBePromotedPiece);
      } else if (c == 'N') {
        scratch.add(new Piece(1, PieceType.KNIGHT, sq));
        scratch.get(scratch.size() - 1).setPromoted(nextWillBePromotedPiece);
      } else if (c == 'p') {
        scratch.add(new Piece(-1, PieceType.PAWN, sq));
        scratch.get(scratch.size() - 1).setPromoted(nextWillBePromotedPiece);
      } else if (c == 'P') {
        scratch.add(new Piece(1, PieceType.PAWN, sq));
        scratch.get(scratch.size() - 1).setPromoted(nextWillBePromotedPiece);
      } else if (c == 'r') {
        scratch.add(new Piece(-1, PieceType.ROOK, sq));
        scratch.get(scratch.size() - 1).setPromoted(nextWillBePromotedPiece);
      } else if (c == 'R') {
        scratch.add(new Piece(1, PieceType.ROOK, sq));
        scratch.get(scratch.size() - 1).setPromoted(nextWillBePromotedPiece);
      } else if (c == 'b') {
        scratch.add(new Piece(-1, PieceType.BISHOP, sq));
        scratch.get(scratch.size() - 1).setPromoted(nextWillBePromotedPiece);
      } else if (c == 'B') {
        scratch.add(new Piece(1, PieceType.BISHOP, sq));
        scratch.get(scratch.size() - 1).setPromoted(nextWillBePromotedPiece);
      } else if ('1' <= c && c < ':') {
        if (nextWillBePromotedPiece) {
          return false;
        }
        int emptySquares = kotlin.text.CharsKt.digitToInt(c);
        sq -= emptySquares;
        continue;
      } else if (c == '/') {
        rowBreaks++;
        // A row break is accepted only right after a full row: nine squares from 80 leave sq at
        // 71, and 71 % 9 == 8.
        if (sq % 9 != 8) {
          return false;
        }
        continue;
      } else if (c == '[') {
        // The board section must have filled all nine rows exactly.
        if (sq != -1 || rowBreaks + 1 != 9) {
          return false;
        }
        reachedHand = true;
        break;
      } else {
        return false;
      }

      // Each placed piece takes one square and consumes any '+' flag.
      sq--;
      nextWillBePromotedPiece = false;
    }
    if (!reachedHand) return false;
    if (!(black != null)) return false;
    if (!(white != null)) return false;

    // Inserting white and then black at index 0 leaves black at 0 and white at 1.
    scratch.add(0, white);
    scratch.add(0, black);

    // Hand pieces get square 0 with inHand set; parsing fails if no ']' appears before the last
    // two characters.
    boolean sawSquare = false;
    while (i < fen.length() - 2) {
      char c = fen.charAt(i++);
      if (c == ']') {
        sawSquare = true;
        break;
      }

      // Any other character in the hand section is skipped.
      if (c == 'g') {
        scratch.add(new Piece(-1, PieceType.GOLDEN_GENERAL, 0));
        scratch.get(scratch.size() - 1).setInHand(true);
      } else if (c == 'G') {
        scratch.add(new Piece(1, PieceType.GOLDEN_GENERAL, 0));
        scratch.get(scratch.size() - 1).setInHand(true);
      } else if (c == 's') {
        scratch.add(new Piece(-1, PieceType.SILVER_GENERAL, 0));
        scratch.get(scratch.size() - 1).setInHand(true);
      } else if (c == 'S') {
        scratch.add(new Piece(1, PieceType.SILVER_GENERAL, 0));
        scratch.get(scratch.size() - 1).setInHand(true);
      } else if (c == 'l') {
        scratch.add(new Piece(-1, PieceType.LANCE, 0));
        scratch.get(scratch.size() - 1).setInHand(true);
      } else if (c == 'L') {
        scratch.add(new Piece(1, PieceType.LANCE, 0));
        scratch.get(scratch.size() - 1).setInHand(true);
      } else if (c == 'n') {
        scratch.add(new Piece(-1, PieceType.KNIGHT, 0));
        scratch.get(scratch.size() - 1).setInHand(true);
      } else if (c == 'N') {
        scratch.add(new Piece(1, PieceType.KNIGHT, 0));
        scratch.get(scratch.size() - 1).setInHand(true);
      } else if (c == 'p') {
        scratch.add(new Piece(-1, PieceType.PAWN, 0));
        scratch.get(scratch.size() - 1).setInHand(true);
      } else if (c == 'P') {
        scratch.add(new Piece(1, PieceType.PAWN, 0));
        scratch.get(scratch.size() - 1).setInHand(true);
      } else if (c == 'r') {
        scratch.add(new Piece(-1, PieceType.ROOK, 0));
        scratch.get(scratch.size() - 1).setInHand(true);
      } else if (c == 'R') {
        scratch.add(new Piece(1, PieceType.ROOK, 0));
        scratch.get(scratch.size() - 1).setInHand(true);
      } else if (c == 'b') {
        scratch.add(new Piece(-1, PieceType.BISHOP, 0));
        scratch.get(scratch.size() - 1).setInHand(true);
      } else if (c == 'B') {
        scratch.add(new Piece(1, PieceType.BISHOP, 0));
        scratch.get(scratch.size() - 1).setInHand(true);
      }
    }
    if (!sawSquare) {
      return false;
    }
    if (!(scratch.size() <= 80)) return false;

    if (fen.charAt(i++) != ' ') {
      return false;
    }
    char c = fen.charAt(i++);
    if (c == 'w') {
      turn = 1;
    } else if (c == 'b') {
      turn = -1;
    } else {
      return false;
    }

    // Only from here is the board state replaced: squares reset to -1, then each piece index goes
    // to its square or to its owner's hand.
    Arrays.fill(squares, -1);
    hands[0].getHeldPieces().clear();
    hands[1].getHeldPieces().clear();

    pieces.clear();
    pieces.addAll(scratch);

    int index = 0;
    for (Piece piece : pieces) {
      if (piece.isInHand()) {
        hands[piece.getOwnerIndex()].getHeldPieces().add(index);
      } else {
        squares[piece.getSquare()] = index;
      }
      index++;
    }

    return true;
  }

  /**
   * Board moves come first in piece order and drops are appended after them; a promotable target
   * yields a '+' move and, unless promotion is forced, the plain move too.
   */
  public final List<Move> generateMoves() {
    updateState();

    List<Move> quiet = new ArrayList<>();
    List<Move> captures = new ArrayList<>();

    int i = 0;
    for (Piece piece : pieces) {
      if (piece.getSide() == getTurn()) {
        if (piece.isInHand()) {
          for (int target : piece.getTargets()) {
            // The letter comes from "-GSNLRBP" by type index, so index 7 gives "P@" plus the
            // square, uppercase for either side.
            String notation = "-GSNLRBP".charAt(piece.getType().getIndex()) + "@" + squareName(target);
            captures.add(new Move(i, 0, target, false, notation));
          }
        } else {
          for (int target : piece.getTargets()) {
            // A piece on square 0 moving to 9 gets "i1i2".
            String notation = squareName(piece.getSquare()) + squareName(target);
            if (!piece.canPromoteAt(target) && !piece.canPromoteAt(piece.getSquare())) {
              quiet.add(new Move(i, piece.getSquare(), target, false, notation));
            } else {
              quiet.add(
                  new Move(i, piece.getSquare(), target, true, notation + "+"));
              if (!mustPromote(piece, target)) {
                quiet.add(new Move(i, piece.getSquare(), target, false, notation));
              }
            }
          }
        }
      }
      // i counts every piece, so it always equals the piece id in the list.
      i++;
    }
    quiet.addAll(captures);
    return quiet;
  }

  // Pieces 0 and 1 are the black and white kings; pieces in hand are marked with isInHand()
  // instead of occupying a square.

  public final int getTurn() {
    return turn;
  }

  public final int getCheckStatus() {
    return checkStatus;
  }

  /**
   * Writes loadFen's layout: rows from square 80 down, digit runs for empty squares, '+' for
   * promoted pieces, lowercase for owner 0 and uppercase for owner 1. The final '/' becomes '[',
   * followed by owner 1's hand, owner 0's hand, "] " and the turn letter.
   */
  public final String toFen() {
    StringBuilder fen = new StringBuilder();
    for (int y = 0; y < 9; ++y) {
      int empty = 0;
      for (int x = 0; x < 9; ++x) {
        int idx = 80 - (x + 9 * y);
        int p = squares[idx];
        if (p < 0) {
          ++empty;
        } else {
          // A pending empty run is flushed before the piece; it fits one digit because a row has
          // nine squares.
          if (empty > 0) {
            char c = (char)('0' + empty);
            fen.append(c);
          }
          empty = 0;
          var piece = pieces.get(p);
          if (piece.isPromoted()) {
            fen.append('+');
          }
          char c = "kgsnlrbp".charAt(piece.getType().getIndex());
          if (piece.getOwnerIndex() == 1) {
            c = Character.toUpperCase(c);
          }
          fen.append(c);
        }
      }
      if (empty > 0) {
        char c = (char)('0' + empty);
        fen.append(c);
      }
      fen.append('/');
    }
    fen.setCharAt(fen.length() - 1, '[');
    for (int p : hands[1].getHeldPieces()) {
      fen.append("KGSNLRBP".charAt(pieces.get(p).getType().getIndex()));
    }
    for (int p : hands[0].getHeldPieces()) {
      fen.append("kgsnlrbp".charAt(pieces.get(p).getType().getIndex()));
    }
    fen.append("] ");
    fen.append(turn == 1 ? 'w' : 'b');
    return fen.toString();
  }

  /**
   * Clears both kings' attack data and every target list, then refills the targets through
   * ShogiMoveGenerator in a fixed order.
   */
  public final void updateState() {
    for (int i = 0; i < 2; ++i) {
      ((King) pieces.get(i)).resetAttacks();
      ((King) pieces.get(i)).clearAttackers();
    }

    // Owner index of the side to move: turn 1 gives 1 and turn -1 gives 0, which is also that
    // side's king index.
    int playerToMove = (turn + 1) >> 1;

    for (Piece p : pieces) {
      p.getTargets().clear();
    }

    final int numPieces = pieces.size();
    // Non-king board pieces are computed first and the kings last, and then illegal targets are
    // pruned for non-king board pieces only.
    for (int piece = 2; piece < numPieces; ++piece) {
      if (!pieces.get(piece).isInHand()) {
        moveGenerator.computeMoves(pieces, squares, piece);
      }
    }
    moveGenerator.computeMoves(pieces, squares, 0);
    moveGenerator.computeMoves(pieces, squares, 1);

    for (int piece = 2; piece < numPieces; ++piece) {
      if (!pieces.get(piece).isInHand()) {
        moveGenerator.removeIllegal(piece);
      }
    }
    // Both hands' drop maps are marked before drop targets are derived below.
    moveGenerator.markDropSquares(-1, hands[0]);
    moveGenerator.markDropSquares(1, hands[1]);

    // A hand piece gets each square whose entry in the moving side's map has its type bit set, so
    // type 7 tests bit 128.
    for (int piece = 2; piece < numPieces; ++piece) {
      if (pieces.get(piece).isInHand()) {
        for (int target = 0; target < 81; ++target) {
          if ((hands[playerToMove].getAttackMap()[target]
                  & (1 << pieces.get(piece).getType().getIndex()))
              != 0) {
            pieces.get(piece).getTargets().add(target);
          }
        }
      }
    }

    // 2 means no piece of the side to move has any target, and the first piece found with a target
    // sets it to 0.
    checkStatus = 2;
    for (int i = 0; i < pieces.size(); ++i) {
      if (pieces.get(i).getSide() == turn) {
        if (!pieces.get(i).getTargets().isEmpty()) {
          checkStatus = 0;
          break;
        }
      }
    }

    // With no moves, an attacked king changes the status to the turn value, 1 or -1, which keeps
    // it apart from the unattacked case.
    if (checkStatus == 2) {
      if (((King) pieces.get(playerToMove)).hasAttackers()) {
        checkStatus = turn;
      }
    }
  }
}
