/*
 * Wraps a reference to RecentGameActivity's updateGames as a one-argument Kotlin function that the
 * activity hands to its ShashkiConnection. invoke casts its argument to ShashkiConnection,
 * forwards it through the activity's static handler with the bound receiver, and returns Unit.
 */
package cab.shashki.app.ui.history;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import service.ShashkiConnection;

final class GamesUpdateFunction
extends FunctionReferenceImpl
implements Function1 {
    GamesUpdateFunction(Object object) {
        super(1, object, RecentGameActivity.class, "updateGames", "updateGames(Lcab/shashki/app/service/ShashkiConnection;)V", 0);
    }

    @Override
    public Object invoke(Object object) {
        this.invokeUpdate((ShashkiConnection)object);
        return Unit.INSTANCE;
    }

    public final void invokeUpdate(ShashkiConnection conn) {
        RecentGameActivity.handleGamesUpdate((RecentGameActivity)receiver, conn);
    }
}
