/*
 * Keeps one presenter in live data, which BaseActivity fills and reads, so the presenter survives
 * activity recreation.
 */
package cab.shashki.app;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public final class PresenterViewModel <T extends BasePresenter<?>> extends ViewModel {

  private final MutableLiveData<T> presenterLiveData;

  // destroys the kept presenter when the view model is cleared
  @Override
  protected void onCleared() {
    T presenter = this.presenterLiveData.getValue();
    if (presenter != null) {
      presenter.destroy();
    }

  }

  public final MutableLiveData<T> getPresenterLiveData() {
    return this.presenterLiveData;
  }

  public PresenterViewModel() {
    // A null initial value counts as set, so a new observer is called with null straight away.
    this.presenterLiveData = new MutableLiveData<>(null);
  }
}
