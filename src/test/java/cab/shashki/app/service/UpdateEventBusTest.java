/*
 * Subscribes to the shared update bus after one emission and expects only the later settings
 * event, so earlier events are not replayed and the stream stays open.
 */
package cab.shashki.app.service;

import io.reactivex.observers.TestObserver;

import org.junit.Test;

public class UpdateEventBusTest {
    @Test
    public void settingsEventReachesSubscriber() {
        UpdateEventBus.INSTANCE.emitUpdateHistory();
        TestObserver<UpdateEventBus.UpdateEvent> events = UpdateEventBus.INSTANCE.getEvents().test();
        UpdateEventBus.INSTANCE.emitUpdateSettings();
        events.assertValues(UpdateEventBus.UpdateEvent.UpdateSettings).assertNotComplete();
    }
}
