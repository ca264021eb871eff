/*
 * Turns taps, releases and drags reported by the board view into moves on the shared
 * GameController. A tap on a legal start square selects it, highlights its destinations and marks
 * only the moves from that square as active. Later drags or releases then walk an active move one
 * square at a time, with jumpCount counting the steps taken and selectedSquare following the
 * piece. tryMove adds the side effects of each game family, such as the castling rook, promotion,
 * crowning, tower captures and sounds, before it either completes the move or highlights the next
 * jump. Every loop over the legal moves is synchronized on the controller's move list, and reset
 * returns all input state to idle.
 */
package cab.shashki.app.ui.game;

import cab.shashki.app.game.DeviceInfoFormatter;
import cab.shashki.app.game.SoundPlayer;
import cab.shashki.app.pieces.NamedPieceMap;
import cab.shashki.app.service.NotationPatterns;
import cab.shashki.app.ui.custom.board.BoardInputListener;
import cab.shashki.app.ui.custom.board.PieceRules;
import cab.shashki.app.ui.custom.board.ShashkiBoardView;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles taps and drags on the board to select and make moves.
 */
public final class TapMoveHandler implements BoardInputListener {
    /**
     * Source of the position, the legal moves, the side to move and the game-type checks used by
     * every method here.
     */
    private final GameController game;
    /**
     * Square the selected piece stands on. It is set by a tap on a legal start square and moved to
     * each landing square in tryMove, and it is null when nothing is selected.
     */
    private String selectedSquare;
    /**
     * Steps of the active move already made, 0 before the first. squares[jumpCount] is the piece's
     * current square and squares[jumpCount + 1] is the next square expected.
     */
    private int jumpCount;

    // Moves sharing the tapped target square; one is chosen by tapping its start square
    private List<DeviceInfoFormatter.Move> captureMoves;

    public TapMoveHandler(GameController game) {
        this.game = game;
    }

    @Override
    public NamedPieceMap getPieceSet() {
        // Exposes the controller's game object as the piece map the board listener asks for.
        return this.game.getGame();
    }

    /**
     * Clears the selection, the step count and any pending choice, so the next tap starts a new
     * move.
     */
    public void reset() {
        this.jumpCount = 0;
        this.selectedSquare = null;
        this.captureMoves = null;
    }

    public int getJumpCount() {
        return this.jumpCount;
    }

    // -----------------------------------------------------------------------
    // onSquareSelected – tap on a square
    // -----------------------------------------------------------------------

    @Override
    public void onSquareSelected(ShashkiBoardView board, String pos) {
        // Reversi-like games place pieces only on release, in onSquareReleased, so taps do nothing
        // here.
        if (GameTypesKt.isReversiLike(this.game)) return;
        if (this.game.isFinished() || this.game.isGameOver()) return;

        // A tap on the start square of a pending candidate move completes it
        if (this.captureMoves != null) {
            // Example: if one candidate starts on c3 and another on g3, a tap on g3 applies that
            // candidate's notation directly and skips normal selection.
            DeviceInfoFormatter.Move cm = null;
            for (DeviceInfoFormatter.Move m : this.captureMoves) {
                if (m.getSquares().get(0).equals(pos)) { cm = m; break; }
            }
            if (cm != null) {
                board.clearHighlights();
                this.game.setPosition(cm.getNotation());
                return;
            }
        }

        // Once a multi-jump has begun, taps cannot reselect a piece; further steps come only from
        // releases and drags.
        if (this.jumpCount != 0) return;

        if (this.selectedSquare == null) {
            // With nothing selected, a tap can finish a move outright when tryPickMoveByTarget
            // finds a unique match for this square.
            if (tryPickMoveByTarget(board, pos)) return;
        }

        // Synchronizes on the move list itself, as every method here does before iterating it.
        synchronized (this.game.getPossibleMoves()) {
            boolean legal = false;
            for (DeviceInfoFormatter.Move m : this.game.getPossibleMoves()) {
                if (m.getSquares().get(0).equals(pos)) { legal = true; break; }
                // Within each move the start-square test runs first. A destination of the selected
                // piece animates the piece there and ends the tap.
                if (m.getSquares().get(0).equals(this.selectedSquare) && m.getSquares().get(1).equals(pos)) {
                    // Calls the method with the default value of its flag
                    ShashkiBoardView.animatePiece$default(board, m.getSquares().get(0), m.getSquares().get(1), false, 4, null);
                    return;
                }
            }
            if (!legal) {
                // A tap on a square that starts no legal move is ignored, except on the landing
                // square of the last move, which clears the controller's selection.
                DeviceInfoFormatter.Move lm = this.game.getLastMove();
                if (lm != null && lm.getSquares().get(lm.getSquares().size() - 1).equals(pos)) {
                    this.game.clearSelection();
                }
                return;
            }
            // pos starts at least one legal move, so it becomes the selection, and exactly the
            // moves starting there are flagged active for later drags.
            this.selectedSquare = pos;
            board.clearHighlights();
            board.highlightSquare(pos, NotationPatterns.instance.selectFlag(this.game.getPlayer()));
            for (DeviceInfoFormatter.Move m : this.game.getPossibleMoves()) {
                m.setActive(m.getSquares().get(0).equals(pos));
                if (m.isActive()) {
                    String dest;
                    // Ugolki marks each move's final square, while other games mark only the first
                    // step, since longer moves are walked one step at a time.
                    if (GameTypesKt.isUgolki(this.game)) {
                        dest = m.getSquares().get(m.getSquares().size() - 1);
                    } else {
                        dest = m.getSquares().get(1);
                    }
                    board.highlightSquare(dest, NotationPatterns.instance.selectAltFlag(this.game.getPlayer()));
                }
            }
            this.game.reset();
        }
    }

    /** Try to pick a move by the tapped square alone (not used for ugolki). */
    private boolean tryPickMoveByTarget(ShashkiBoardView board, String pos) {
        // Applies only outside ugolki and when the controller reports canUndo. It returns true
        // when the tap was used up.
        if (GameTypesKt.isUgolki(this.game) || !this.game.canUndo()) return false;
        ArrayList<DeviceInfoFormatter.Move> byEnd, byBeg;
        // Both lists are built under the lock and then used after it is released.
        synchronized (this.game.getPossibleMoves()) {
            byEnd = new ArrayList<>();
            for (DeviceInfoFormatter.Move m : this.game.getPossibleMoves()) {
                if (CollectionsKt.last(m.getSquares()).equals(pos)) byEnd.add(m);
            }
            byBeg = new ArrayList<>();
            for (DeviceInfoFormatter.Move m : this.game.getPossibleMoves()) {
                if (CollectionsKt.first(m.getSquares()).equals(pos)) byBeg.add(m);
            }
        }
        // A unique move ending here takes priority over a unique move starting here. If exactly
        // one move ends on pos, it is played even when pos also starts other moves.
        if (byEnd.size() == 1) {
            this.game.setPosition(CollectionsKt.first(byEnd).getNotation());
            return true;
        }
        if (byBeg.size() == 1) {
            this.game.setPosition(CollectionsKt.first(byBeg).getNotation());
            return true;
        }
        // When several moves end here and their start squares all differ, each start is
        // highlighted and the list is kept in captureMoves, so the next tap on one of them picks
        // it in onSquareSelected. If two of them share a start, the tap is not consumed.
        if (!byEnd.isEmpty()) {
            ArrayList<String> ends = new ArrayList<>();
            for (DeviceInfoFormatter.Move m : byEnd) ends.add(CollectionsKt.first(m.getSquares()));
            List<String> distinct = CollectionsKt.distinct(ends);
            if (byEnd.size() == distinct.size()) {
                this.captureMoves = byEnd;
                board.clearHighlights();
                for (DeviceInfoFormatter.Move m : byEnd) {
                    board.highlightSquare(CollectionsKt.first(m.getSquares()), NotationPatterns.instance.selectFlag(this.game.getPlayer()));
                }
                return true;
            }
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // onSquareReleased – drag released on a square
    // -----------------------------------------------------------------------

    @Override
    public void onSquareReleased(ShashkiBoardView board, String pos) {
        // Read before any checks, where null means no piece is selected.
        String from = this.selectedSquare;
        if (this.game.isFinished() || this.game.isGameOver()) return;

        // In reversi-like games a move's notation is compared with the released square itself, and
        // a match is played. A sound plays only in analysis mode.
        if (GameTypesKt.isReversiLike(this.game)) {
            synchronized (this.game.getPossibleMoves()) {
                DeviceInfoFormatter.Move dst = null;
                for (DeviceInfoFormatter.Move m : this.game.getPossibleMoves()) {
                    if (m.getNotation().equals(pos)) { dst = m; break; }
                }
                if (dst != null) {
                    if (this.game.isAnalysisMode()) SoundPlayer.INSTANCE.playRandomMove();
                    this.game.makeMove(pos);
                }
            }
            return;
        }

        // Uses the same shortcut as a tap, but only before a multi-jump has started.
        if (from == null && this.jumpCount == 0) {
            if (tryPickMoveByTarget(board, pos)) return;
        }
        if (from == null) return;

        synchronized (this.game.getPossibleMoves()) {
            for (DeviceInfoFormatter.Move m : this.game.getPossibleMoves()) {
                // Ugolki accepts a drop straight onto a move's final square and applies the whole
                // move at once.
                if (from.equals(CollectionsKt.first(m.getSquares())) && pos.equals(CollectionsKt.last(m.getSquares())) && GameTypesKt.isUgolki(this.game)) {
                    this.game.setPosition(m.getNotation());
                    return;
                }
                // Other games advance one step: if the release square is the next square of an
                // active move, the piece is animated there from its current square.
                if (m.isActive() && m.getSquares().size() > this.jumpCount + 1
                        && m.getSquares().get(this.jumpCount + 1).equals(pos)) {
                    board.clearHighlights();
                    ShashkiBoardView.animatePiece$default(board, from, pos, false, 4, null);
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // tryMove – piece dragged from one square to another
    // -----------------------------------------------------------------------

    @Override
    public boolean tryMove(ShashkiBoardView board, String from, String to) {
        // Returns true for a finished game, but false for each of the other early exits below.
        if (this.game.isFinished()) return true;
        if (GameTypesKt.isReversiLike(this.game)) return false;
        if (this.game.isGameOver()) return false;
        // A drag back onto the same square is rejected except in Thai-like games.
        if (from.equals(to) && !GameTypesKt.isThaiLike(this.game)) return false;
        if (!this.game.isConnected()) return false;

        synchronized (this.game.getPossibleMoves()) {
            DeviceInfoFormatter.Move anyMove = null;
            boolean moved = false;
            // Finds the active move whose current step runs from `from` to `to`. For example, with
            // jumpCount 1 and squares [c3, e5, g7], a drag from e5 to g7 matches.
            for (DeviceInfoFormatter.Move m : this.game.getPossibleMoves()) {
                if (m.isActive()
                        && m.getSquares().size() > this.jumpCount + 1
                        && m.getSquares().get(this.jumpCount).equals(from)
                        && m.getSquares().get(this.jumpCount + 1).equals(to)) {
                    anyMove = m;
                    moved = true;
                    break;
                }
            }

            if (moved) {
                // The random move sound is for the other game families in analysis mode, since the
                // chess-type families choose their own sounds below.
                if (this.game.isAnalysisMode() && !GameTypesKt.isChessLike(this.game)
                        && !GameTypesKt.isXiangqiLike(this.game)
                        && !GameTypesKt.isShogi(this.game)
                        && !GameTypesKt.isMakruk(this.game)) {
                    SoundPlayer.INSTANCE.playRandomMove();
                }
                // The step is counted before the side effects, so the indexing in the multi-jump
                // code below uses the updated count.
                this.jumpCount++;
                this.selectedSquare = to;
                board.clearHighlights();

                // --- chess specifics ---
                if (GameTypesKt.isChessLike(this.game)) {
                    PieceRules.Piece p = board.getPiece(from);
                    if (p != null) {
                        // Castling
                        if (p.getKind() == this.game.getGame().indexOfPiece('K')
                                || p.getKind() == this.game.getGame().indexOfPiece('k')) {
                            String castleRook = castlingRookMove(from + to);
                            if (castleRook != null) {
                                this.game.makeMove(from + to);
                                String cBeg = castleRook.substring(0, 2);
                                String cEnd = castleRook.substring(2);
                                board.animatePiece(cBeg, cEnd, false);
                                if (this.game.isAnalysisMode()) SoundPlayer.INSTANCE.playCastle();
                                return true;
                            }
                        }
                        // Pawn promotion
                        boolean promoted = applyPromotion(board, anyMove.getNotation());
                        if (this.game.isAnalysisMode()) {
                            if (promoted) SoundPlayer.INSTANCE.playPromotion();
                            else SoundPlayer.INSTANCE.playRandomChessSound();
                        }
                    }
                } else if (GameTypesKt.isXiangqiLike(this.game) || GameTypesKt.isShogi(this.game)) {
                    if (board.getPiece(from) != null && this.game.isAnalysisMode()) {
                        SoundPlayer.INSTANCE.playRandomChessSound();
                    }
                } else if (GameTypesKt.isLaska(this.game) || GameTypesKt.isTowersLike(this.game)) {
                    // The second character of the target square is its row. Reaching the far row
                    // for the side to move, whose limit differs between Laska and towers, triggers
                    // smoothSteps.
                    char levelTo = to.charAt(1);
                    int maxLvl = GameTypesKt.isLaska(this.game) ? 0x37 : 0x38;
                    if ((this.game.getPlayer() && levelTo == maxLvl)
                            || (!this.game.getPlayer() && levelTo == '1')) {
                        board.smoothSteps(to);
                    }
                    if (GameTypesKt.isTurkishLike(this.game)) {
                        // In Turkish-like towers, a step spanning more than one row is treated as
                        // a capture, so the squares between are cleared.
                        if (Math.abs(from.charAt(1) - to.charAt(1)) > 1) {
                            board.captureBetween(from, to);
                        }
                    }
                } else if (!GameTypesKt.isUgolki(this.game)) {
                    // Checkers / draughts
                    String loss = to.substring(1);
                    String win = this.game.isLegalMove(anyMove)
                            ? CollectionsKt.last(anyMove.getSquares()).substring(1) : loss;
                    if (GameTypesKt.isTurkishLike(this.game)) {
                        board.removePiecesBetween(from, to);
                    }
                    // Promotion rows: by default row 8 when getPlayer() is true and row 1
                    // otherwise. Checkers-like games swap them, and Canadian-like and
                    // international-like games use row 12 and row 10 for the true side.
                    String uLevel = "8";
                    String wLevel = "1";
                    if (GameTypesKt.isCheckersLike(this.game)) { uLevel = "1"; wLevel = "8"; }
                    else if (GameTypesKt.isCanadianLike(this.game)) uLevel = "12";
                    else if (GameTypesKt.isInternationalLike(this.game)) uLevel = "10";

                    if (this.game.getPlayer() && loss.equals(uLevel) && loss.equals(win)) {
                        int flag = this.game.getGame().indexOfPiece('W');
                        board.setPiece(to, flag);
                    } else if (!this.game.getPlayer() && loss.equals(wLevel) && loss.equals(win)) {
                        int flag = this.game.getGame().indexOfPiece('B');
                        board.setPiece(to, flag);
                    }
                }

                // Multi-jump tracking
                DeviceInfoFormatter.Move next = this.game.popMove();
                if (next != null && next.getSquares().size() > this.jumpCount + 1) {
                    ShashkiBoardView.animatePiece$default(board, to, next.getSquares().get(this.jumpCount + 1), false, 4, null);
                    return true;
                }
                // Otherwise each active move whose latest step equals this drag is kept. A move
                // ending here is made in full, and a longer one gets its next square highlighted,
                // while every other move is deactivated so later drags follow only the remaining
                // routes.
                for (DeviceInfoFormatter.Move m : this.game.getPossibleMoves()) {
                    if (m.isActive() && m.getSquares().size() >= this.jumpCount
                            && from.equals(m.getSquares().get(this.jumpCount - 1))
                            && to.equals(m.getSquares().get(this.jumpCount))) {
                        if (m.getSquares().size() == this.jumpCount + 1) {
                            this.game.makeMove(m.getNotation());
                            return true;
                        }
                        board.highlightSquare(m.getSquares().get(this.jumpCount + 1),
                                this.game.getPlayer() ? 0x60EAEAEA : 0x601A1A1A);
                    } else {
                        m.setActive(false);
                    }
                }
            }
            this.game.reset();
            // Returns whether the drag matched a step of an active move.
            return moved;
        }
    }

    // -----------------------------------------------------------------------
    // onBoardReset
    // -----------------------------------------------------------------------

    @Override
    public void onBoardReset(ShashkiBoardView board) {
        this.game.onBack();
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private boolean applyPromotion(ShashkiBoardView board, String move) {
        // Only five-character notation counts, read as from square, to square, then piece letter.
        // For "e7e8q", q is upper-cased when getPlayer() is true and set on e8.
        if (move.length() != 5) return false;
        char promo = move.charAt(4);
        if (this.game.getPlayer()) promo = Character.toUpperCase(promo);
        String sq = move.substring(2, 4);
        board.setPiece(sq, this.game.getGame().indexOfPiece(promo));
        return true;
    }

    /**
     * Maps the four king castling moves to the rook move that goes with them, and returns null for
     * any other string.
     */
    private String castlingRookMove(String king) {
        switch (king) {
            case "e1g1": return "h1f1";
            case "e1c1": return "a1d1";
            case "e8g8": return "h8f8";
            case "e8c8": return "a8d8";
            default: return null;
        }
    }
}
