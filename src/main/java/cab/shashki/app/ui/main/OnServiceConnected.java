/*
 * A no-argument callback that holds the presenter as a plain Object. When invoked, it casts it to
 * MainPresenter and runs onServiceConnected through the static accessor; MainPresenter passes it
 * to AsyncWorker as the first callback.
 */
package cab.shashki.app.ui.main;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class OnServiceConnected extends Lambda<Unit> implements Function0<Unit> {
    private final Object f;

    OnServiceConnected(Object presenter) {
        super(0);
        f = presenter;
    }

    @Override
    public Unit invoke() {
        invokeHandler();
        return Unit.INSTANCE;
    }

    public final void invokeHandler() {
        MainPresenter.onServiceReady((MainPresenter) this.f);
    }
}
