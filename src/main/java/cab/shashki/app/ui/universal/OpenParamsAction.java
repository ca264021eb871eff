/*
 * Wraps the presenter's open method as a one-argument Kotlin function bound to a presenter
 * receiver; invoke casts the argument to CheckersParams, passes it to open through openParams and
 * returns Unit.
 */
package cab.shashki.app.ui.universal;

import cab.shashki.app.db.entities.CheckersParams;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import mvp.UniversalSettingsPresenter;

final class OpenParamsAction extends FunctionReferenceImpl implements Function1 {
    OpenParamsAction(Object receiver) {
      super(1, receiver, UniversalSettingsPresenter.class, "open", "open(Lcab/shashki/app/db/entities/CheckersParams;)V", 0);
    }

    public final void openParams(CheckersParams params) {
      ((UniversalSettingsPresenter)this.receiver).open(params);
    }

    @Override
    public Object invoke(Object params) {
      this.openParams((CheckersParams)params);
      return Unit.INSTANCE;
    }
}
