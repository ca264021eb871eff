/*
 * Stores one alternative line of play for a game together with the engine result for it,
 * inheriting value, depth, time and pv from SearchResult. The full constructor copies a result and
 * keeps only the tail of the alternative move history as text.
 */
package cab.shashki.app.db.game;

import androidx.room.ColumnInfo;
import androidx.room.Entity;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/** A row of AlterEntities: game, n, after, alternative and alter_after are ply, from, mark, alterText and end here. */
@Entity(tableName = "AlterEntities", primaryKeys = {"game", "n", "alternative"})
public final class AlterResult extends SearchResult {
    // Room's no-arg constructor; mask 15 gives the parent value 0, depth 0, time 0.0 and an empty
    // pv.
    public AlterResult() {
        super(0, 0, 0.0, null, 15, null);
    }

    // end becomes the history size and alterText joins the moves from index from onward: for
    // history [a, b, c, d] and from 1, end is 4 and alterText is "b c d". A from equal to the size
    // gives "", and a from outside 0..size makes subList throw.
    public AlterResult(int ply, int from, int mark, List<String> alterHistory, SearchResult result) {
        super(result);
        this.ply = ply;
        this.from = from;
        this.mark = mark;
        end = alterHistory.size();
        alterText = String.join(" ", alterHistory.subList(from, end));
    }

    // Defaults to -1 until a constructor or setter assigns it.
    @ColumnInfo(name = "game")
    private int ply = -1;
    @ColumnInfo(name = "n")
    private int from;
    @ColumnInfo(name = "after")
    private int mark;
    @ColumnInfo(name = "alter_after")
    private int end;

    @ColumnInfo(name = "alternative")
    @NotNull
    private String alterText = "";

    public final int getMark() {
        return mark;
    }


    public final int getEnd() {
        return end;
    }

    @NotNull
    public final String getAlterText() {
        return alterText;
    }

    public final int getPly() {
        return ply;
    }

    public final int getFrom() {
        return from;
    }

    public final void setMark(int mark) {
        this.mark = mark;
    }

    public final void setEnd(int end) {
        this.end = end;
    }

    public final void setAlterText(@NotNull String s) {
        alterText = s;
    }

    public final void setPly(int ply) {
        this.ply = ply;
    }

    public final void setFrom(int from) {
        this.from = from;
    }
}
