/*
 * Function reference that binds the activity's showMenu as a three-argument Kotlin function for
 * the engine adapter's options button. The generic invoke casts the anchor view and list item,
 * unboxes the position, forwards all three to the bound activity and returns Unit.
 */
package cab.shashki.app.ui.chess.fairy;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class ShowMenuFunction extends FunctionReferenceImpl implements Function3 {
    ShowMenuFunction(Object receiver) {
        super(3, receiver, FairyCustomSettingsActivity.class, "showMenu", "showMenu(Landroid/view/View;Lcab/shashki/app/ui/chess/fairy/ICustomSettings$ListItem;I)V", 0);
    }

    @Override
    public Object invoke(Object view, Object item, Object position) {
        invoke((View) view, (ICustomSettings.ListItem) item, ((Number) position).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(View view, ICustomSettings.ListItem item, int position) {
        ((FairyCustomSettingsActivity) this.receiver).showMenu(view, item, position);
    }
}
