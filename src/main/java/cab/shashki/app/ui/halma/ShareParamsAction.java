/*
 * Adapts the presenter's shareQR method to a one-argument Kotlin function, which ParamsAdapter
 * calls when a row's QR button is tapped.
 */
package cab.shashki.app.ui.halma;

import cab.shashki.app.db.entities.HalmaParams;

import kotlin.Unit;

import presenters.HalmaSettingsPresenter;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class ShareParamsAction extends FunctionReferenceImpl implements Function1 {
    ShareParamsAction(Object receiver) {
        super(1, receiver, HalmaSettingsPresenter.class, "shareQR", "shareQR(Lcab/shashki/app/db/entities/HalmaParams;)V", 0);
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object halmaParams) {
        // The cast and the null check in shareParams run before the presenter sees the entry, so a
        // wrong type or a null throws here.
        shareParams((HalmaParams) halmaParams);
        return Unit.INSTANCE;
    }

    public final void shareParams(HalmaParams halmaParams) {
        Intrinsics.checkNotNullParameter(halmaParams, "p0");
        ((HalmaSettingsPresenter) this.receiver).shareQR(halmaParams);
    }
}
