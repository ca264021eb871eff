/*
 * Saves a game to the private shashki preferences for each numbered slot: the start position, a
 * comma-terminated move list and each side's elapsed clock time. Reads try the slot's key first
 * and fall back to the same key without a number. Clock time grows through accumulateTime,
 * measured from lastTickMillis, which getStartPosition and reset set to the current time.
 * appendMove and the save methods write the times along with the moves.
 */
package cab.shashki.app.service;

import android.content.Context;
import android.content.SharedPreferences;

import cab.shashki.app.ShashkiApp;

import java.util.List;

public final class GameHistory {
    private final SharedPreferences prefs;
    private final StringBuilder historyBuilder;
    private long lastTickMillis;
    private long whiteTimeMillis;
    private long blackTimeMillis;
    private int slot;

    public GameHistory(){
        prefs = ShashkiApp.Companion.getInstance().getSharedPreferences("shashki", Context.MODE_PRIVATE);
        historyBuilder = new StringBuilder();
    }

    public String getStartPosition(){
        lastTickMillis = System.currentTimeMillis();
        return prefs.getString("pref_shashki_start_position" + slot,
                prefs.getString("pref_shashki_start_position", null));
    }

    public String getHistory(){
        return prefs.getString("pref_shashki_history" + slot,
                prefs.getString("pref_shashki_history", null));
    }

    public void appendMove(String currentMove, boolean persist){
        // Each move is followed by a comma, so moves a and b give "a,b," with a trailing comma.
        historyBuilder.append(currentMove).append(',');
        // With persist false, the move stays only in memory until a later appendMove with persist
        // true writes the whole builder.
        if (persist) {
            prefs.edit()
                    .putString("pref_shashki_history" + slot, historyBuilder.toString())
                    .putLong("save_time_white" + slot, whiteTimeMillis)
                    .putLong("save_time_black" + slot, blackTimeMillis)
                    .apply();
        }
    }

    public void reset(){
        whiteTimeMillis = 0;
        blackTimeMillis = 0;
        lastTickMillis = System.currentTimeMillis();
    }

    public void setSlot(int slot) {this.slot = slot;}

    public void saveState(String startPosition, String history){
        prefs.edit()
                .putString("pref_shashki_start_position" + slot, startPosition)
                .putString("pref_shashki_history" + slot, history)
                .putLong("save_time_white" + slot, whiteTimeMillis)
                .putLong("save_time_black" + slot, blackTimeMillis)
                .apply();
    }

    /**
     * Rebuilds the builder from the array so that later appendMove calls continue from these
     * moves, then saves them with the start position.
     */
    public void saveMoves(String startPosition, String[] history){
        historyBuilder.setLength(0);
        for (String move : history) {
            historyBuilder.append(move).append(',');
        }
        saveState(startPosition, historyBuilder.toString());
    }

    public void startNewGame(String startPos){
        historyBuilder.setLength(0);
        saveState(startPos, "");
    }

    /**
     * Loads only the clock times. The start position and history are read later through
     * getStartPosition and getHistory, using the slot set here.
     */
    public void loadSlot(int slot){
        this.slot = slot;
        whiteTimeMillis = prefs.getLong("save_time_white" + slot,
                prefs.getLong("save_time_white", 0));
        blackTimeMillis = prefs.getLong("save_time_black" + slot,
                prefs.getLong("save_time_black", 0));
    }

    public void setHistory(List<String> history) {
        historyBuilder.setLength(0);
        for (String move : history) {
            historyBuilder.append(move).append(',');
        }
    }

    public void accumulateTime(boolean checkersEngineTurn){
        // Nothing is counted while lastTickMillis is 0 or less. True adds the time since the last
        // tick to white, and false adds it to black: a last tick of 1000 and a current time of
        // 1500 add 500 ms to one side.
        if (lastTickMillis > 0) {
            long tick = System.currentTimeMillis();
            whiteTimeMillis += checkersEngineTurn ? tick - lastTickMillis : 0;
            blackTimeMillis += checkersEngineTurn ? 0 : tick - lastTickMillis;
            lastTickMillis = tick;
        }
    }

    public long getWhiteTimeMillis() {
        return whiteTimeMillis;
    }

    public long getBlackTimeMillis() {
        return blackTimeMillis;
    }

    public long getLastTickMillis() {
        return lastTickMillis;
    }

    public void setLastTickMillis(long lastTickMillis) {
        this.lastTickMillis = lastTickMillis;
    }

    public void setBlackTimeMillis(long blackTimeMillis) {
        this.blackTimeMillis = blackTimeMillis;
    }

    public void setWhiteTimeMillis(long whiteTimeMillis) {
        this.whiteTimeMillis = whiteTimeMillis;
    }
}
