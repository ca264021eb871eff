package cab.shashki.app;

import android.content.Context;

import h.a.f_2;
import h.a.m_2;
import h.a.u.b;
import h.a.u.c;

import j.s;
import j.y.b.a;
import j.y.b.l_2;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Subscriptions made through the helpers end on detachView, while destroy disposes only the
 * lifetime set.
 */
public class BasePresenter<T extends ContextProvider> {
  /**
   * Weak, so getView and getContext can return null once the view is collected, even without
   * detachView.
   */
  private WeakReference<T> viewRef = new WeakReference<>(null);

  private b lifetimeDisposables = new b();

  // disposed whenever the view is detached
  private b viewDisposables = new b();

  /**
   * The action runs once after delayMs; any failure is only printed.
   */
  protected final c scheduleAction(int delayMs, final a<s> action) {
    c disposable = f_2.a0(delayMs, TimeUnit.MILLISECONDS).Y(h.a.a0.a.c()).L(h.a.t.b.a.a())
        .U(tick -> action.invoke(), Throwable::printStackTrace);
    h.a.z.a.a(disposable, this.viewDisposables);
    return disposable;
  }

  protected final <P> c subscribeFlowable(f_2<P> flowable, final l_2<? super P, s> subscriber) {
    c disposable = flowable.L(h.a.t.b.a.a()).U(value -> subscriber.j(value), Throwable::printStackTrace);
    h.a.z.a.a(disposable, this.viewDisposables);
    return disposable;
  }

  protected final <P> c subscribeObservable(m_2<P> observable, final l_2<? super P, s> subscriber) {
    c disposable = observable.w(h.a.a0.a.c()).p(h.a.t.b.a.a()).t(value -> subscriber.j(value), Throwable::printStackTrace);
    h.a.z.a.a(disposable, this.viewDisposables);
    return disposable;
  }

  protected final c executeAction(final a<s> action) {
    c disposable = h.a.b.d(() -> action.invoke()).g(h.a.t.b.a.a()).e(() -> {
    }, Throwable::printStackTrace);
    h.a.z.a.a(disposable, this.viewDisposables);
    return disposable;
  }

  /**
   * Same as subscribeFlowable but drops the handle; the subscription is still disposed on detach.
   */
  protected final <T> void observeFlowable(f_2<T> flowable, final l_2<? super T, s> function) {
    this.subscribeFlowable(flowable, function);
  }

  protected final <T> void observeObservable(m_2<T> observable, final l_2<? super T, s> function) {
    this.subscribeObservable(observable, function);
  }

  public void attachView(T view) {
    this.viewRef = new WeakReference<>(view);
  }

  public final Context getContext() {
    ContextProvider view = this.viewRef.get();
    Context context;
    if (view != null) {
      context = view.getContext();
    } else {
      context = null;
    }

    return context;
  }

  public void destroy() {
    this.lifetimeDisposables.d();
  }

  protected final b getLifetimeDisposables() {
    return this.lifetimeDisposables;
  }

  protected final b getViewDisposables() {
    return this.viewDisposables;
  }

  /**
   * The argument is ignored; whichever view is held gets cleared.
   */
  public void detachView(T view) {
    this.viewRef.clear();
    this.viewDisposables.d();
  }

  protected final T getView() {
    return this.viewRef.get();
  }
}
