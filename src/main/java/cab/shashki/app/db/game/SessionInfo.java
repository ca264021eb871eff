package cab.shashki.app.db.game;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

@Entity
public final class SessionInfo {
    /**
     * Defaults to the wall-clock time in milliseconds when the object is constructed; setStartTime
     * replaces it.
     */
    private long startTime = System.currentTimeMillis();
    private int count;
    private int limit;
    private int bonus;
    private int penalty;
    private boolean active;

    public final int getStage() {
        return stage;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final int getCount() {
        return count;
    }

    public final int getLimit() {
        return limit;
    }

    public final int getBonus() {
        return bonus;
    }

    public final int getPenalty() {
        return penalty;
    }

    public final boolean isActive() {
        return active;
    }

    public final int getPlayerId() {
        return playerId;
    }

    public final String getTitle() {
        return title;
    }

    public final int getKind() {
        return kind;
    }

    public final String getNote() {
        return note;
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Builds a new Date on each call, so changing the returned Date leaves startTime unchanged.
     */
    public final Date getStartDate() {
        return new Date(startTime);
    }

    /**
     * With autoGenerate, a playerId of 0 lets Room assign the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int playerId;
    private String title;
    private int kind;
    private String note;
    private int stage;
    private int mode;

    public final void setStage(int stage) {
        this.stage = stage;
    }

    public final void setStartTime(long  startTime) {
        this.startTime = startTime;
    }

    public final void setCount(int  count) {
        this.count = count;
    }

    public final void setLimit(int  limit) {
        this.limit = limit;
    }

    public final void setBonus(int  bonus) {
        this.bonus = bonus;
    }

    public final void setPenalty(int  penalty) {
        this.penalty = penalty;
    }

    public final void setActive(boolean  active) {
        this.active = active;
    }

    public final void setPlayerId(int  playerId) {
        this.playerId = playerId;
    }

    public final void setTitle(String  title) {
        this.title = title;
    }

    public final void setKind(int  kind) {
        this.kind = kind;
    }

    public final void setNote(String  note) {
        this.note = note;
    }

    public final void setMode(int   mode) {
        this.mode = mode;
    }
}
