/*
 * Passes each new title text to the presenter's setTitle. invoke casts its single argument to
 * String and returns Unit because the callback type requires a result.
 */
package cab.shashki.app.ui.chess.fairy.builder.quick;

import builder.QBuilderPresenter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class TitleChangeListener extends Lambda implements Function1 {
   final QBuilderPresenter presenter;

   TitleChangeListener(QBuilderPresenter presenter) {
      super(1);
      this.presenter = presenter;
   }

   public final void onTitleChanged(String it) {
      this.presenter.setTitle(it);
   }

   @Override
   public Object invoke(Object it) {
      this.onTitleChanged((String) it);
      return Unit.INSTANCE;
   }
}
