/*
 * Holds one engine search result: value (stored in the column score), depth, time and the pv text.
 * ScoredResult and AlterResult extend it, so these four fields become columns of their tables.
 */
package cab.shashki.app.db.game;

import androidx.room.ColumnInfo;

import kotlin.jvm.internal.DefaultConstructorMarker;
import org.jetbrains.annotations.NotNull;

public class SearchResult {
    private int depth;
    @ColumnInfo(name = "score")
    private int value;
    private double time;
    private String pv;

    @NotNull
    public String toString() {
        return "Result[" + value + ", depth " + depth + ", time " + time + " '" + pv + "']";
    }

    public final int getValue() {
        return value;
    }

    /**
     * Mask 15 sets all four default bits: value 0, depth 0, time 0.0 and pv "".
     */
    public SearchResult() {
        this(0, 0, 0.0, null, 15, null);
    }

    public SearchResult(int value, int depth, double time, String pv) {
        this.depth = depth;
        this.pv = pv;
        this.value = value;
        this.time = time;
    }

    /**
     * Bits 1, 2, 4 and 8 replace value, depth, time and pv with 0, 0, 0.0 and "".
     */
    public SearchResult(int value, int depth, double time, String pv, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 0 : value, (mask & 2) != 0 ? 0 : depth, (mask & 4) != 0 ? 0.0 : time, (mask & 8) != 0 ? "" : pv);
    }

    /**
     * Starts from the defaults, then takes all four fields from other; the pv String is shared,
     * not copied.
     */
    public SearchResult(SearchResult other) {
        this(0, 0, 0.0, null, 15, null);
        value = other.value;
        depth = other.depth;
        time = other.time;
        pv = other.pv;
    }

    public final int getDepth() {
        return depth;
    }

    @NotNull
    public final String getPv() {
        return pv;
    }

    public final double getTime() {
        return time;
    }

    public final void clearDepth() {
        depth = 0;
    }

    public final void setDepth(int  depth) {
        this.depth = depth;
    }

    public final void setPv(@NotNull String  pv) {
        this.pv = pv;
    }

    public final void setValue(int  value) {
        this.value = value;
    }

    public final void setTime(double  time) {
        this.time = time;
    }
}
