/*
 * Holds analysis figures for a position: four running totals that setters can update, plus a fixed
 * depth, node count, scores, best move and optional alternative values. equals and hashCode use
 * the same twelve fields, so two instances are equal only when every field matches, with null
 * counted equal to null.
 */
package cab.shashki.app.db.game;

import kotlin.jvm.internal.Intrinsics;

public final class AnalysisData {
    /**
     * total, afterDepth, afterScore and totalBest are the only mutable fields. Changing one after
     * the instance is stored as a key in a hash-based collection changes its hash code.
     */
    private int total;
    private int afterDepth;
    private int afterScore;
    private int totalBest;
    private final int depth;
    private final int nodes;
    private final int after;
    private final int pre;
    private final String best;
    /**
     * The three alter values are boxed and may be null; null differs from 0 in equals and adds 0
     * to hashCode.
     */
    private final Integer alterAfter;
    private final Integer alterScore;
    private final Integer alterDepth;

    /**
     * The parameter n is stored as nodes.
     */
    public AnalysisData(int total, int afterDepth, int afterScore,
                        int totalBest, int depth, int n,
                        int after, int pre, String best,
                        Integer alterAfter, Integer alterScore,
                        Integer alterDepth) {
        this.total = total;
        this.afterDepth = afterDepth;
        this.afterScore = afterScore;
        this.totalBest = totalBest;
        this.depth = depth;
        nodes = n;
        this.after = after;
        this.pre = pre;
        this.best = best;
        this.alterAfter = alterAfter;
        this.alterScore = alterScore;
        this.alterDepth = alterDepth;
    }

    public final int getAfter() {
        return after;
    }

    public final int getAfterDepth() {
        return afterDepth;
    }

    public final int getAfterScore() {
        return afterScore;
    }

    public final Integer getAlterAfter() {
        return alterAfter;
    }

    public final Integer getAlterDepth() {
        return alterDepth;
    }

    @Override
    public boolean equals(Object  o) {
        if (this == o)  {
            return true;
        }

        if (!(o instanceof AnalysisData)) {
            return false;
        }

        AnalysisData other = (AnalysisData)o;
        // Returns false at the first field that differs, checking in declaration order.
        // Intrinsics.areEqual handles null on either side for best and the three alter values.
        return  total != other.total ? false : (afterDepth != other.afterDepth ? false : (
                afterScore != other.afterScore ? false : (
                totalBest != other.totalBest ?
                        false : (
                                depth !=
                                        other.depth ? false : (nodes
                                        != other.nodes ? false : (after != other.after
                                        ? false : (pre != other.pre ? false : (!Intrinsics
                                        .areEqual(best, other.best) ? false : (!Intrinsics.areEqual(
                                        alterAfter,
                                        other.alterAfter) ? false : (!Intrinsics
                                        .areEqual(alterScore, other.alterScore)
                                        ? false : Intrinsics.areEqual(alterDepth,
                                        other.alterDepth)))))))))));
    }

    public final Integer getAlterScore() {
        return alterScore;
    }

    public final String getBest() {
        return best;
    }

    public final int getDepth() {
        return depth;
    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order as equals with multiplier 31 and lets int overflow
        // wrap, so equal objects always produce equal hashes.
        int result =
                ((((((((((total * 31 + afterDepth) * 31
                        + afterScore) * 31 + totalBest) * 31 + depth) * 31 +
                        nodes) * 31 + after) * 31 + pre) * 31 +
                        (best != null ? best.hashCode() : 0)) * 31 + (alterAfter != null ?
                        alterAfter.hashCode() : 0)) * 31
                        + (alterScore != null ? alterScore.hashCode() : 0)) * 31 +
                        (alterDepth != null ? alterDepth.hashCode() : 0);
        return result;
    }

    public final int getNodes() {
        return nodes;
    }

    public final int getPre() {
        return pre;
    }

    public final int getTotal() {
        return total;
    }

    public final int getTotalBest() {
        return totalBest;
    }

    public final void setAfterDepth(int  afterDepth) {
        this.afterDepth = afterDepth;
    }

    public final void setAfterScore(int  afterScore) {
        this.afterScore = afterScore;
    }

    public final void setTotal(int  total) {
        this.total = total;
    }

    public final void setTotalBest(int  totalBest) {
        this.totalBest = totalBest;
    }

    /**
     * Prints nodes under the label n.
     */
    public String toString() {
        return "AnaliseData(total=" + total + ", afterDepth=" + afterDepth + ", afterScore=" + afterScore + ", totalBest=" + totalBest + ", depth=" + depth + ", n=" + nodes + ", after=" + after + ", pre=" + pre + ", best=" + best + ", alterAfter=" + alterAfter + ", alterScore=" + alterScore + ", alterDepth=" + alterDepth + ')';
    }
}
