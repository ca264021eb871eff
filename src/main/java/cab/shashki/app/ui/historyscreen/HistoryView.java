/*
 * Callbacks the presenter drives to show the move list, the preview of one move with its boards
 * before and after, and the arrow states.
 */
package cab.shashki.app.ui.historyscreen;

import cab.shashki.app.ContextProvider;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface HistoryView extends ContextProvider {

  void showHistory(final @NotNull List<String> history);

  void hidePreview();

  void showPreview(final int gameId, final @NotNull String move, final @NotNull String position, final @NotNull String previous);

  void setNavigationState(boolean previous, boolean next);
}
