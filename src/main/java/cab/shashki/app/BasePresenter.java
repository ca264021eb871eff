/*
 * Base for presenters that hold their view through a weak reference and run Rx work whose results
 * arrive on the Android main thread. Each helper subscribes, adds the disposable to
 * viewDisposables and returns it, so detachView cancels all of them at once, while destroy clears
 * lifetimeDisposables. Errors in any helper subscription are printed, not rethrown. getView and
 * getContext return null until attachView is called.
 */
package cab.shashki.app;

import android.content.Context;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxkotlin.DisposableKt;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class BasePresenter<T extends ContextProvider> {
  /**
   * Held weakly so the presenter, which the view model can keep longer than the view, does not
   * keep the view reachable; starts empty.
   */
  private WeakReference<T> viewRef = new WeakReference<>(null);

  private CompositeDisposable lifetimeDisposables = new CompositeDisposable();

  // disposed whenever the view is detached
  private CompositeDisposable viewDisposables = new CompositeDisposable();

  protected final Disposable postDelayed(int delayMs, final Function0<Unit> action) {
    // The timer runs on the io scheduler and the action on the main thread; a detachView before it
    // fires cancels the action.
    Disposable disposable = Flowable.timer(delayMs, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(tick -> action.invoke(), Throwable::printStackTrace);
    DisposableKt.addTo(disposable, this.viewDisposables);
    return disposable;
  }

  protected final <P> Disposable subscribeFlowable(Flowable<P> flowable, final Function1<? super P, Unit> subscriber) {
    // Unlike subscribeObservable, no subscribeOn is applied, so upstream work runs wherever the
    // flowable already schedules it.
    Disposable disposable = flowable.observeOn(AndroidSchedulers.mainThread()).subscribe(value -> subscriber.invoke(value), Throwable::printStackTrace);
    DisposableKt.addTo(disposable, this.viewDisposables);
    return disposable;
  }

  protected final <P> Disposable subscribeObservable(Observable<P> observable, final Function1<? super P, Unit> subscriber) {
    Disposable disposable = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(value -> subscriber.invoke(value), Throwable::printStackTrace);
    DisposableKt.addTo(disposable, this.viewDisposables);
    return disposable;
  }

  protected final Disposable executeAction(final Function0<Unit> action) {
    // The action is posted to the main thread rather than run inside this call, even when the
    // caller is already on that thread.
    Disposable disposable = Completable.fromAction(() -> action.invoke()).subscribeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
    }, Throwable::printStackTrace);
    DisposableKt.addTo(disposable, this.viewDisposables);
    return disposable;
  }

  protected final <T> void observeFlowable(Flowable<T> flowable, final Function1<? super T, Unit> function) {
    this.subscribeFlowable(flowable, function);
  }

  protected final <T> void observeObservable(Observable<T> observable, final Function1<? super T, Unit> function) {
    this.subscribeObservable(observable, function);
  }

  public void attachView(T view) {
    this.viewRef = new WeakReference<>(view);
  }

  public final Context getContext() {
    ContextProvider view = this.viewRef.get();
    Context context;
    // The context is null when no view is attached or the view has been garbage collected.
    if (view != null) {
      context = view.getContext();
    } else {
      context = null;
    }

    return context;
  }

  public void destroy() {
    // Only lifetime subscriptions end here; viewDisposables is cleared by detachView.
    this.lifetimeDisposables.clear();
  }

  protected final CompositeDisposable getLifetimeDisposables() {
    return this.lifetimeDisposables;
  }

  protected final CompositeDisposable getViewDisposables() {
    return this.viewDisposables;
  }

  public void detachView(T view) {
    this.viewRef.clear();
    // clear, not dispose, keeps the container usable, so helpers called after the next attachView
    // still add live subscriptions.
    this.viewDisposables.clear();
  }

  protected final T getView() {
    return this.viewRef.get();
  }
}
