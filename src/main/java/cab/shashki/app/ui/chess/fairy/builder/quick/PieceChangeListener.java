/*
 * Forwards piece-list edits to the presenter's changePiece, casting the item and unboxing the
 * index that the adapter passes as plain objects.
 */
package cab.shashki.app.ui.chess.fairy.builder.quick;

import builder.PieceListAdapter;
import builder.QBuilderPresenter;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class PieceChangeListener extends Lambda implements Function2 {
   final QBuilderPresenter presenter;

   PieceChangeListener(QBuilderPresenter presenter) {
      super(2);
      this.presenter = presenter;
   }

   public final void onPieceChanged(PieceListAdapter.PieceItem item, int index) {
      this.presenter.changePiece(item, index);
   }

   @Override
   public Object invoke(Object item, Object index) {
      // A first argument that is not a PieceItem throws ClassCastException here, and a null index
      // throws NullPointerException on unboxing.
      this.onPieceChanged((PieceListAdapter.PieceItem) item, ((Number) index).intValue());
      return Unit.INSTANCE;
   }
}
