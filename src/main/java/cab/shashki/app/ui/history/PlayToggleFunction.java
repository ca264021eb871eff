/*
 * A single shared RxJava BiFunction that passes a PositionAndMove and a Boolean to
 * MoveHistoryPresenter.applyPlay, then returns that same PositionAndMove object.
 */
package cab.shashki.app.ui.history;

import io.reactivex.functions.BiFunction;

public final class PlayToggleFunction implements BiFunction {
    public static final PlayToggleFunction INSTANCE = new PlayToggleFunction();

    private PlayToggleFunction() {}

    @Override
    public final Object apply(Object o, Object o1) {
        MoveHistoryView.PositionAndMove pam = (MoveHistoryView.PositionAndMove) o;
        MoveHistoryPresenter.applyPlay(pam, (Boolean) o1);
        return pam;
    }
}
