/*
 * Kotlin lambda that takes a row index and hands it to the presenter's delete method; invoke
 * accepts any boxed Number, converts it to int and returns Unit.
 */
package cab.shashki.app.ui.universal;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import mvp.UniversalSettingsPresenter;

final class SelectIndexAction extends Lambda implements Function1 {
    final UniversalSettingsPresenter presenter;

    SelectIndexAction(UniversalSettingsPresenter presenter) {
        super(1);
        this.presenter = presenter;
    }

    public final void selectIndex(int index) { presenter.delete(index); }
    @Override
    public Object invoke(Object index) {
      this.selectIndex(((Number)index).intValue());
      return Unit.INSTANCE;
    }
}
