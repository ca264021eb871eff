/*
 * A process-wide bus for two refresh signals: the emit methods push an enum value into a
 * PublishRelay, and getEvents exposes it as an Observable. Subscribers see only events emitted
 * after they subscribe, and the relay never completes or errors.
 */
package cab.shashki.app.service;

import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.Observable;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateEventBus {
    public static final UpdateEventBus INSTANCE = new UpdateEventBus();
    private static final PublishRelay<UpdateEvent> eventRelay = PublishRelay.create();

    private UpdateEventBus() {
    }

    public final Observable<UpdateEvent> getEvents() {
        PublishRelay<UpdateEvent> publishRelay = eventRelay;
        Intrinsics.checkNotNullExpressionValue(publishRelay, "eventRelay");
        return publishRelay;
    }

    public final void emitUpdateHistory() {
        eventRelay.accept(UpdateEvent.UpdateHistory);
    }

    public final void emitUpdateSettings() {
        eventRelay.accept(UpdateEvent.UpdateSettings);
    }

    public enum UpdateEvent {
        UpdateHistory,
        UpdateSettings
    }
}
