/*
 * Presents the stored games and the saved filters that narrow them, and handles import, export,
 * opening and deletion of games. The constructor combines four DAO streams into a list of
 * GameState values built by mapGame and pushes it into the games relay. attachView then combines
 * that relay with the filter relay, where -1 means no filter, and hands the result to the view.
 * Some fields carry state from one call to a later one: combineFilter fills filteredIds for
 * applyFilter and loadFilters, selectIndex and pasteFromClipboard set selectedIndex for importPgn,
 * and onShare sets currentGame for exportToUri. Database work runs on Schedulers.io.
 */
package cab.shashki.app.ui.history;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import cab.shashki.app.BasePresenter;
import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.db.GameDao;
import cab.shashki.app.db.game.FireGameExtension;
import cab.shashki.app.db.game.GameFilter;
import cab.shashki.app.db.game.GameState;
import cab.shashki.app.db.game.MoveRecord;
import cab.shashki.app.db.game.SessionInfo;
import cab.shashki.app.game.InviteManager;
import cab.shashki.app.game.PgnConverter;
import cab.shashki.app.multiplayer2.FireGamePresenter;
import cab.shashki.app.service.AsyncWorker;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.service.GameSaver;
import cab.shashki.app.service.DateFormats;
import cab.shashki.app.service.UpdateEventBus;
import cab.shashki.app.ui.adapters.HistoryAdapter2;
import cab.shashki.app.ui.boardcolors.FilterDialog;

import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxkotlin.DisposableKt;
import io.reactivex.schedulers.Schedulers;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class HistoryPresenter extends BasePresenter<HistoryView> implements HistoryAdapter2.HistoryListener, FilterDialog.FilterListener {

    /**
     * Latest mapped game list; a BehaviorRelay replays its last value, so a view attached after
     * loading finished still receives the list.
     */
    private final BehaviorRelay<List<GameState>> games;
    /**
     * Active filter id, starting at -1 (no filter); onItemChosen sets it, while onReset and
     * applyFilter put it back to -1.
     */
    private final BehaviorRelay<Integer> filter;
    /**
     * Started in the constructor and stopped in destroy; onItemClick opens a game only while it is
     * running, and its owner is passed to GameSaver.
     */
    private final AsyncWorker requestState;

    private final GameDao dao;
    /**
     * Passed to PgnConverter.parsePgn on each import; set by selectIndex or pasteFromClipboard
     * beforehand.
     */
    private int selectedIndex;

    /**
     * Player ids of the games that passed the last applied filter; written on an io thread by
     * combineFilter and null until a filter has matched games.
     */
    private List<Integer> filteredIds;
    /**
     * Set by onShare; exportToUri fails through checkNotNull in saveUri if no game was shared
     * first.
     */
    private GameState currentGame;

    public HistoryPresenter() {
        super();
        games = BehaviorRelay.create();
        filter = BehaviorRelay.createDefault(-1);
        requestState = new AsyncWorker();
        dao = ShashkiDatabase.Companion.getInstance().gameDao();
        // The worker is started before any game can be clicked, so onItemClick sees it running
        // unless destroy has stopped it.
        requestState.runAsync();
        bindGames();
    }

    /**
     * combineLatest emits once every DAO stream has emitted and again whenever any of them
     * changes, and each emission rebuilds the whole list with per-game queries.
     */
    private void bindGames(){
        final HistoryPresenter presenter = this;

        Flowable<List<GameState>> gstateFlowable = Flowable
                    .combineLatest(
                            dao.observePositions(),
                            dao.observeGameTotal(),
                            dao.observeGameCount(),
                            dao.observeNames(),
                            (list, total, count, names) -> keepGames(list, total, count, names))
                    .map(list -> mapGames(presenter, list))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

        // Errors are only printed, and an error ends the stream, so the list stops updating after
        // one.
        Disposable disposable = gstateFlowable.subscribe(games::accept, Throwable::printStackTrace);
        // Tied to the presenter's lifetime rather than the view, so the list keeps loading across
        // view detach and reattach.
        DisposableKt.addTo(disposable, getLifetimeDisposables());
    }

    // Only the game list is passed on; the other sources just trigger a refresh.
    private static List<SessionInfo> keepGames(List<SessionInfo> list, int total, int count, List<?> names) {
        return list;
    }

    /**
     * Maps games one by one in list order; blockingGet holds the calling thread until every game
     * has been mapped.
     */
    private static List<GameState> mapGames(HistoryPresenter presenter, List<SessionInfo> list) {
        return Observable.fromIterable(list)
                .map(game -> mapGame(presenter, game))
                .collectInto(new ArrayList<GameState>(), (result, state) -> result.add(state))
                .blockingGet();
    }

    // Builds the display state of a stored game from its moves, comments and online data.
    private static GameState mapGame(HistoryPresenter presenter, SessionInfo game) {
        // Each game costs four DAO calls (lines, comments, online data, move count), all keyed by
        // its player id.
        List<MoveRecord> moveRecords = presenter.dao.getLines(game.getPlayerId());
        // collectionSizeOrDefault presizes the list to the record count, using 10 only when the
        // size is unknown.
        ArrayList<String> moves = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(moveRecords, 10));
        for (MoveRecord record : moveRecords) {
            moves.add(record.getNotation());
        }
        List<MoveRecord> commentRecords = presenter.dao.getComments(game.getPlayerId());
        ArrayList<Pair<Integer, String>> comments = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(commentRecords, 10));
        for (MoveRecord record : commentRecords) {
            // Each comment keeps the move number from its record, so it can be matched to a move
            // index.
            Integer index = record.getNumber();
            String text = record.getNotation();
            comments.add(new Pair<>(index, text));
        }
        FireGameExtension fire = presenter.dao.getGameById(game.getPlayerId());
        // True when the game has no note, or its note equals the position DateFormats gives for
        // the game's count.
        boolean standardStart = game.getNote() == null
                || Intrinsics.areEqual(game.getNote(), DateFormats.instance.positionFor(game.getCount()));
        String lastPosition = game.getTitle();
        // A stored title is used directly as the position; only when it is null are the moves
        // replayed through EngineRegistry to compute it.
        String position = lastPosition == null
                ? EngineRegistry.INSTANCE.restoreGame(Integer.valueOf(game.getCount()), game.getNote(), moves).getPosition()
                : lastPosition;
        int count = presenter.dao.countMoves(game.getPlayerId());
        return new GameState(game, position, moves, comments, fire, count, standardStart);
    }

    @Override
    public void attachView(HistoryView view) {
        super.attachView(view);
        // Every filter change rebuilds the options menu, so items that depend on hasFilter stay
        // current.
        observeObservable(filter, (filter) -> {
            HistoryView historyView = getView();
            if (historyView != null) {
                historyView.invalidateOptionsMenu();
            }
            return Unit.INSTANCE;
        });
        final HistoryPresenter presenter = this;

        // Both inputs move to Schedulers.io because combineFilter may query the filter table; a
        // change to either re-runs the filter.
        Observable<Pair<List<GameState>, Boolean>> games = Observable.combineLatest(
                filter.observeOn(Schedulers.io()),
                this.games.observeOn(Schedulers.io()),
                (filter, list) -> combineFilter(presenter, filter, list));

        observeObservable(games, pair -> {
            HistoryView historyView = getView();
            if (historyView != null) {
                historyView.showItems(pair.getFirst(), pair.getSecond());
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * With filterId -1 the list passes unchanged; for an id with no stored filter the full list is
     * returned; otherwise the filtered list is returned and its ids saved. The flag tells whether
     * the unfiltered list was empty, so a filter that matches nothing still yields false.
     */
    private static Pair<List<GameState>, Boolean> combineFilter(HistoryPresenter presenter, Integer filterId, List<GameState> games) {
        boolean empty = games.isEmpty();
        if (!empty && filterId.intValue() != -1) {
            GameFilter gameFilter = ShashkiDatabase.Companion.getInstance().filterDao().getFilter(filterId);
            if (gameFilter == null) {
                return new Pair<>(games, empty);
            }
            List<GameState> filtered = gameFilter.filterGames(games);
            ArrayList<Integer> ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(filtered, 10));
            for (GameState game : filtered) {
                ids.add(game.getGame().getPlayerId());
            }
            presenter.filteredIds = ids;
            return new Pair<>(filtered, empty);
        }
        return new Pair<>(games, empty);
    }

    /**
     * Reads all filters once and maps each to an (id, name) pair for the view.
     */
    public void loadFilters(){
        Flowable<List<Pair<Integer, String>>> flowable = Flowable.fromCallable(() -> ShashkiDatabase.Companion
                .getInstance()
                .filterDao()
                .getFilters())
                .subscribeOn(Schedulers.io())
                .map(list -> {
                    ArrayList<Pair<Integer, String>> pairs = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
                    for (GameFilter gameFilter : list) {
                        pairs.add(new Pair<>(gameFilter.getId(), gameFilter.getName()));
                    }
                    return pairs;
                });


        observeFlowable(flowable, (list) -> {
            // With no filters saved the view is asked to scroll to -1; otherwise it gets the
            // pairs, the active filter id, and whether the last filter matched nothing.
            if (list.isEmpty()) {
                HistoryView view = getView();
                if (view != null) {
                    view.scrollTo(-1);
                }

            } else {
                HistoryView view = getView();
                if (view != null) {
                    view.showFilteredItems(list, filter.getValue(), filteredIds == null || filteredIds.isEmpty());
                }
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * True for any active id other than -1; a missing relay value also counts as filtered.
     */
    public final boolean hasFilter() {
        Integer current = filter.getValue();
        return current == null || current.intValue() != -1;
    }

    public final void selectIndex(int index) {
        selectedIndex = index;
        HistoryView view = getView();
        if (view != null) {
            view.showContent();
        }
    }

    /**
     * Deletes the moves of every game in filteredIds on an io thread, then resets the filter to
     * -1; if filteredIds is null nothing is deleted but the filter is still reset.
     */
    public final void applyFilter() {
        Disposable disposable = Flowable.fromCallable(() -> {
                    List<Integer> ids = filteredIds;
                    if (ids != null) {
                        dao.deleteMoves(ids);
                    }
                    return Unit.INSTANCE;
                })
                .subscribeOn(Schedulers.io())
                .subscribe((t) -> {
                    filter.accept(-1);
                }, Throwable::printStackTrace);

        DisposableKt.addTo(disposable, getLifetimeDisposables());
    }

    @Override
    public void destroy() {
        super.destroy();
        // Stopping the worker makes later onItemClick calls show the rejected message instead of
        // opening a game.
        requestState.stop();
    }

    public final void importFromLink(String link) {
        Flowable<Unit> flowable = Flowable.fromCallable(() -> {
                    // Only moves are stored for a linked game; unlike importPgn, no meta records
                    // are written.
                    GameState game = InviteManager.INSTANCE.gameFromLink(link);
                    List<String> moves = game.getMoves();
                    // insertPositions returns the generated row ids; the first is the new game's
                    // id, narrowed to int for the move records.
                    int gameId = (int) dao.insertPositions(game.getGame())[0].longValue();
                    int size = moves.size();
                    for (int index = 0; index < size; index++) {
                        // Move records are numbered 0 to n-1 in move order, so a three-move game
                        // gets records 0, 1 and 2.
                        dao.insertLines(new MoveRecord(gameId, index, moves.get(index)));
                    }
                    return Unit.INSTANCE;
                })
                .subscribeOn(Schedulers.io());

        observeFlowable(flowable, (t) -> {
            HistoryView view = getView();
            if (view != null) {
                view.removeItem(R.string.game_saves);
            }
            return Unit.INSTANCE;
        });
    }

    public final void exportToUri(Uri uri) {
        final HistoryPresenter presenter = this;

        // saveUri does file I/O, so it runs on io; the done message is shown on the main thread
        // after the write finishes.
        Disposable disposable = Flowable.fromCallable(() -> {
                    saveUri(uri);
                    return Unit.INSTANCE;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(  (t) -> {

                    HistoryView view = presenter.getView();
                    if (view != null) {
                        view.removeItem(R.string.done);
                    }
                }, Throwable::printStackTrace);

        DisposableKt.addTo(disposable, getLifetimeDisposables());
    }

    private void saveUri(Uri uri) throws IOException {
        OutputStream stream = ShashkiApp.Companion.getInstance().getContentResolver().openOutputStream(uri);
        Intrinsics.checkNotNull(stream);
        // try-with-resources closes the output stream even when PGN export or the write throws.
        try (OutputStream output = stream) {
            GameState game = currentGame;
            Intrinsics.checkNotNull(game);
            // The PGN text is encoded as UTF-8 before writing.
            byte[] bytes = PgnConverter.INSTANCE.exportPgn(game).getBytes(Charsets.UTF_8);
            output.write(bytes);
        }
    }

    private void importPgn(InputStream stream){
        final GameDao dao = ShashkiDatabase.Companion.getInstance().gameDao();
        Ref.IntRef n = new Ref.IntRef();
        final HistoryPresenter presenter = this;

        // parsePgn emits one item per parsed game, and each is written to the database as it
        // arrives.
        Disposable disposable = PgnConverter.INSTANCE.parsePgn(stream, selectedIndex)
                .map((data) -> {
                    Long[] pos = dao.insertPositions(data.getGame());
                    final int position = (int) pos[0].longValue();
                    int size = data.getMoves().size();

                    for (int index = 0; index < size; ++index) {
                        dao.insertLines(new MoveRecord(position, index, (String) data.getMoves().get(index)));
                    }

                    for (Map.Entry<Integer, String> entry : data.getMeta().entrySet()) {
                        // Meta entries go through insertLines like moves, each stored under its
                        // integer key as the record number.
                        dao.insertLines(new MoveRecord(position, ((Number) entry.getKey()).intValue(), entry.getValue()));
                    }
                    // The counter lives in an IntRef because the lambda cannot change a local;
                    // successive games report progress 1, 2, 3.
                    return ++n.element;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    HistoryView view = presenter.getView();
                    if (view != null) {
                        view.showEmpty();
                    }})
                .subscribe((t) -> {
                    HistoryView view = presenter.getView();
                    if (view != null) {
                        view.setImportProgress(t);
                    }
                }, Throwable::printStackTrace);

        DisposableKt.addTo(disposable, getLifetimeDisposables());
    }

    /**
     * Only the text of the first clip item is imported; with no context, clipboard service, clip,
     * item or text, nothing happens and the view is not updated.
     */
    public final void pasteFromClipboard(int index) {
        this.selectedIndex = index;
        Context context = getContext();
        Object service;
        if (context == null) {
            service = null;
        } else {
            service = context.getSystemService("clipboard");
        }

        ClipboardManager manager;
        if (service instanceof ClipboardManager) {
            manager = (ClipboardManager) service;
        } else {
            manager = null;
        }

        if (manager != null) {
            ClipData clip = manager.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                ClipData.Item item = clip.getItemAt(0);
                if (item != null) {
                    CharSequence text = item.getText();
                    if (text != null) {
                        byte[] bytes = text.toString().getBytes(Charsets.UTF_8);
                        this.importPgn(new ByteArrayInputStream(bytes));
                    }
                }
            }
        }
    }

    public final void onFileResult(int result, Uri uri) {
        try {
            // -1 is Activity.RESULT_OK; any other result, such as a cancelled picker, just shows
            // the empty state.
            if (result == -1) {
                InputStream stream = ShashkiApp.Companion.getInstance().getContentResolver().openInputStream(uri);
                Intrinsics.checkNotNull(stream);
                importPgn(stream);
            } else {
                HistoryView view = getView();
                if (view != null) {
                    view.showEmpty();
                }
            }
        } catch (Throwable throwable) {
            // Checked exceptions such as a failure to open the uri are rethrown unchanged without
            // a throws clause.
            throw rethrow(throwable);
        }

    }

    @Override
    public void onItemClick(final GameState game) {
        // While requestState is stopped the click only shows the rejected message.
        if (!requestState.isRunning()) {
            HistoryView view = getView();
            if (view != null) {
                view.removeItem(R.string.rejected);
            }

        } else if (getView() != null) {
            HistoryView view = getView();
            if (view != null) {
                view.showLoading();
            }

            final HistoryPresenter presenter = this;

            Flowable<Unit> flowable = Flowable.fromCallable(() -> {
                    setupGame(game);
                    return Unit.INSTANCE;
                    })
                    .subscribeOn(Schedulers.io())
                    .doFinally(() -> {
                        HistoryView historyView = presenter.getView();
                        if (historyView != null) {
                            historyView.notifyDataChanged();
                        }});

            observeFlowable(flowable, (t) -> {
                HistoryView historyView = presenter.getView();
                if (historyView != null) {
                    historyView.finish();
                }
                return Unit.INSTANCE;
            });
        }
    }

    @Override
    public void onItemDelete(final int id) {
        final HistoryPresenter presenter = this;
        // The filter row is deleted on io; afterwards, if it was the active filter, the filter is
        // reset to -1 so combineFilter stops looking up a deleted id.
        Disposable disposable = Flowable.fromCallable(() -> {
                    ShashkiDatabase.Companion.getInstance().filterDao().deleteFilter(id);
                    return Unit.INSTANCE;
                })
                .subscribeOn(Schedulers.io())
                .subscribe((t) -> {
                    Integer current = filter.getValue();
                    if (current != null && id == current) {
                        presenter.onReset();
                    }
                }, Throwable::printStackTrace);

        DisposableKt.addTo(disposable, getLifetimeDisposables());
    }

    @Override
    public void onItemEdit(int id) {
        HistoryView view = getView();
        if (view != null) {
            view.scrollTo(id);
        }
    }

    @Override
    public void onApply(int id) {
        Integer current = filter.getValue();
        // The view refreshes only when the changed filter is the one in use; changes to other
        // filters do not affect the shown list.
        if (current != null && current.intValue() == id) {
            HistoryView view = getView();
            if (view != null) {
                view.refresh();
            }
        }

    }

    @Override
    public void onReset() {
        filter.accept(-1);
    }

    @Override
    public void onAddNew() {
        HistoryView view = getView();
        if (view != null) {
            view.scrollTo(-1);
        }
    }

    @Override
    public void onItemChosen(int id) {
        filter.accept(id);
    }

    @Override
    public void onShare(GameState game) {
        HistoryView view = getView();
        if (view != null) {
            view.addItem(game);
        }

        // Kept for a following exportToUri, which writes this game as PGN.
        currentGame = game;
    }

    @Override
    public void onMessage(SessionInfo game) {
        HistoryView view = getView();
        if (view != null) {
            view.updateGame(game);
        }
    }

    @Override
    public void onContinueGame(SessionInfo game) {
        HistoryView view = getView();
        if (view != null) {
            view.showGame(game);
        }
    }

    @Override
    public void onOpenGame(final SessionInfo game) {
        final HistoryView view = getView();
        if (view == null) {
            return;
        }

        // The game is deleted after a delay; the view gets the disposable so it can cancel it.
        Disposable disposable = Flowable.timer(2000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .map(l -> {
                    // The delete runs on an io thread when the 2000 ms timer fires.
                    dao.deleteGame(game);
                    return Unit.INSTANCE;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((unit) -> {
                    FireGamePresenter.FireIdStore store = FireGamePresenter.store;
                    // If the deleted game is the one the online store is tracking, its id is
                    // cleared and the screen closes; otherwise nothing more happens.
                    if (store.isCurrentId(game.getPlayerId())) {
                        store.clearFireIdAndStop();
                        view.finish();
                    }
                }, Throwable::printStackTrace);

        // Held in the view disposables, so the pending delete is cancelled along with the view's
        // other subscriptions.
        DisposableKt.addTo(disposable, getViewDisposables());
        view.showGameWithMove(game, disposable);
    }

    private void setupGame(GameState game){
        // Games with online data are started through the store by player id and skip the local
        // save below.
        if (game.getFire() != null) {
            FireGamePresenter.store.saveAndStart(game.getGame().getPlayerId());
            return;
        }
        // For a local game the online id is reset first, then the game is saved with the worker's
        // owner and a settings update is broadcast.
        FireGamePresenter.store.resetId();
        GameSaver.INSTANCE.saveGameElement(ShashkiApp.Companion.getInstance(), game, requestState.getOwner());
        UpdateEventBus.INSTANCE.emitUpdateSettings();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged; the
        // RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }

}
