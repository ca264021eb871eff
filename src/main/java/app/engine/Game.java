package app.engine;

/**
 * The rules and moves of one game, as every rules class and engine of the program offers them.
 * Positions and moves are strings in the notation of the game type.
 */
public interface Game {
    enum GameState { PLAY, DRAW, WHITE_WIN, BLACK_WIN, ENGINE_ANALISE }

    String artificialIntelligence(int depth);

    String artificialIntelligence(long timeMs);

    String[] getHistory();

    String[] getLastMove();

    boolean getPlayer();

    String getPosition();

    String[] getPossibleMoves();

    String getStartPosition();

    GameState getState();

    boolean makeMove(String move);

    void resetGame();

    boolean setPosition(String position);

    void stop();

    boolean undoMove();
}
