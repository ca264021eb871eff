/*
 * Wraps the presenter's shareQR method as a one-argument Kotlin function; invoke casts its
 * argument to CheckersParams, forwards it through shareParams and returns Unit, because Function1
 * must yield an object.
 */
package cab.shashki.app.ui.universal;

import cab.shashki.app.db.entities.CheckersParams;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import mvp.UniversalSettingsPresenter;

final class ShareQrAction extends FunctionReferenceImpl implements Function1 {
    ShareQrAction(Object receiver) {
      super(1, receiver, UniversalSettingsPresenter.class, "shareQR", "shareQR(Lcab/shashki/app/db/entities/CheckersParams;)V", 0);
   }

    public final void shareParams(CheckersParams params) {
      ((UniversalSettingsPresenter)this.receiver).shareQR(params);
    }

    @Override
    public Object invoke(Object params) {
      this.shareParams((CheckersParams)params);
      return Unit.INSTANCE;
    }
}
