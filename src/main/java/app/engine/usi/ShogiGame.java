/*
 * Offers shogi rules through the Game interface by delegating to one ShogiBoard. A move string is
 * matched against the notation of the board's generated moves, applied to the board and recorded
 * in history. The start position and history together let undoMove rebuild the board, and
 * setPosition resets both. Both artificialIntelligence calls return an empty string.
 */
package app.engine.usi;

import app.engine.Game;

import java.util.ArrayList;
import java.util.List;

/** Shogi rules for the engines' shadow board: a {@link Game} over {@link ShogiBoard}. It plays no moves itself. */
public final class ShogiGame implements Game {
    private static final String START = "lnsgkgsnl/1r5b1/ppppppppp/9/9/9/PPPPPPPPP/1B5R1/LNSGKGSNL[] w";
    private final ShogiBoard board = new ShogiBoard();
    private final List<String> history = new ArrayList<>();
    private String startPosition = START;

    public ShogiGame() {
        board.loadFen(START);
    }

    @Override
    public String artificialIntelligence(int depth) {
        return "";
    }

    @Override
    public String artificialIntelligence(long timeMs) {
        return "";
    }

    @Override
    public String[] getHistory() {
        return history.toArray(new String[0]);
    }

    @Override
    public String[] getLastMove() {
        // With no moves played this is an empty array, not null.
        return history.isEmpty() ? new String[0] : new String[]{history.get(history.size() - 1)};
    }

    @Override
    public boolean getPlayer() {
        return board.getTurn() == 1;
    }

    @Override
    public String getPosition() {
        return board.toFen();
    }

    @Override
    public String[] getPossibleMoves() {
        List<ShogiBoard.Move> moves = board.generateMoves();
        String[] result = new String[moves.size()];
        for (int i = 0; i < result.length; i++) result[i] = moves.get(i).getNotation();
        return result;
    }

    @Override
    public String getStartPosition() {
        return startPosition;
    }

    @Override
    public GameState getState() {
        // The board's state has to be updated before its check status is read. The status is then
        // mapped as follows: 0 is play, 2 a draw, 1 a black win and any other value a white win.
        board.updateState();
        int status = board.getCheckStatus();
        if (status == 0) return GameState.PLAY;
        if (status == 2) return GameState.DRAW;
        return status == 1 ? GameState.BLACK_WIN : GameState.WHITE_WIN;
    }

    @Override
    public boolean makeMove(String move) {
        // A string that matches no generated move leaves the board and history untouched. With
        // duplicate notations, the first match is played.
        for (ShogiBoard.Move m : board.generateMoves()) {
            if (m.getNotation().equals(move)) {
                board.applyMove(m.getPieceId(), m.getFrom(), m.getTo(), m.getShouldPromote());
                history.add(move);
                return true;
            }
        }
        return false;
    }

    @Override
    public void resetGame() {
        setPosition(START);
    }

    @Override
    public boolean setPosition(String position) {
        // A position the board rejects keeps the old start position and history.
        if (!board.loadFen(position)) return false;
        startPosition = position;
        history.clear();
        return true;
    }

    @Override
    public void stop() {
    }

    /** The board keeps no undo, so the game is replayed from the start without its last move. */
    @Override
    public boolean undoMove() {
        if (history.isEmpty()) return false;
        // The copy is needed because subList is a view of history, which setPosition clears next.
        List<String> moves = new ArrayList<>(history.subList(0, history.size() - 1));
        setPosition(startPosition);
        // Each replayed move goes through makeMove again, so history is rebuilt and undo costs a
        // full replay of the game.
        for (String move : moves) makeMove(move);
        return true;
    }
}
