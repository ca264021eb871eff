/*
 * A single shared Function1 that returns true for any Integer position; SwipeToDeleteCallback uses
 * it to let every row be swiped.
 */
package cab.shashki.app.ui;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class AlwaysAllow extends Lambda implements Function1 {
    public static final AlwaysAllow instance = new AlwaysAllow();

    public final Boolean allow(int it) {
        return true;
    }

    AlwaysAllow() {
        super(1);
    }

    @Override
    public Object invoke(final Object position) {
        // A non-Number argument fails with ClassCastException.
        return allow(((Number)position).intValue());
    }
}
