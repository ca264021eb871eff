package cab.shashki.app.ui.main;

import kotlin.jvm.internal.FunctionReferenceImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Bound to a presenter, so invoking it runs MainPresenter.onServiceConnected through
 * onServiceReady.
 */
final class OnServiceConnected extends FunctionReferenceImpl implements Function0<Unit> {
    OnServiceConnected(Object obj) {
        super(0, obj, MainPresenter.class, "onServiceConnected", "onServiceConnected()V", 0);
    }

    @Override
    public Unit invoke() {
        invokeHandler();
        return Unit.INSTANCE;
    }

    public final void invokeHandler() {
        MainPresenter.onServiceReady((MainPresenter) this.receiver);
    }
}
