/*
 * Wraps the presenter's delete as a one-argument Kotlin function, so the swipe-to-delete callback
 * can pass it a list position. The generic invoke unboxes the position and returns Unit.
 */
package cab.shashki.app.ui.chess.fairy;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class DeleteEngineFunction extends Lambda implements Function1 {
    DeleteEngineFunction(FairyCustomSettingsPresenter fairyCustomSettingsPresenter) {
        super(1);
        this.presenter = fairyCustomSettingsPresenter;
    }

    public final void invoke(int position) {
        presenter.delete(position);
    }

    @Override
    public Object invoke(Object position) {
        invoke(((Number) position).intValue());
        return Unit.INSTANCE;
    }



    final FairyCustomSettingsPresenter presenter;
}
