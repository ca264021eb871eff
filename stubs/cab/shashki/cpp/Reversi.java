package cab.shashki.cpp;

import app.engine.Game;
import f.a.engine.EngineSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Reversi rules for the CppGame stand-in (part of the native engine that can't be had). A position
 * is 64 squares from a8 to h1 ('w', 'b' or '.') and the side to move ('w' or 'b'); a move is the
 * square a disc is placed on ("d3"). A side without a move passes; when neither side can move, the
 * side with more discs wins.
 */
class Reversi implements Game {
    private static final int[][] DIRECTIONS = {{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};
    private char[] board;
    private char side;
    private String startPosition;
    private final List<String> positions = new ArrayList<>();
    private final List<String> history = new ArrayList<>();
    private volatile EngineSearch search;

    Reversi() {
        resetGame();
    }

    private static char other(char side) {
        return side == 'w' ? 'b' : 'w';
    }

    /** The discs that a disc of the given side on the square turns over; empty when the move is illegal. */
    private List<Integer> flips(int square, char who) {
        List<Integer> result = new ArrayList<>();
        if (board[square] != '.') {
            return result;
        }
        for (int[] d : DIRECTIONS) {
            List<Integer> line = new ArrayList<>();
            int row = square / 8 + d[0];
            int column = square % 8 + d[1];
            while (row >= 0 && row < 8 && column >= 0 && column < 8 && board[row * 8 + column] == other(who)) {
                line.add(row * 8 + column);
                row += d[0];
                column += d[1];
            }
            if (!line.isEmpty() && row >= 0 && row < 8 && column >= 0 && column < 8 && board[row * 8 + column] == who) {
                result.addAll(line);
            }
        }
        return result;
    }

    private List<String> moves(char who) {
        List<String> result = new ArrayList<>();
        for (int square = 0; square < 64; square++) {
            if (!flips(square, who).isEmpty()) {
                result.add("" + (char) ('a' + square % 8) + (8 - square / 8));
            }
        }
        return result;
    }

    private String play(String move) {
        if (move != null && !makeMove(move)) {
            return null;
        }
        return move;
    }

    @Override
    public String artificialIntelligence(int depth) {
        Reversi copy = new Reversi();
        copy.setPosition(getPosition());
        search = CppGame.search(copy, null);
        return play(search.artificialIntelligence(depth));
    }

    @Override
    public String artificialIntelligence(long timeMs) {
        Reversi copy = new Reversi();
        copy.setPosition(getPosition());
        search = CppGame.search(copy, null);
        return play(search.artificialIntelligence(timeMs));
    }

    @Override
    public String[] getHistory() {
        return history.toArray(new String[0]);
    }

    /** The square the last disc was placed on, then the squares it turned over. */
    @Override
    public String[] getLastMove() {
        if (history.isEmpty()) {
            return null;
        }
        List<String> move = new ArrayList<>();
        move.add(history.get(history.size() - 1));
        String before = positions.get(positions.size() - 1);
        for (int square = 0; square < 64; square++) {
            if (before.charAt(square) != '.' && before.charAt(square) != board[square]) {
                move.add("" + (char) ('a' + square % 8) + (8 - square / 8));
            }
        }
        return move.toArray(new String[0]);
    }

    @Override
    public boolean getPlayer() {
        return side == 'w';
    }

    @Override
    public String getPosition() {
        return new String(board) + side;
    }

    @Override
    public String[] getPossibleMoves() {
        return moves(side).toArray(new String[0]);
    }

    @Override
    public String getStartPosition() {
        return startPosition;
    }

    @Override
    public GameState getState() {
        if (!moves(side).isEmpty() || !moves(other(side)).isEmpty()) {
            return GameState.PLAY;
        }
        int discs = 0;
        for (char c : board) {
            discs += c == 'w' ? 1 : c == 'b' ? -1 : 0;
        }
        return discs > 0 ? GameState.WHITE_WIN : discs < 0 ? GameState.BLACK_WIN : GameState.DRAW;
    }

    @Override
    public boolean makeMove(String move) {
        if (move == null || !move.matches("[a-h][1-8]")) {
            return false;
        }
        int square = (8 - (move.charAt(1) - '0')) * 8 + move.charAt(0) - 'a';
        List<Integer> turned = flips(square, side);
        if (turned.isEmpty()) {
            return false;
        }
        positions.add(getPosition());
        history.add(move);
        board[square] = side;
        for (int i : turned) {
            board[i] = side;
        }
        if (!moves(other(side)).isEmpty()) {
            side = other(side);
        }
        return true;
    }

    @Override
    public void resetGame() {
        setPosition("...........................bw......wb...........................b");
    }

    @Override
    public boolean setPosition(String position) {
        if (position == null || !position.matches("[wb.]{64}[wb]")) {
            return false;
        }
        board = position.substring(0, 64).toCharArray();
        side = position.charAt(64);
        startPosition = position;
        positions.clear();
        history.clear();
        return true;
    }

    @Override
    public void stop() {
        EngineSearch running = search;
        if (running != null) {
            running.stop();
        }
    }

    @Override
    public boolean undoMove() {
        if (positions.isEmpty()) {
            return false;
        }
        String position = positions.remove(positions.size() - 1);
        board = position.substring(0, 64).toCharArray();
        side = position.charAt(64);
        history.remove(history.size() - 1);
        return true;
    }
}
