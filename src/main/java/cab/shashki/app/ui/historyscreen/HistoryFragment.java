/*
 * Shows the running game's move list in a grid and, for a chosen move, a board preview with arrows
 * to step back and forth. Clicks go to a HistoryPresenter, and the presenter draws results back
 * through the HistoryView methods. The presenter is made in onCreate and released in onDestroy,
 * but this fragment is attached to it as its view only between onResume and onPause. Views are
 * found once per layout through an id-keyed cache, which is emptied when the layout is destroyed.
 */
package cab.shashki.app.ui.historyscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.ResourceIds;
import cab.shashki.app.ui.adapters.MoveGridAdapter;
import cab.shashki.app.ui.custom.BoardPreview;
import cab.shashki.app.ui.history.HistoryActivity;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HistoryFragment extends Fragment implements HistoryView {
  private MoveGridAdapter adapter;
  private HistoryPresenter presenter;

  public HistoryFragment() {
    super();
  }

  /**
   * Sets the presenter's index back to -1, which lies outside the list, so the preview is hidden
   * when the presenter has a game.
   */
  private static void onBoardClick(final @NotNull HistoryFragment fragment, final View view) {
    fragment.presenter.resetMoveIndex();
  }

  private static void onPreviousClick(final @NotNull HistoryFragment fragment, final View view) {
    fragment.presenter.previousMove();
  }

  private static void onNextClick(final @NotNull HistoryFragment fragment, final View view) {
    fragment.presenter.nextMove();
  }

  @Override
  public void setNavigationState(final boolean previous, final boolean next) {
    // INVISIBLE rather than GONE keeps each arrow's space, so the layout does not shift when one
    // end of the list is reached.
    this.<TextView>findCachedView(R.id.previous).setVisibility(previous ? View.VISIBLE : View.INVISIBLE);
    this.<TextView>findCachedView(R.id.next).setVisibility(next ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  public void onCreate(final @Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this, onCreateOptionsMenu is not called and the menu item handled in
    // onOptionsItemSelected never appears.
    setHasOptionsMenu(true);

    // Made once per fragment instance, so it outlives view recreation.
    this.presenter = new HistoryPresenter();
  }

  @Override
  public void onCreateOptionsMenu(final @NotNull Menu menu, final @NotNull MenuInflater inflater) {
    inflater.inflate(R.menu.history_menu, menu);
  }

  @Override
  public @NotNull View onCreateView(final @NotNull LayoutInflater inflater,
                                    final @Nullable ViewGroup container,
                                    final @Nullable Bundle savedInstanceState) {

    return inflater.inflate(R.layout.history_fragment, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    presenter.destroy();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cached views belong to the layout just torn down; without clearing, the next onViewCreated
    // would bind the adapter and listeners to dead views.
    clearViewCache();
  }

  @Override
  public boolean onOptionsItemSelected(final @NotNull MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_history:
        startActivity(new Intent(this.getActivity(), HistoryActivity.class));
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    this.presenter.detach(this);
  }

  public Context getViewContext() {
    return getContext();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Attaching starts an engine sync and subscribes this view to history, navigation and preview
    // updates.
    this.presenter.attach(this);
  }

  @Override
  public void showHistory(final @NotNull List<String> history) {
    // The adapter is created in onViewCreated, which runs before onResume attaches this view, so
    // it exists when the presenter pushes a list.
    adapter.setItems(history);
    final RecyclerView moveList = this.<RecyclerView>findCachedView(R.id.moveList);
    if (moveList != null) {
      // Scrolls to the last move so the latest play is in view.
      moveList.scrollToPosition(history.size() - 1);
    }
  }

  @Override
  public void onViewCreated(final @NotNull View view, final @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // A tapped cell's index becomes the presenter's current move, which replays the game to it and
    // fills the preview.
    adapter = new MoveGridAdapter(requireContext(), position -> {
      presenter.selectMove(position);
      return Unit.INSTANCE;
    });
    this.<RecyclerView>findCachedView(R.id.moveList).setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.spinner_columns)));
    this.<RecyclerView>findCachedView(R.id.moveList).setAdapter(adapter);

    this.<BoardPreview>findCachedView(R.id.history_board).setOnClickListener(v -> onBoardClick(this, v));
    this.<TextView>findCachedView(R.id.previous).setOnClickListener(v -> onPreviousClick(this, v));
    this.<TextView>findCachedView(R.id.next).setOnClickListener(v -> onNextClick(this, v));
  }

  public void clearViewCache() {
    viewCache.clear();
  }

  public Map<Integer, View> viewCache = new LinkedHashMap<>();

  // Views are cached only once they have been found in the current layout.
  @SuppressWarnings({"TypeParameterUnusedInFormals", "unchecked"})
  @Nullable
  public <T extends View> T findCachedView(final @IdRes int layoutId) {
    final Map<Integer, View> cache = viewCache;
    // getView is null before onCreateView returns, so the result can be null and callers such as
    // showHistory and hidePreview check for it.
    return (T) cache.computeIfAbsent(layoutId, id -> {
      final View view = getView();
      return view == null ? null : view.findViewById(layoutId);
    });
  }

  @Override
  public void hidePreview() {
    final ConstraintLayout group = this.<ConstraintLayout>findCachedView(R.id.preview_root);
    if (group != null) {
      group.setVisibility(View.GONE);
    }
  }

  @Override
  public void showPreview(final int gameId, final @NotNull String move, final @NotNull String position, final @NotNull String previous) {
    this.<ConstraintLayout>findCachedView(R.id.preview_root).setVisibility(View.VISIBLE);
    this.<TextView>findCachedView(R.id.preview_move).setText(move);
    // position is the board after the move and previous the board before it, as built by the
    // presenter; gameId selects the variant to draw.
    this.<BoardPreview>findCachedView(R.id.history_board).showPosition(gameId, position, previous);
  }

  public HistoryPresenter getPresenter() {
    return presenter;
  }
}
