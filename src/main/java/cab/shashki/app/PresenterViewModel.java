package cab.shashki.app;

import androidx.lifecycle.k0;
import androidx.lifecycle.y;

public final class PresenterViewModel <T extends BasePresenter<?>> extends k0 {

  private final y<T> presenterLiveData;

  // destroys the kept presenter when the view model is cleared
  @Override
  protected void d() {
    T presenter = this.presenterLiveData.e();
    if (presenter != null) {
      presenter.destroy();
    }

  }

  public final y<T> getPresenterLiveData() {
    return this.presenterLiveData;
  }

  public PresenterViewModel() {
    // A null value makes BaseActivity call createPresenter instead of reusing one.
    this.presenterLiveData = new y<>(null);
  }
}
