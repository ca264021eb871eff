/*
 * A no-argument callback that MainPresenter runs through executeAction when the
 * "MainService.READY" broadcast arrives. It refreshes the toolbar title and time visibility
 * through the static accessor.
 */
package cab.shashki.app.ui.main;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class StateRefresher extends Lambda<Unit> implements Function0<Unit> {

    final MainPresenter presenter;

    StateRefresher(MainPresenter presenter) {
        super(0);
        this.presenter = presenter;
    }

    public final void refreshState() {
        MainPresenter.triggerToolbarUpdate(presenter);
    }

    @Override
    public Unit invoke() {
        refreshState();
        return Unit.INSTANCE;
    }
}
