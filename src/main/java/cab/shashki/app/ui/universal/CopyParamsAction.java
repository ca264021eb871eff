/*
 * Wraps the presenter's copy method as a one-argument Kotlin function bound to a presenter
 * receiver; invoke casts its argument to CheckersParams, forwards it through copyParams and
 * returns Unit.
 */
package cab.shashki.app.ui.universal;

import cab.shashki.app.db.entities.CheckersParams;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import mvp.UniversalSettingsPresenter;

final class CopyParamsAction extends FunctionReferenceImpl implements Function1 {
    CopyParamsAction(Object receiver) {
      super(1, receiver, UniversalSettingsPresenter.class, "copy", "copy(Lcab/shashki/app/db/entities/CheckersParams;)V", 0);
    }

    public final void copyParams(CheckersParams params) {
      ((UniversalSettingsPresenter)this.receiver).copy(params);
    }

    @Override
    public Object invoke(Object params) {
      this.copyParams((CheckersParams)params);
      return Unit.INSTANCE;
    }
}
