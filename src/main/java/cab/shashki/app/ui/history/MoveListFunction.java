/*
 * Adapts HistoryListPresenter.combineItems to a four-argument Function4: it casts the inputs to a
 * list, two Integers and a list, then returns that first list object after the call.
 */
package cab.shashki.app.ui.history;

import h.a.w.Function4;

import java.util.List;

public final class MoveListFunction implements Function4 {
    public static final MoveListFunction INSTANCE = new MoveListFunction();

    private MoveListFunction() {}

    @Override
    public final Object apply(Object o, Object o1, Object o2, Object o3) {
        List moves = (List) o;
        HistoryListPresenter.combineItems(moves, (Integer) o1, (Integer) o2, (List) o3);
        return moves;
    }
}
