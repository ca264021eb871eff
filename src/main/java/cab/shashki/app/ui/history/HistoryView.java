/*
 * Declares what a game-history list screen must support: loading, empty and content states;
 * adding, updating, removing and scrolling items; opening a game, optionally with a Disposable;
 * import progress; and a filtered list of integer-string pairs with a position and a needInput
 * flag.
 */
package cab.shashki.app.ui.history;

import cab.shashki.app.ContextProvider;
import cab.shashki.app.db.game.GameState;
import cab.shashki.app.db.game.SessionInfo;

import io.reactivex.disposables.Disposable;

import kotlin.Pair;

import java.util.List;

public interface HistoryView extends ContextProvider {
    void updateGame(SessionInfo session);

    void removeItem(int id);

    void refresh();

    void showGame(SessionInfo session);

    void showGameWithMove(SessionInfo session, Disposable sub);

    void setImportProgress(int id);

    void addItem(GameState newGame);

    void showContent();

    void finish();

    void invalidateOptionsMenu();

    void showLoading();

    void showItems(List<GameState> items, boolean clear);

    void showEmpty();

    void notifyDataChanged();

    void showFilteredItems(List<Pair<Integer, String>> items, int position, boolean needInput);

    void scrollTo(int position);
}
