/*
 * RxJava pairing function that casts the state to a String and the side to a Boolean, passes both
 * to FireGamePresenter.logState, then returns the same state string.
 */
package cab.shashki.app.multiplayer2;

import io.reactivex.functions.BiFunction;

public final class StringSaver implements BiFunction<Object, Object, Object> {
    public static final StringSaver INSTANCE = new StringSaver();

    private StringSaver() { }

    @Override
    public final Object apply(Object state, Object side) {
        String stateText = (String) state;
        FireGamePresenter.logState(stateText, (Boolean) side);
        return stateText;
    }
}
