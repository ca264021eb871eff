/*
 * Passes a list position to the presenter's selectPosition. The activity hands this object to the
 * swipe callback as its position handler.
 */
package cab.shashki.app.ui.halma;

import kotlin.Unit;

import presenters.HalmaSettingsPresenter;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

final class PositionSelectAction extends Lambda<Unit> implements Function1<Integer, Unit> {
    final HalmaSettingsPresenter presenter;

    PositionSelectAction(HalmaSettingsPresenter halmaSettingsPresenter) {
        super(1);
        this.presenter = halmaSettingsPresenter;
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(Integer num) {
        // Unboxing throws on a null Integer; otherwise the int reaches the presenter unchanged.
        selectPosition(num.intValue());
        return Unit.INSTANCE;
    }

    public final void selectPosition(int i) {
        this.presenter.selectPosition(i);
    }
}
