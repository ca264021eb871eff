/*
 * Adapts the presenter's copy method to a one-argument Kotlin function, so that ParamsAdapter can
 * call it when a row's copy button is tapped.
 */
package cab.shashki.app.ui.halma;

import cab.shashki.app.db.entities.HalmaParams;

import kotlin.Unit;

import presenters.HalmaSettingsPresenter;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class CopyParamsAction extends FunctionReferenceImpl implements Function1 {
    CopyParamsAction(Object receiver) {
        super(1, receiver, HalmaSettingsPresenter.class, "copy", "copy(Lcab/shashki/app/db/entities/HalmaParams;)V", 0);
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object halmaParams) {
        // The cast throws ClassCastException for any argument that is not HalmaParams. Unit is
        // returned because Function1 must return an object.
        copyParams((HalmaParams) halmaParams);
        return Unit.INSTANCE;
    }

    public final void copyParams(HalmaParams halmaParams) {
        Intrinsics.checkNotNullParameter(halmaParams, "p0");
        ((HalmaSettingsPresenter) this.receiver).copy(halmaParams);
    }
}
