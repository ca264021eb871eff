/*
 * Forwards option-list edits to the presenter. The adapter calls invoke with an item and a boxed
 * index, which are cast, unboxed and passed on to changeOption.
 */
package cab.shashki.app.ui.chess.fairy.builder.quick;

import builder.OptionListAdapter;
import builder.QBuilderPresenter;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class OptionChangeListener extends Lambda implements Function2 {
   final QBuilderPresenter presenter;

   OptionChangeListener(QBuilderPresenter presenter) {
      // Arity 2 matches the two arguments invoke accepts.
      super(2);
      this.presenter = presenter;
   }

   public final void onOptionChanged(OptionListAdapter.OptionItem item, int index) {
      this.presenter.changeOption(item, index);
   }

   @Override
   public Object invoke(Object item, Object index) {
      this.onOptionChanged((OptionListAdapter.OptionItem) item, ((Number) index).intValue());
      return Unit.INSTANCE;
   }
}
