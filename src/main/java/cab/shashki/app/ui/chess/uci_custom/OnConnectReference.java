package cab.shashki.app.ui.chess.uci_custom;

import j.Unit;
import j.y.b.Function0;
import j.y.c.j_2;

/**
 * Forwards the worker's connect callback to the presenter's private onConnect through
 * callOnConnect.
 */
final class OnConnectReference extends j_2 implements Function0<Unit> {
    OnConnectReference(UciCustomPresenter uciCustomPresenter) {
        super(0, uciCustomPresenter, UciCustomPresenter.class, "onConnect", "onConnect()V", 0);
    }

    @Override
    public Unit invoke() {
        UciCustomPresenter.callOnConnect((UciCustomPresenter) f);
        return Unit.a;
    }
}
