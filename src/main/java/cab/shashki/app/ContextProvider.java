/*
 * Lets presenters reach an Android Context through their view, as BasePresenter.getContext does.
 */
package cab.shashki.app;

import android.content.Context;

public interface ContextProvider {
  Context getContext();
}
