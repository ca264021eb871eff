/*
 * Ties an activity to a presenter kept in a PresenterViewModel, so the presenter outlives
 * recreation of the activity. onCreate observes the model's live data. A null value makes
 * createPresenter build a presenter and store it in the model, and the next delivery assigns the
 * field and calls onPresenterCreated.
 */
package cab.shashki.app;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

public abstract class BaseActivity<T extends BasePresenter<?>> extends ThemedActivity implements ContextProvider {
  private T presenter;

  // creates the presenter on first launch, otherwise reuses the one kept by the view model
  private static void onPresenterChanged(PresenterViewModel model, BaseActivity activity, BasePresenter presenter) {
    // Null is the model's starting value; setValue notifies this observer again with the new
    // presenter, which then takes the else branch.
    if (presenter == null) {
      model.getPresenterLiveData().setValue(activity.createPresenter());
    } else {
      activity.setPresenter(presenter);
      activity.onPresenterCreated(presenter);
    }

  }

  public BaseActivity<T> asContext() {
    return this;
  }

  protected final T getPresenter() {
    return this.presenter;
  }

  protected void setPresenter(T presenter) {
    this.presenter = presenter;
  }

  @Override
  public Context getContext() {
    this.asContext();
    return this;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final PresenterViewModel<T> model = new ViewModelProvider(this).get(PresenterViewModel.class);
    final BaseActivity<T> activity = this;
    // LiveData delivers only once the activity is at least started, so getPresenter still returns
    // null inside onCreate.
    model.getPresenterLiveData().observe(this, presenter -> onPresenterChanged(model, activity, presenter));
  }

  protected abstract T createPresenter();

  /** Called once the presenter is set, after onCreate. */
  protected void onPresenterCreated(T presenter) {
  }
}
