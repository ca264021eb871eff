/*
 * Keeps the move history of the running game engine and, when a move index is chosen, replays the
 * game to that move to build a before-and-after preview for a HistoryView. State lives in behavior
 * relays: history and the current index feed one combined pipeline, which sets preview visibility,
 * the preview move and the arrow states, and attach subscribes the view to those relays. History
 * is pulled from the engine by syncFromService, which runs on local broadcasts, on an update-bus
 * event and through an async worker started in attach and stopped in detach. A preview is built
 * only when a Game object exists for the current variant.
 */
package cab.shashki.app.ui.historyscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cab.shashki.app.BasePresenter;
import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.service.AsyncWorker;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.service.UpdateEventBus;
import cab.shashki.app.service.GameEngine;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.engine.Game;

import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.rxkotlin.DisposableKt;
import io.reactivex.rxkotlin.Flowables;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class HistoryPresenter extends BasePresenter<HistoryView> {
  /**
   * Volatile because syncFromService swaps it while the move pipeline may read it on another
   * thread; null means no preview can be built.
   */
  private volatile Game game;
  private final BehaviorRelay<List<String>> history = BehaviorRelay.create();
  /**
   * -1 means no move selected; the default lets combineLatest emit as soon as the first history
   * arrives.
   */
  private final BehaviorRelay<Integer> currentMove = BehaviorRelay.createDefault(-1);
  private final BehaviorRelay<Move> previewMove = BehaviorRelay.create();
  private final BehaviorRelay<Boolean> previewVisible = BehaviorRelay.createDefault(false);
  /**
   * First flag enables the previous arrow, second the next arrow.
   */
  private final BehaviorRelay<Pair<Boolean, Boolean>> navigationVisibility = BehaviorRelay.createDefault(new Pair<>(false, false));

  public HistoryPresenter() {
    super();
    subscribeMoveState();
    // Java runs the field initializers, including broadcastManager, receiver and service declared
    // below, before this body, so they are already set here.
    broadcastManager.registerReceiver(receiver, new IntentFilter("MainService.MOVE"));
    broadcastManager.registerReceiver(receiver, new IntentFilter("MainService.READY"));
    final HistoryPresenter that = this;
    DisposableKt.addTo(UpdateEventBus.INSTANCE.getEvents().filter(it -> it == UpdateEventBus.UpdateEvent.UpdateHistory)
        .subscribe((UpdateEventBus.UpdateEvent event) -> that.syncFromService(), Throwable::printStackTrace),
        getLifetimeDisposables());
  }

  /**
   * The first callback syncs from the engine; the second runs the worker again only while a view
   * is attached.
   */
  private final AsyncWorker service = new AsyncWorker(() -> {
    syncFromService();
    return Unit.INSTANCE;
  }, it -> {
    if (HistoryPresenter.this.getView() != null) it.runAsync();
    return Unit.INSTANCE;
  });

  /**
   * Game id seen by the last sync, -1 before any; a change builds a new Game and hides the
   * preview.
   */
  private int lastType = -1;
  private final @NotNull LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ShashkiApp.Companion.getInstance());
  private final @NotNull BroadcastReceiver receiver = new BroadcastReceiver() {
    public void onReceive(final @NotNull Context context, final @NotNull Intent intent) {
      final String action = intent.getAction();
      if (action == null) return;
      final boolean direct = action.equals("MainService.MOVE");
      final boolean indirect = action.equals("MainService.READY");
      if (direct || indirect) {
        HistoryPresenter.this.syncFromService();
      }
    }
  };

  private void subscribeMoveState() {
    DisposableKt.addTo(Flowables.INSTANCE.combineLatest(currentMove.toFlowable(BackpressureStrategy.LATEST),
        history.toFlowable(BackpressureStrategy.LATEST))
        .subscribeOn(Schedulers.io())
        .filter(it -> {
          // With no game, every emission is dropped and visibility is left alone; otherwise, for
          // five moves, an index from 0 to 4 shows the preview and -1 or 5 hides it.
          if (game != null) {
            final int moves = it.getSecond().size();
            if (it.getFirst() >= 0 && it.getFirst() < moves) {
              HistoryPresenter.this.previewVisible.accept(true);
              return true;
            }
            HistoryPresenter.this.previewVisible.accept(false);
          }
          return false;
        })
        .subscribe(it -> {
          @Nullable final Integer position = it.getFirst();
          @NotNull final List<String> history = it.getSecond();
          final Game game = HistoryPresenter.this.game;
          if (game == null) return;
          try {
            // 16 marks the last parameter as taking its default value
            EngineRegistry.INSTANCE.setPositionMoves(game, startPosition, history, position, true);
            // The position read after setPositionMoves is used as the board before the selected
            // move; playing that move then gives the board after it.
            final String move = history.get(position);
            final String before = game.getPosition();
            game.makeMove(move);
            final String after = game.getPosition();
            HistoryPresenter.this.previewMove.accept(new Move(move, position, after, before));
            // For five moves, index 0 gives (false, true) and index 4 gives (true, false).
            HistoryPresenter.this.navigationVisibility.accept(new Pair<>(position > 0, position < history.size() - 1));
          } catch (Exception e) {
            e.printStackTrace();
          }
        }, Throwable::printStackTrace), getLifetimeDisposables());
  }

  /**
   * Preview data for one move: its text, its index in the history, the board after it (position)
   * and the board before it (previous).
   */
  public static final class Move {
    private final @NotNull String move;
    private final int index;
    private final @NotNull String position;
    private final @NotNull String previous;

    public Move(final @NotNull String move, final int index, final @NotNull String position, final @NotNull String previous) {
      super();
      this.move = move;
      this.index = index;
      this.position = position;
      this.previous = previous;
    }

    public final @NotNull String getMove() {
      return move;
    }

    public final int getIndex() {
      return index;
    }

    public final @NotNull String getPosition() {
      return position;
    }

    public final @NotNull String getPrevious() {
      return previous;
    }
  }

  private @Nullable String startPosition;

  private void syncFromService() {
    final GameEngine running = service.getOwner();
    // With no running engine nothing is read, so the last pushed history stays in place.
    if (running == null || !running.isEngineRunning()) return;
    final GameEngine started = service.getOwner();
    this.startPosition = started == null ? null : started.getStartPosition();
    final GameEngine recorded = service.getOwner();
    final String[] moves = recorded == null ? null : recorded.getHistory();
    final GameEngine current = service.getOwner();
    int type = current == null ? -1 : current.getGameId();
    // Same game id as last time: only the move list may have changed, so the current Game and
    // preview stay.
    if (type == lastType) {
      history.accept(moves == null ? CollectionsKt.<String>emptyList() : ArraysKt.toList(moves));
      return;
    }
    lastType = type;
    // Hidden first so that a preview from the old variant is not left showing against the new one.
    previewVisible.accept(false);
    // these variants get no game to replay the history on
    switch (EngineRegistry.INSTANCE.getTypeNameRes(type)) {
      case R.string.type_amazon:
      case R.string.type_antichess:
      case R.string.type_bt_chess:
      case R.string.type_c4:
      case R.string.type_capablanca:
      case R.string.type_chaturanga:
      case R.string.type_horde:
      case R.string.type_janggi:
      case R.string.type_jesonmor:
      case R.string.type_makruk:
      case R.string.type_minichess:
      case R.string.type_nightrider:
      case R.string.type_shatar:
        game = null;
        break;
      default:
        game = EngineRegistry.INSTANCE.createGame(type);
        break;
    }
    // Pushed only after game is set, because the move pipeline checks game when this history
    // reaches it.
    history.accept(moves == null ? CollectionsKt.<String>emptyList() : ArraysKt.toList(moves));
  }

  @Override
  public void destroy() {
    super.destroy();
    // LocalBroadcastManager removes both registrations of this receiver in one call.
    broadcastManager.unregisterReceiver(receiver);
  }

  public void attach(final @NotNull HistoryView view) {
    super.attachView(view);
    service.runAsync();
    observeObservable(history, it -> {
      final HistoryView list = HistoryPresenter.this.getView();
      if (list != null) {
        list.showHistory(it);
      }
      return Unit.INSTANCE;
    });
    observeObservable(navigationVisibility, it -> {
      final HistoryView list = HistoryPresenter.this.getView();
      if (list != null) {
        list.setNavigationState(it.getFirst(), it.getSecond());
      }
      return Unit.INSTANCE;
    });
    // Both relays need a value, so nothing is shown or hidden until the first Move has been built.
    observeFlowable(Flowables.INSTANCE.combineLatest(previewMove.toFlowable(BackpressureStrategy.LATEST),
        previewVisible.toFlowable(BackpressureStrategy.LATEST))
        .subscribeOn(Schedulers.io()), it -> {
      if (it.getSecond()) {
        final HistoryView list = HistoryPresenter.this.getView();
        if (list != null) {
          // Index counts half-moves, so (index >> 1) + 1 is the move number: indices 2 and 3 both
          // read "2. " before the move text.
          list.showPreview(lastType, ((it.getFirst().getIndex() >> 1) + 1) + ". " + it.getFirst().getMove(), it.getFirst()
              .getPosition(), it.getFirst().getPrevious());
        }
      } else {
        final HistoryView list = HistoryPresenter.this.getView();
        if (list != null) {
          list.hidePreview();
        }
      }
      return Unit.INSTANCE;
    });
  }

  public final void resetMoveIndex() {
    currentMove.accept(-1);
  }

  /**
   * Returns whether a visible preview was hidden, so a caller can tell the action was used.
   */
  public final boolean dismissPreview() {
    if (previewVisible.getValue()) {
      previewVisible.accept(false);
      return true;
    }
    return false;
  }

  public final void nextMove() {
    // No bounds check here; an index past either end fails the pipeline filter and hides the
    // preview, as -1 does after previousMove at 0.
    currentMove.accept(currentMove.getValue() + 1);
  }

  public final void previousMove() {
    currentMove.accept(currentMove.getValue() - 1);
  }

  public final void selectMove(final int index) {
    currentMove.accept(index);
  }

  public void detach(final @NotNull HistoryView view) {
    super.detachView(view);
    service.stop();
  }
}
