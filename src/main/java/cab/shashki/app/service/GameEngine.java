/*
 * Operations a game session offers the app; EngineManager hands out its engine under this type.
 * GameSaver reads history, positions, game id and move times from it, and passes stored results to
 * notifyResult.
 */
package cab.shashki.app.service;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface GameEngine {
    void connectDevice(BluetoothDevice device);

    String[] getHistory();

    String[] getLastMove();

    Boolean getPlayer();

    String getPosition();

    String[] getPossibleMoves();

    String getStartPosition();

    String getState();

    void setTimeControl(String timeControl, int limit, int bonus);

    int getGameId();

    void notifyResult(int gameId, String note, List<String> moves, int mode, int stage);

    boolean isAnalysing();

    boolean isEngineRunning();

    void setEngineStatus(String status);

    boolean setPosition(String position);

    void startAnalise();

    void stop();

    void setEngineOption(boolean enabled, int value);

    /**
     * GameSaver reads elements 0 and 1, so the array needs at least two entries.
     */
    int[] getMoveTimes();

    boolean makeMove(String move);

    void reset();

    void setTimer(boolean startTimer, long time);

    void start(String caption);

    boolean isReady();

    boolean undo();
}
