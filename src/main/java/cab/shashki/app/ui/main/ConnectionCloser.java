/*
 * A no-argument callback that holds an AsyncWorker and, when invoked, calls runAsync on it.
 * MainPresenter's constructor posts one after a 500 ms delay.
 */
package cab.shashki.app.ui.main;

import cab.shashki.app.service.AsyncWorker;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ConnectionCloser extends Lambda<Unit> implements Function0<Unit> {

    final AsyncWorker connection;

    ConnectionCloser(AsyncWorker connection) {
        super(0);
        this.connection = connection;
    }

    public final void disconnect() {
        connection.runAsync();
    }

    @Override
    public Unit invoke() {
        // Returning Unit.INSTANCE satisfies the Function0 contract for Kotlin callers.
        disconnect();
        return Unit.INSTANCE;
    }
}
