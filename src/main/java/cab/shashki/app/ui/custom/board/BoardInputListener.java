package cab.shashki.app.ui.custom.board;

import cab.shashki.app.pieces.NamedPieceMap;

/**
 * Receives the board's input: a tap on a piece, a tap on an empty square, a dragged move and a
 * board reset. It also supplies the piece set to draw.
 */
public interface BoardInputListener {
    NamedPieceMap getPieceSet();

    void onSquareSelected(ShashkiBoardView board, String position);

    void onSquareReleased(ShashkiBoardView board, String position);

    boolean tryMove(ShashkiBoardView board, String from, String to);

    void onBoardReset(ShashkiBoardView board);
}
