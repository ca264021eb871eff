/*
 * Checks that a presenter kept in a PresenterViewModel outlives its view. The presenter is stored
 * in the view model's live data, attached to a view, and given a view subscription and a lifetime
 * subscription. Detaching ends only the view subscription. A view model fetched again from the
 * same store returns the same presenter, and clearing the store ends the lifetime subscription.
 */
package cab.shashki.app;

import static org.junit.Assert.*;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class BasePresenterTest {
    @Test
    public void presenterKeptByViewModelServesNextView() {
        Context context = RuntimeEnvironment.getApplication();
        ViewModelStore store = new ViewModelStore();
        // The view model starts with empty live data, so the presenter must be set into it by
        // hand.
        PresenterViewModel<BasePresenter<ContextProvider>> model = new ViewModelProvider(store, new ViewModelProvider.NewInstanceFactory()).get(PresenterViewModel.class);
        assertNull(model.getPresenterLiveData().getValue());
        BasePresenter<ContextProvider> presenter = new BasePresenter<>();
        model.getPresenterLiveData().setValue(presenter);

        ContextProvider first = () -> context;
        presenter.attachView(first);
        List<String> seen = new ArrayList<>();
        PublishRelay<String> relay = PublishRelay.create();
        Disposable viewSub = presenter.subscribeFlowable(relay.toFlowable(BackpressureStrategy.BUFFER), s -> { seen.add(s); return Unit.INSTANCE; });
        Disposable lifeSub = relay.subscribe();
        // This subscription goes into the lifetime set, so detaching the view does not end it;
        // only clearing the store does.
        presenter.getLifetimeDisposables().add(lifeSub);
        relay.accept("a");
        // The main looper is idled before the check on seen, since the callback of
        // subscribeFlowable only runs once the main looper has run.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("a"), seen);
        presenter.detachView(first);
        assertNull(presenter.getContext());
        // The view subscription ends when the view detaches, and the context is cleared.
        assertTrue(viewSub.isDisposed());

        // the screen is rebuilt: the same presenter comes back from the store
        PresenterViewModel<BasePresenter<ContextProvider>> again = new ViewModelProvider(store, new ViewModelProvider.NewInstanceFactory()).get(PresenterViewModel.class);
        // The same store hands back the same view model instance, and with it the same presenter.
        assertSame(presenter, again.getPresenterLiveData().getValue());
        presenter.attachView(() -> context);
        assertSame(context, presenter.getContext());
        assertFalse(lifeSub.isDisposed());

        // Clearing the store ends the view model, and with it the subscription kept in the
        // lifetime set.
        store.clear();
        assertTrue(lifeSub.isDisposed());
    }
}
