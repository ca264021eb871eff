/*
 * Room entity in AnaliseEntities that pairs an inherited SearchResult with a score, start depth
 * and node count; score and startDepth form the key.
 */
package cab.shashki.app.db.game;

import androidx.room.ColumnInfo;
import androidx.room.Entity;

/** A row of AnaliseEntities: game, n and after are score, startDepth and nodes here. */
@Entity(tableName = "AnaliseEntities", primaryKeys = {"game", "n"})
public final class ScoredResult extends SearchResult {
    // Room's no-arg constructor; score stays -1 and the parent fields take their defaults.
    public ScoredResult() {
        super(0, 0, 0.0, null, 15, null);
    }

    @ColumnInfo(name = "game")
    private int score = -1;
    @ColumnInfo(name = "n")
    private int startDepth;
    @ColumnInfo(name = "after")
    private int nodes;

    // Copies value, depth, time and pv from result, then sets the three fields of this class.
    public ScoredResult(int score, int depth, int n, SearchResult result) {
        super(result);
        this.score = score;
        startDepth = depth;
        nodes = n;
    }

    public final int getNodes() {
        return nodes;
    }

    public final int getScore() {
        return score;
    }

    public final int getStartDepth() {
        return startDepth;
    }

    public final void setNodes(int  nodes) {
        this.nodes = nodes;
    }

    public final void setScore(int  score) {
        this.score = score;
    }

    public final void setStartDepth(int  startDepth) {
        this.startDepth = startDepth;
    }
}
