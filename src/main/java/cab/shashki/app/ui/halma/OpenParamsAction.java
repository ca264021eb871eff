/*
 * Adapts the presenter's open method to a one-argument Kotlin function. ParamsAdapter calls it
 * when a row's name is tapped and that row is not already selected.
 */
package cab.shashki.app.ui.halma;

import cab.shashki.app.db.entities.HalmaParams;

import presenters.HalmaSettingsPresenter;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class OpenParamsAction extends FunctionReferenceImpl implements Function1 {
    OpenParamsAction(Object receiver) {
        super(1, receiver, HalmaSettingsPresenter.class, "open", "open(Lcab/shashki/app/db/entities/HalmaParams;)V", 0);
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object halmaParams) {
        // The argument is cast to HalmaParams and null-checked in openParams before the presenter
        // is called.
        openParams((HalmaParams) halmaParams);
        return Unit.INSTANCE;
    }

    public final void openParams(HalmaParams halmaParams) {
        Intrinsics.checkNotNullParameter(halmaParams, "p0");
        ((HalmaSettingsPresenter) this.receiver).open(halmaParams);
    }
}
