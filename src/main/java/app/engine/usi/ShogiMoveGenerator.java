/*
 * Generates target squares for shogi pieces on a 9x9 board of squares 0 to 80 (row = square / 9,
 * column = square % 9). While doing so it records, on the opposing King, which squares the piece
 * controls and whether it gives check. computeMoves stores the shared board state (piece list,
 * square-to-index array, selected piece) in fields and dispatches by type to step or ray helpers.
 * Each helper sends every candidate through tryMove, which asks isSquareThreatened to reject king
 * moves into control and moves of pinned pieces. removeIllegal and markDropSquares read the
 * targets and King attacker data left by earlier computeMoves calls, and the pieces field that
 * computeMoves sets.
 */
package app.engine.usi;

import java.util.Arrays;
import java.util.List;

public final class ShogiMoveGenerator {
    /**
     * Shared piece list, set by computeMoves; entries 0 and 1 are cast to King, and a piece whose
     * square is 81 or more gets no moves.
     */
    private List<? extends Piece> pieces;
    /**
     * Maps each square 0..80 to an index into pieces, or -1 when the square is empty.
     */
    private int[] squarePieceIds;
    /**
     * Piece whose moves are being generated; its side (+1 or -1) is the sign of its forward step
     * in square index.
     */
    private Piece selectedPiece;
    // Index of the opposing king in pieces
    private int playerIndex;
    /**
     * Index of selectedPiece in pieces; isSquareThreatened reads the moving piece through it.
     */
    private int pieceIndex;

    /**
     * Returns false only when a ray should stop before to: to equals from, to is not in the
     * expected row (this catches most edge wraps, e.g. +10 from column 8 lands two rows down), or
     * to holds an own piece or is off the board. A reachable square is marked blocked on the
     * opposing King even when the move is rejected as illegal, because the piece still controls
     * it. If that king stands there, the piece's square is recorded as an attacker.
     */
    private final boolean tryMove(int from, int to, int row) {
        if (from == to || to / 9 != row || isOwnPieceAt(to)) {
            // An own piece on a reachable square is defended, so the opposing king may not capture
            // onto it.
            if (isOwnPieceAt(to) && to / 9 == row) {
                ((King) pieces.get(playerIndex)).blockSquare(to);
            }
            return false;
        }
        // A pinned piece, or a king stepping into control, gets no target, but true is returned so
        // the control is still recorded and a ray keeps going.
        if (isSquareThreatened(pieces.get(pieceIndex).getSquare(), to, selectedPiece.getType().getBitIndex())) {
            if (isValidStep(from, to)) {
                ((King) pieces.get(playerIndex)).blockSquare(to);
            }
            if (pieces.get(playerIndex).getSquare() == to) ((King) pieces.get(playerIndex)).addAttacker(selectedPiece.getSquare());
            return true;
        }
        // isValidStep screens out column 0 to column 8 wraps before the square is added to the
        // targets.
        if (isValidStep(from, to)) {
            selectedPiece.getTargets().add(to);
            ((King) pieces.get(playerIndex)).blockSquare(to);
            if (pieces.get(playerIndex).getSquare() == to) {
                ((King) pieces.get(playerIndex)).addAttacker(selectedPiece.getSquare());
            }
        }
        return true;
    }

    /**
     * Walks the four diagonals (+10, -10, +8, -8) one tryMove call at a time, passing the row one
     * below or above as the wrap check. Example: +8 from square 9 (column 0) gives 17, which is
     * still row 1 instead of row 2, so tryMove fails and that ray ends. A ray stops at an own
     * piece, after the first opposing piece other than the king, or when tryMove fails. On
     * reaching the opposing king it sets blocked and continues, so squares behind the king on that
     * diagonal are also marked as controlled.
     */
    private final void addBishopMoves() {
        int sq = selectedPiece.getSquare();
        boolean blocked = false;
        int nxt = sq + 10;
        while (nxt < 81) {
            // Once the ray has passed the opposing king, each further reachable square is marked
            // blocked as well.
            if (blocked && isValidStep(sq, nxt)) {
                ((King) pieces.get(playerIndex)).blockSquare(nxt);
            }
            // isOwnPieceAt is tested first, so tryMove is skipped for own pieces; either failure
            // goes to the else branch, which still marks a defended own piece.
            if (!(isOwnPieceAt(nxt) || !tryMove(sq, nxt, sq / 9 + 1))) {
                // The opposing king does not end the ray; any other opposing piece ends it after
                // its square was offered as a capture.
                if (isOpponentPieceAt(nxt) && squarePieceIds[nxt] == playerIndex) {
                    blocked = true;
                } else if (isOpponentPieceAt(nxt) && squarePieceIds[nxt] != playerIndex) {
                    break;
                }
                sq = nxt;
            } else {
                if (isValidStep(sq, nxt)) ((King) pieces.get(playerIndex)).blockSquare(nxt);
                break;
            }
            nxt = sq + 10;
        }
        sq = selectedPiece.getSquare();
        blocked = false;
        nxt = sq - 10;
        while (nxt >= 0) {
            if (blocked && isValidStep(sq, nxt)) {
                ((King) pieces.get(playerIndex)).blockSquare(nxt);
            }
            if (!(isOwnPieceAt(nxt) || !tryMove(sq, nxt, sq / 9 - 1))) {
                if (isOpponentPieceAt(nxt) && squarePieceIds[nxt] == playerIndex) {
                    blocked = true;
                } else if (isOpponentPieceAt(nxt) && squarePieceIds[nxt] != playerIndex) {
                    break;
                }
                sq = nxt;
            } else {
                if (isValidStep(sq, nxt)) ((King) pieces.get(playerIndex)).blockSquare(nxt);
                break;
            }
            nxt = sq - 10;
        }
        sq = selectedPiece.getSquare();
        blocked = false;
        nxt = sq + 8;
        while (nxt < 81) {
            // In this direction, once past the king, squares are only marked blocked and tryMove
            // is not called.
            if (blocked && isValidStep(sq, nxt)) {
                ((King) pieces.get(playerIndex)).blockSquare(nxt);
            } else if (isOwnPieceAt(nxt) || !tryMove(sq, nxt, sq / 9 + 1)) {
                if (isValidStep(sq, nxt)) ((King) pieces.get(playerIndex)).blockSquare(nxt);
                break;
            }
            if (isOpponentPieceAt(nxt) && squarePieceIds[nxt] == playerIndex) {
                blocked = true;
            } else if (isOpponentPieceAt(nxt) && squarePieceIds[nxt] != playerIndex) {
                break;
            }
            sq = nxt;
            nxt = sq + 8;
        }
        sq = selectedPiece.getSquare();
        blocked = false;
        nxt = sq - 8;
        while (nxt >= 0) {
            if (blocked && isValidStep(sq, nxt)) {
                ((King) pieces.get(playerIndex)).blockSquare(nxt);
            }
            if (!(isOwnPieceAt(nxt) || !tryMove(sq, nxt, sq / 9 - 1))) {
                if (isOpponentPieceAt(nxt) && squarePieceIds[nxt] == playerIndex) {
                    blocked = true;
                } else if (isOpponentPieceAt(nxt) && squarePieceIds[nxt] != playerIndex) {
                    break;
                }
                sq = nxt;
            } else {
                if (isValidStep(sq, nxt)) ((King) pieces.get(playerIndex)).blockSquare(nxt);
                break;
            }
            nxt = sq - 8;
        }
    }

    /**
     * Adds six steps: both orthogonal pairs plus the two diagonals on the side the piece's side
     * points to (+10 and +8 times side). Example: for side 1 on square 40 it tries 49, 31, 39, 41,
     * 50 and 48. computeMoves uses this for gold generals and for promoted pieces.
     */
    private final void addHorseMoves() {
        int row = selectedPiece.getSquare() / 9;
        tryMove(selectedPiece.getSquare(), selectedPiece.getSquare() + 9, row + 1);
        tryMove(selectedPiece.getSquare(), selectedPiece.getSquare() - 9, row - 1);
        tryMove(selectedPiece.getSquare(), selectedPiece.getSquare() - 1, row);
        tryMove(selectedPiece.getSquare(), selectedPiece.getSquare() + 1, row);
        // The expected row is row + side, so a diagonal that wraps past column 0 or 8 lands in the
        // wrong row and is rejected.
        tryMove(selectedPiece.getSquare(), selectedPiece.getSquare() + 10 * selectedPiece.getSide(), row + selectedPiece.getSide());
        tryMove(selectedPiece.getSquare(), selectedPiece.getSquare() + 8 * selectedPiece.getSide(), row + selectedPiece.getSide());
    }

    /**
     * Slides along the row (±1, bounded by the row test) and along the column (±9, bounded by
     * 0..80). Every visited square, including one with an own piece, is marked blocked for the
     * opposing king before anything else is checked. After the opposing king the ray continues
     * with only that marking. It ends at an own piece or just after any other opposing piece.
     */
    private final void addRookMoves() {
        boolean blocked = false;
        int row = selectedPiece.getSquare() / 9;
        int sq = selectedPiece.getSquare();
        int nxt = sq + 1;
        // The bound is the start square's row: stepping from square 8 to 9 changes square / 9 and
        // ends the loop.
        while (nxt / 9 == row) {
            ((King) pieces.get(playerIndex)).blockSquare(nxt);
            if (isOwnPieceAt(nxt)) {
                break;
            }
            if (!blocked) {
                tryMove(sq, nxt, row);
            }
            if (isOpponentPieceAt(nxt) && squarePieceIds[nxt] == playerIndex) {
                blocked = true;
            } else if (isOpponentPieceAt(nxt) && squarePieceIds[nxt] != playerIndex) {
                break;
            }
            sq = nxt;
            nxt = sq + 1;
        }
        boolean blockedLeft = false;
        sq = selectedPiece.getSquare();
        nxt = sq - 1;
        while (nxt / 9 == row) {
            ((King) pieces.get(playerIndex)).blockSquare(nxt);
            if (isOwnPieceAt(nxt)) {
                break;
            }
            if (!blockedLeft) {
                tryMove(sq, nxt, row);
            }
            if (isOpponentPieceAt(nxt) && squarePieceIds[nxt] == playerIndex) {
                blockedLeft = true;
            } else if (isOpponentPieceAt(nxt) && squarePieceIds[nxt] != playerIndex) {
                break;
            }
            sq = nxt;
            nxt = sq - 1;
        }
        boolean blockedDown = false;
        sq = selectedPiece.getSquare();
        nxt = sq + 9;
        // Vertical rays are bounded by the board range; tryMove still receives the current row
        // plus one as its wrap check.
        while (nxt < 81) {
            ((King) pieces.get(playerIndex)).blockSquare(nxt);
            if (isOwnPieceAt(nxt)) {
                break;
            }
            if (!blockedDown) {
                tryMove(sq, nxt, sq / 9 + 1);
            }
            if (isOpponentPieceAt(nxt) && squarePieceIds[nxt] == playerIndex) {
                blockedDown = true;
            } else if (isOpponentPieceAt(nxt) && squarePieceIds[nxt] != playerIndex) {
                break;
            }
            sq = nxt;
            nxt = sq + 9;
        }
        boolean blockedRight = false;
        sq = selectedPiece.getSquare();
        nxt = sq - 9;
        while (nxt >= 0) {
            ((King) pieces.get(playerIndex)).blockSquare(nxt);
            if (isOwnPieceAt(nxt)) {
                break;
            }
            if (!blockedRight) {
                tryMove(sq, nxt, sq / 9 - 1);
            }
            if (isOpponentPieceAt(nxt) && squarePieceIds[nxt] == playerIndex) {
                blockedRight = true;
            } else if (isOpponentPieceAt(nxt) && squarePieceIds[nxt] != playerIndex) {
                break;
            }
            sq = nxt;
            nxt = sq - 9;
        }
    }

    /**
     * Adds the four diagonal steps plus one orthogonal step in the side direction, which
     * computeMoves uses for an unpromoted silver. Together with addHorseMoves it reaches all eight
     * neighbours for promoted sliders.
     */
    private final void addDragonMoves() {
        int row = selectedPiece.getSquare() / 9;
        tryMove(selectedPiece.getSquare(), selectedPiece.getSquare() - 8, row - 1);
        tryMove(selectedPiece.getSquare(), selectedPiece.getSquare() + 8, row + 1);
        tryMove(selectedPiece.getSquare(), selectedPiece.getSquare() + 10, row + 1);
        tryMove(selectedPiece.getSquare(), selectedPiece.getSquare() - 10, row - 1);
        tryMove(selectedPiece.getSquare(), selectedPiece.getSquare() + 9 * selectedPiece.getSide(), row + selectedPiece.getSide());
    }

    private final boolean isOwnPieceAt(int square) {
        final boolean isOwnPieceAt;
        // Squares outside 0..80 count as own pieces, so rays and steps stop at the edge instead of
        // indexing past squarePieceIds.
        isOwnPieceAt = square >= 81 || square < 0 ? true : squarePieceIds[square] == -1 ? false : selectedPiece.getSide() == pieces.get(squarePieceIds[square]).getSide();
        return isOwnPieceAt;
    }

    private final boolean isOpponentPieceAt(int square) {
        final boolean result;
        // Off-board and empty squares both give false.
        result = square >= 81 || square < 0 ? false : squarePieceIds[square] == -1 ? false : selectedPiece.getSide() != pieces.get(squarePieceIds[square]).getSide();
        return result;
    }

    /**
     * The attacker's own square counts as on the path, so capturing it returns false. Both callers
     * invoke this only when the king has exactly one recorded attacker, whose square must hold a
     * piece.
     */
    private final boolean isNotOnAttackPath(int targetSquare, King kingPiece) {
        // False when targetSquare lies on the line from the king to its first attacker (capture or interposition)
        int sq = kingPiece.getSquare(), idx = kingPiece.getFirstAttacker();
        // Knight attacks cannot be blocked; only capture prevents check
        if (pieces.get(squarePieceIds[idx]).getType() == PieceType.KNIGHT && !pieces.get(squarePieceIds[idx]).isPromoted() && targetSquare != idx) {
            return true;
        }
        int kingRow = sq / 9;
        int vDiff = idx / 9 - kingRow;
        boolean sameRow = vDiff == 0;
        if (!sameRow) {
            // Step from the king towards the attacker
            int step;
            // Example: king at 40 and attacker at 20 give vDiff -2 and a column difference of -2,
            // so step is -10 and the walk visits 30 then 20. targetSquare 30 returns false, while
            // 31 returns true.
            boolean sameCol = (idx % 9) - (sq % 9) == 0;
            if (sameCol) {
                step = idx > sq ? 9 : -9;
            } else if (vDiff < 0) {
                step = (idx % 9) - (sq % 9) < 0 ? -10 : -8;
            } else {
                step = (idx % 9) - (sq % 9) < 0 ? 8 : 10;
            }
            do {
                // Ends the walk if it leaves the board before landing on idx.
                if (!(sq >= 0 && sq < 81)) {
                    return true;
                }
                sq += step;
                if (sq == targetSquare) {
                    return false;
                }
            } while (sq != idx);
            return true;
        }
        // Attacker on the king's row: walk sideways towards it until it is reached or the row
        // changes.
        int dir = idx > sq ? 1 : -1;
        while (sq / 9 == kingRow) {
            sq += dir;
            if (sq == targetSquare) {
                return false;
            }
            if (sq == idx) {
                return true;
            }
        }
        return true;
    }

    /**
     * Screens only one-column steps. Column 0 to column 8 and back are rejected, e.g. 9 to 8 via
     * -1 or 17 to 27 via +10. Steps below square 0 from row 0 and above 80 from row 8 are also
     * rejected.
     */
    private final boolean isValidStep(int source, int target) {
        // Rejects steps that wrap around a board edge
        final boolean isValid;
        isValid = (source % 9 != 0 || target % 9 != 8) && (target % 9 != 0 || source % 9 != 8) && (source >= 9 || target >= 0) && (source <= 71 || target <= 80);
        return isValid;
    }

    /**
     * Returns true when moving the piece on pieceSquare to targetSquare is refused. For type 0,
     * the king, it tests the king's availability map and adjacency to the opposing king. For any
     * other type it tests only whether the piece is pinned along the row, column or diagonal it
     * shares with its own king and leaves.
     */
    private final boolean isSquareThreatened(int pieceSquare, int targetSquare, int type) {
        if (type == 0) {
            // The king may only step onto squares the opponent does not control
            if (!((King) pieces.get(pieceIndex)).isAvailable(targetSquare)) {
                return true;
            }
            // Nor next to the opposing king
            for (int num = -1; num < 2; num++) {
                // Skips offsets whose sideways step wraps a row edge; the same offset is then
                // reused for the rows below and above.
                if (!isValidStep(targetSquare, targetSquare + num)) continue;
                // Same row
                if (isOpponentPieceAt(targetSquare + num) && pieces.get(squarePieceIds[targetSquare + num]).getType() == PieceType.KING) {
                    return true;
                }
                // Next row
                if (isOpponentPieceAt(targetSquare + 9 + num) && pieces.get(squarePieceIds[targetSquare + 9 + num]).getType() == PieceType.KING) {
                    return true;
                }
                // Previous row
                if (isOpponentPieceAt(targetSquare - 9 + num) && pieces.get(squarePieceIds[targetSquare - 9 + num]).getType() == PieceType.KING) {
                    return true;
                }
            }
            return false;
        }
        // Other pieces: is the piece pinned to its own king along the line it leaves?
        int kingIndex = selectedPiece.getOwnerIndex(), kingSquare = pieces.get(kingIndex).getSquare();
        // kingIndex is the moving piece's own king, taken from getOwnerIndex.
        int pieceRow = pieceSquare / 9;
        int kingRow = kingSquare / 9;
        // Piece shares the king's row and leaves it
        if (pieceRow == kingRow && targetSquare / 9 != kingRow) {
            // Walks from the king towards the piece. An own piece other than the mover, or
            // reaching the row end, means no pin; past the mover, the first opposing piece
            // decides, and only a ROOK pins along a row.
            int dir = pieceSquare % 9 > kingSquare % 9 ? 1 : -1;
            int sqCursor = kingSquare;
            while (true) {
                sqCursor += dir;
                if (sqCursor / 9 != pieceRow || isOwnPieceAt(sqCursor) && sqCursor != pieceSquare) {
                    return false;
                }
                if (isOpponentPieceAt(sqCursor) && pieces.get(squarePieceIds[sqCursor]).getType() != PieceType.ROOK) {
                    return false;
                }
                if (isOpponentPieceAt(sqCursor) && pieces.get(squarePieceIds[sqCursor]).getType() == PieceType.ROOK) {
                    return true;
                }
            }
        }
        int pieceCol = pieceSquare % 9;
        int kingCol = kingSquare % 9;
        // Piece shares the king's column and leaves it
        if (pieceCol == kingCol && targetSquare % 9 != kingCol) {
            // A rook pins from either end. An unpromoted lance pins only when its side equals
            // -dir, so that its forward slide points back at the king. Example: king at 76 and
            // piece at 67 give dir -1; a lance at 49 pins only with side 1, moving +9 towards 67
            // and 76.
            int dir = pieceRow > kingRow ? 1 : -1;
            int sqCursor = kingSquare;
            while (true) {
                sqCursor += dir * 9;
                if (!(sqCursor >= 0 && sqCursor < 81) || isOwnPieceAt(sqCursor) && sqCursor != pieceSquare) {
                    return false;
                }
                if (isOpponentPieceAt(sqCursor)) {
                    if (pieces.get(squarePieceIds[sqCursor]).getType() != PieceType.ROOK && pieces.get(squarePieceIds[sqCursor]).getType() != PieceType.LANCE) {
                        return false;
                    }
                    // A promoted lance does not slide in computeMoves, so it cannot pin.
                    if (pieces.get(squarePieceIds[sqCursor]).getType() == PieceType.LANCE && pieces.get(squarePieceIds[sqCursor]).isPromoted()) {
                        return false;
                    }
                }
                if (isOpponentPieceAt(sqCursor)) {
                    if (pieces.get(squarePieceIds[sqCursor]).getType() == PieceType.ROOK
                            || dir == -pieces.get(squarePieceIds[sqCursor]).getSide()
                            && pieces.get(squarePieceIds[sqCursor]).getType() == PieceType.LANCE
                            && !pieces.get(squarePieceIds[sqCursor]).isPromoted()) {
                        return true;
                    }
                    return false;
                }
            }
        }
        // Piece shares a diagonal with the king and leaves it
        if (Math.abs(kingRow - pieceRow) == Math.abs(kingCol - pieceCol) && (kingRow - targetSquare / 9) * (kingCol - pieceCol) != (kingCol - targetSquare % 9) * (kingRow - pieceRow)) {
            // Step from the king towards the piece: +10 or +8 downwards, -8 or -10 upwards, chosen
            // by which side of the king's column the piece is on.
            int dir = pieceRow > kingRow ? (pieceCol > kingCol ? 10 : 8) : (pieceCol > kingCol ? -8 : -10);
            int sq2 = kingSquare;
            while (sq2 >= 0 && sq2 < 81) {
                int next = sq2 + dir;
                // An off-board next counts as own in isOwnPieceAt and a wrapping step fails
                // isValidStep, so either ends the walk with no pin; only a BISHOP pins along a
                // diagonal.
                if (isOwnPieceAt(next) && next != pieceSquare || !isValidStep(sq2, next)) {
                    return false;
                }
                if (isOpponentPieceAt(next) && pieces.get(squarePieceIds[next]).getType() != PieceType.BISHOP) {
                    return false;
                }
                if (isOpponentPieceAt(next) && pieces.get(squarePieceIds[next]).getType() == PieceType.BISHOP) {
                    return true;
                }
                sq2 = next;
            }
            return false;
        }
        return false;
    }

    /**
     * turnPly is the dropping side (-1 or 1). Each attack-map entry becomes a mask over
     * PieceType.getBitIndex(), and 255 allows every type. The result depends on King attacker
     * counts and on every piece's targets having been computed for the current position.
     */
    public final void markDropSquares(int turnPly, Hand tray) {
        // Marks, per square, the piece types that may be dropped there as a bit mask
        int pieceIndex = turnPly == -1 ? 1 : 0;
        int pieceId = pieceIndex ^ 1;
        int kingSquare = pieces.get(pieceIndex).getSquare();
        // Files that already hold an unpromoted pawn of this side (nifu)
        boolean[] activeFiles = new boolean[9];
        // Square from which a dropped pawn attacks the opposing king, since a pawn moves
        // 9*turnPly. Example: turnPly -1 with the king on 4 gives 13.
        int kingTarget = kingSquare + (-turnPly * 9);
        Arrays.fill(tray.getAttackMap(), 0);
        // Pawns in hand and promoted pawns do not count for nifu.
        for (Piece pw : pieces) {
            if (!pw.isPromoted() && !pw.isInHand() && pw.getSide() == turnPly && pw.getType() == PieceType.PAWN) {
                activeFiles[pw.getSquare() % 9] = true;
            }
        }
        if (((King) pieces.get(pieceId)).getAttackerCount() > 1) {
            // Double check: no drop can answer it
            Arrays.fill(tray.getAttackMap(), 0);
            return;
        } else if (((King) pieces.get(pieceId)).getAttackerCount() == 1) {
            // Single check: only empty squares on the attack path
            for (int square = 0; square < 81; square++) {
                boolean onAttackPath = !isNotOnAttackPath(square, (King) pieces.get(pieceId));
                // The attacker's square is occupied and so gets 0; with a knight check,
                // isNotOnAttackPath is true everywhere else, so every square ends up 0.
                tray.getAttackMap()[square] = onAttackPath && squarePieceIds[square] == -1 ? 255 : 0;
            }
        } else {
            // No check: every square is open before the per-type rules below
            Arrays.fill(tray.getAttackMap(), 255);
        }
        // Runs after the check filter and only clears bits.
        for (int square = 0; square < 81; square++) {
            // Occupied squares are never drop targets
            if (squarePieceIds[square] != -1) {
                tray.getAttackMap()[square] = 0;
                continue;
            }
            // Pawns and lances cannot be dropped on the last rank
            if (turnPly == -1 && square < 9 || turnPly == 1 && square > 71) {
                tray.getAttackMap()[square] = tray.getAttackMap()[square] & ~(1 << PieceType.PAWN.getBitIndex());
                tray.getAttackMap()[square] = tray.getAttackMap()[square] & ~(1 << PieceType.LANCE.getBitIndex());
            }
            // Knights cannot be dropped on the last two ranks
            if (turnPly == -1 && square < 18 || turnPly == 1 && square > 62) {
                tray.getAttackMap()[square] = tray.getAttackMap()[square] & ~(1 << PieceType.KNIGHT.getBitIndex());
            }
            // Nifu: no pawn drop on a file containing an unpromoted pawn
            if (activeFiles[square % 9]) {
                tray.getAttackMap()[square] = tray.getAttackMap()[square] & ~(1 << PieceType.PAWN.getBitIndex());
            }
        }
        // Uchifuzume: pawn drop in front of the opposing king when that king has no moves
        boolean pawnDropForbidden = false;
        // Applied only when the opposing king has no targets. The ban is lifted if any opposing
        // on-board piece lists kingTarget among its targets, so the dropped pawn could be
        // captured.
        if (pieces.get(pieceIndex).getTargets().size() == 0) {
            pawnDropForbidden = true;
            for (int i = 0; i < pieces.size(); i++) {
                // Skips pieces in hand and pieces of the dropping side.
                if (pieces.get(i).isInHand() || pieces.get(i).getSide() == turnPly) {
                    continue;
                }
                for (int t : pieces.get(i).getTargets()) {
                    if (t == kingTarget) {
                        pawnDropForbidden = false;
                        break;
                    }
                }
                if (!pawnDropForbidden) break;
            }
        }
        // kingTarget falls off the board when the king stands on an edge rank, so it is
        // range-checked before indexing.
        if (pawnDropForbidden && kingTarget >= 0 && kingTarget < 81) {
            tray.getAttackMap()[kingTarget] = tray.getAttackMap()[kingTarget] & ~(1 << PieceType.PAWN.getBitIndex());
        }
    }

    /**
     * Stores the board state and appends the selected piece's targets, while tryMove and the
     * helpers mark the opposing King's controlled squares and attackers. A piece in hand (square
     * 81 or more) returns after the fields are set, so removeIllegal still sees this board.
     */
    public final void computeMoves(List<? extends Piece> pieces, int[] squarePieceIds, int pieceIndex) {
        this.pieces = pieces;
        this.squarePieceIds = squarePieceIds;
        selectedPiece = pieces.get(pieceIndex);
        this.pieceIndex = pieceIndex;
        // Opposing king index: side 1 maps to 0 and any other side to 1.
        playerIndex = selectedPiece.getSide() == 1 ? 0 : 1;
        int row = selectedPiece.getSquare() / 9;
        if (selectedPiece.getSquare() >= 81) {
            return;
        }
        if (selectedPiece.getType() == PieceType.KING) {
            // King steps to all eight neighbours
            for (int offset = -1; offset < 2; offset++) {
                tryMove(selectedPiece.getSquare(), selectedPiece.getSquare() + offset, row);
                tryMove(selectedPiece.getSquare(), selectedPiece.getSquare() - 9 + offset, row - 1);
                tryMove(selectedPiece.getSquare(), selectedPiece.getSquare() + 9 + offset, row + 1);
            }
        } else if (selectedPiece.getType() == PieceType.GOLDEN_GENERAL) {
            addHorseMoves();
        } else if (selectedPiece.getType() == PieceType.SILVER_GENERAL) {
            // Promoted pieces move like a gold general
            if (selectedPiece.isPromoted()) {
                addHorseMoves();
            } else {
                addDragonMoves();
            }
        } else if (selectedPiece.getType() == PieceType.KNIGHT) {
            if (selectedPiece.isPromoted()) {
                addHorseMoves();
            } else {
                // Unpromoted knight jumps forward two ranks
                tryMove(selectedPiece.getSquare(), selectedPiece.getSquare() + 17 * selectedPiece.getSide(), row + 2 * selectedPiece.getSide());
                tryMove(selectedPiece.getSquare(), selectedPiece.getSquare() + 19 * selectedPiece.getSide(), row + 2 * selectedPiece.getSide());
            }
        } else if (selectedPiece.getType() == PieceType.LANCE) {
            if (selectedPiece.isPromoted()) {
                addHorseMoves();
            } else {
                // Lance slides forward only until blocked
                int dir = selectedPiece.getSide();
                boolean blocked = false;
                int sq = selectedPiece.getSquare();
                // The loop bounds sq only; an off-board next counts as own in isOwnPieceAt and
                // ends the slide.
                while (sq >= 0 && sq < 81) {
                    int next = sq + 9 * dir;
                    ((King) pieces.get(playerIndex)).blockSquare(next);
                    if (isOwnPieceAt(next)) {
                        break;
                    }
                    if (!blocked) {
                        tryMove(sq, next, sq / 9 + dir);
                    }
                    if (isOpponentPieceAt(next) && squarePieceIds[next] == playerIndex) {
                        blocked = true;
                    } else if (isOpponentPieceAt(next) && squarePieceIds[next] != playerIndex) {
                        // Stop at the first other opposing piece
                        break;
                    }
                    sq = next;
                }
            }
        } else if (selectedPiece.getType().getBitIndex() < 7) {
            // Sliding pieces (rook/bishop / dragon/horse)
            if (selectedPiece.getType() == PieceType.ROOK) {
                addRookMoves();
            } else {
                addBishopMoves();
            }
            // Promoted sliders add both step sets, which together reach all eight neighbours.
            if (selectedPiece.isPromoted()) {
                addHorseMoves();
                addDragonMoves();
            }
        } else if (selectedPiece.getType() == PieceType.PAWN) {
            // Reached only when PAWN's bit index is 7 or more, since lower indices go to the
            // slider branch.
            if (selectedPiece.isPromoted()) {
                addHorseMoves();
            } else {
                tryMove(selectedPiece.getSquare(), selectedPiece.getSquare() + 9 * selectedPiece.getSide(), row + selectedPiece.getSide());
            }
        }
    }

    /**
     * Filters the targets of pieces[pieceIndex] for check on its own king, using the pieces stored
     * by the last computeMoves call and that king's attacker data. Targets are removed in place;
     * with no check the list is left unchanged.
     */
    public final void removeIllegal(int pieceIndex) {
        selectedPiece = pieces.get(pieceIndex);
        // This local playerIndex shadows the field and holds the piece's own king, not the
        // opposing one.
        int playerIndex = pieces.get(pieceIndex).getOwnerIndex();
        // If king in single check, moves must capture the attacker or block its line
        if (((King) pieces.get(playerIndex)).hasAttackers() && ((King) pieces.get(playerIndex)).getAttackerCount() == 1) {
            int j = 0;
            // j advances only when a target is kept, because remove shifts later entries down. j
            // is an int, so List.remove(int) removes by position, not by value.
            while (j < pieces.get(pieceIndex).getTargets().size()) {
                if (pieces.get(pieceIndex).getTargets().get(j) != ((King) pieces.get(playerIndex)).getFirstAttacker() && isNotOnAttackPath(pieces.get(pieceIndex).getTargets().get(j), (King) pieces.get(playerIndex))) {
                    pieces.get(pieceIndex).getTargets().remove(j);
                } else {
                    j++;
                }
            }
        } else if (((King) pieces.get(playerIndex)).getAttackerCount() > 1) {
            // Double check: only king may move
            pieces.get(pieceIndex).getTargets().clear();
        }
    }
}
