/*
 * A one-argument callback run after a game save completes. If the presenter still has a view
 * attached, it shows the "game saves" snackbar; otherwise it does nothing.
 */
package cab.shashki.app.ui.main;

import cab.shashki.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class GameSavesNotifier extends Lambda<Unit> implements Function1<Unit, Unit> {

    final MainPresenter presenter;

    GameSavesNotifier(MainPresenter presenter) {
        super(1);
        this.presenter = presenter;
    }

    @Override
    public Unit invoke(Unit result) {
        MainActivity view = MainPresenter.getViewOf(presenter);
        if (view != null) {
            view.showSnackbar(R.string.game_saves);
        }
        return Unit.INSTANCE;
    }
}
