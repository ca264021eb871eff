/*
 * Wraps a presenter as a no-argument Kotlin function; invoking it runs the presenter's private
 * onConnect through the public static bridge and returns Unit.
 */
package cab.shashki.app.ui.chess.uci_custom;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class OnConnectReference extends FunctionReferenceImpl implements Function0 {
    OnConnectReference(UciCustomPresenter uciCustomPresenter) {
        super(0, uciCustomPresenter, UciCustomPresenter.class, "onConnect", "onConnect()V", 0);
    }

    @Override
    public Unit invoke() {
        UciCustomPresenter.callOnConnect((UciCustomPresenter) receiver);
        return Unit.INSTANCE;
    }
}
