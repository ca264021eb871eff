/*
 * Loads a saved game on an IO thread, replays its moves to record the position after each ply, and
 * lets the user step through them while analysis results from the database are merged into
 * per-move rows. Two behaviour relays hold the loaded game and the latest analysis list; the
 * constructor fills them, and attachView subscribes so a view attached later still gets the last
 * values. Analysis runs in an AnalysisPool started by analiseMove or analiseGame through startPool
 * and ended by stopAnalysis, and its progress drives the view's selection and flags. The board
 * only shows positions and ignores input.
 */
package cab.shashki.app.ui.history;

import android.util.SparseArray;

import app.engine.Game;
import cab.shashki.app.BasePresenter;
import cab.shashki.app.R;
import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.db.game.AnalysisData;
import cab.shashki.app.db.game.GameState;
import cab.shashki.app.db.game.MoveRecord;
import cab.shashki.app.db.game.SessionInfo;
import cab.shashki.app.pieces.NamedPieceMap;
import cab.shashki.app.pieces.PieceSets;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.service.GameSaver;
import cab.shashki.app.service.UpdateEventBus;
import cab.shashki.app.service.analysis.AnalysisPool;
import cab.shashki.app.ui.custom.board.BoardInputListener;
import cab.shashki.app.ui.custom.board.PieceRules;
import cab.shashki.app.ui.custom.board.ShashkiBoardView;

import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxkotlin.DisposableKt;
import io.reactivex.schedulers.Schedulers;

import kotlin.Pair;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Replays a saved game ply by ply and analyses it (one move or the whole game) with an AnalysisPool,
 * whose results AnaliseDaoImpl stores and reports back per ply. Also called MoveHistoryPresenter.
 */
public final class GameHistoryPresenter extends BasePresenter<MoveHistoryView> implements BoardInputListener {
    /**
     * Added to the depth asked for in analiseGame, and exposed through getMinDepth.
     */
    private static final int MIN_DEPTH = 4;
    private final int gameId;
    private final BehaviorRelay<GameState> game = BehaviorRelay.create();
    private final BehaviorRelay<List<AnalysisData>> analysis = BehaviorRelay.createDefault(Collections.emptyList());
    /**
     * positions[k] is the position after k plies, so it holds one more entry than the move list;
     * load fills it.
     */
    private final List<String> positions = new ArrayList<>();
    private AnalysisPool pool;
    private Disposable progressDisposable;
    private NamedPieceMap pieces;
    /**
     * Index into positions of the shown ply: 0 is the start, moves.size() the final position.
     */
    private int ply;
    /**
     * While true, rows attaches no analysis to any move.
     */
    private boolean training;

    public GameHistoryPresenter(int gameId) {
        this.gameId = gameId;
        // Both subscriptions last as long as the presenter, so they start before any view is
        // attached; errors are only printed.
        DisposableKt.addTo(Flowable.fromCallable(this::load).subscribeOn(Schedulers.io())
                .subscribe(game::accept, Throwable::printStackTrace), getLifetimeDisposables());
        DisposableKt.addTo(ShashkiDatabase.Companion.getInstance().analiseDao().observeAnaliseWithAlter(gameId)
                .subscribeOn(Schedulers.io()).subscribe(analysis::accept, Throwable::printStackTrace), getLifetimeDisposables());
    }

    private GameState load() {
        SessionInfo session = ShashkiDatabase.Companion.getInstance().gameDao().getPosition(gameId);
        List<String> moves = new ArrayList<>();
        for (MoveRecord record : ShashkiDatabase.Companion.getInstance().gameDao().getLines(gameId)) {
            moves.add(record.getNotation());
        }
        Game rules = EngineRegistry.INSTANCE.restoreGame(session.getCount(), session.getNote(), Collections.emptyList());
        // The start position comes first, then one position per replayed move, which keeps
        // positions one ahead of the move index.
        positions.add(rules.getPosition());
        for (String move : moves) {
            rules.makeMove(move);
            positions.add(rules.getPosition());
        }
        int type = EngineRegistry.INSTANCE.getTypeNameRes(session.getCount());
        // Types with their own sets pick them by id; any other game falls back on the position
        // text, a '/' choosing the chess set and none the king set.
        pieces = type == R.string.type_xiangqi || type == R.string.type_janggi ? PieceSets.INSTANCE.getXiangqiSets().get(0)
                : type == R.string.type_shogi ? PieceSets.INSTANCE.getOctoSets().get(0)
                : type == R.string.type_reversi ? PieceSets.INSTANCE.getPairSets().get(0)
                : rules.getPosition().indexOf('/') >= 0 ? PieceSets.INSTANCE.getChessSets().get(0) : PieceSets.INSTANCE.getKingSets().get(0);
        // Opens at the final position of the game.
        ply = moves.size();
        return new GameState(session, rules.getPosition(), moves, null, null, 0, false);
    }

    @Override
    public void attachView(MoveHistoryView view) {
        super.attachView(view);
        // Runs for each loaded game state: titles the screen (empty for type 0), sets board shape
        // and colours, sets the lock from AnalysisPool support, applies the training flag, and
        // sets flags to -2 if a pool is running, else -1.
        observeObservable(game.observeOn(AndroidSchedulers.mainThread()), state -> {
            MoveHistoryView v = getView();
            int type = EngineRegistry.INSTANCE.getTypeNameRes(state.getGame().getCount());
            v.setToolbarTitle(type == 0 ? "" : v.getContext().getString(type));
            v.showBoardParams(new MoveHistoryView.BoardParams(boardVariant(type), PieceRules.instance.pieceDirectionFor(type), 0xFF8B5A2B, 0xFFEED8B0));
            v.setLocked(AnalysisPool.Companion.isSupported(state.getGame().getCount()));
            v.setTrainingMode(!training);
            v.setAnalysisMode(training);
            v.setFlags(pool == null ? -1 : -2);
            showPly();
            return Unit.INSTANCE;
        });
        // combineLatest rebuilds the rows whenever the game or the analysis list emits, so new
        // results from the pool show without a refresh.
        observeObservable(Observable.combineLatest(game, analysis, (state, data) -> rows(state.getMoves(), data))
                .observeOn(AndroidSchedulers.mainThread()), rows -> {
            getView().showCaptures(rows);
            // At ply 0 no move leads to the shown position, so no move detail is shown.
            if (!rows.isEmpty() && ply > 0) getView().showMove(record(rows, ply - 1));
            return Unit.INSTANCE;
        });
    }

    private static PieceRules.BoardVariant boardVariant(int type) {
        // The draughts types on the big board share INTERNATIONAL; any unlisted type gets NORMAL.
        if (type == R.string.type_international || type == R.string.type_frisian || type == R.string.type_killer
                || type == R.string.type_antidraughts || type == R.string.type_bt) return PieceRules.BoardVariant.INTERNATIONAL;
        if (type == R.string.type_canadian) return PieceRules.BoardVariant.CANADIAN;
        if (type == R.string.type_xiangqi || type == R.string.type_janggi) return PieceRules.BoardVariant.XIANGQI;
        if (type == R.string.type_shogi) return PieceRules.BoardVariant.SHOGI;
        return PieceRules.BoardVariant.NORMAL;
    }

    /** Each move with its analysis: scores of the position before and after it, for the side that made it. */
    private List<Pair<String, AnalysisData>> rows(List<String> moves, List<AnalysisData> data) {
        // Entries are keyed by getNodes(); for a repeated key the kept entry is replaced only
        // while it has no alternative score, so the first entry that has one stays.
        SparseArray<AnalysisData> byPly = new SparseArray<>();
        for (AnalysisData d : data) {
            AnalysisData known = byPly.get(d.getNodes());
            if (known == null || known.getAlterScore() == null) byPly.put(d.getNodes(), d);
        }
        List<Pair<String, AnalysisData>> rows = new ArrayList<>();
        for (int i = 0; i < moves.size(); i++) {
            // Training hides the analysis by leaving every row's data null.
            AnalysisData d = training ? null : byPly.get(i);
            // the ply the analysis names next (past forced replies); its score is the other side's for an odd gap
            AnalysisData next = d == null ? null : byPly.get(d.getAfter());
            // Example: move 3 with after 4 has a gap of 1, so sign is -1; if the entry at 4 has
            // pre 50 and move 3 has pre 20, afterScore is -50 and total -70. With after 5 the gap
            // is 2, afterScore 50 and total 30.
            int sign = d == null || ((d.getAfter() - i) & 1) != 0 ? -1 : 1;
            // These setters write into the AnalysisData objects held by the analysis relay, so
            // each call recomputes them in place.
            if (d != null) {
                // Without an entry at the named ply, both scores get Integer.MIN_VALUE and the
                // depth 0.
                d.setAfterScore(next == null ? Integer.MIN_VALUE : sign * next.getPre());
                d.setAfterDepth(next == null ? 0 : next.getDepth());
                d.setTotal(next == null ? Integer.MIN_VALUE : sign * next.getPre() - d.getPre());
                // totalBest is the negated alternative score minus pre, e.g. alternative -30 and
                // pre 20 give 10; it is MIN_VALUE when there is no alternative.
                d.setTotalBest(d.getAlterScore() == null ? Integer.MIN_VALUE : -d.getAlterScore() - d.getPre());
            }
            rows.add(new Pair<>(moves.get(i), d));
        }
        return rows;
    }

    private static MoveHistoryView.MoveRecord record(List<Pair<String, AnalysisData>> rows, int index) {
        // The row index is also the move index; the third argument stays null here.
        return new MoveHistoryView.MoveRecord(rows.get(index).getFirst(), index, null, rows.get(index).getSecond());
    }

    private void showPly() {
        // positions stays empty until load finishes, so nothing is shown before then.
        if (getView() != null && !positions.isEmpty()) {
            getView().showPositionAndMove(new MoveHistoryView.PositionAndMove(positions.get(ply), false, null, null));
        }
    }

    public final void onMoveClick(int index) {
        // Choosing move index shows the position after it, positions[index + 1].
        ply = index + 1;
        showPly();
        GameState state = game.getValue();
        // Rows are rebuilt from the current relay values, so the detail follows the training
        // state.
        if (state != null) getView().showMove(record(rows(state.getMoves(), analysis.getValue()), index));
    }

    public final int getMinDepth() {
        return MIN_DEPTH;
    }

    public final boolean hasGame() {
        return game.hasValue();
    }

    /** The game goes to the game screen, set as it was saved. */
    public final void openGame() {
        // Saves the loaded state, which holds the final position and every move, then signals an
        // update; callers can check hasGame first.
        GameSaver.INSTANCE.saveGameElement(getContext(), game.getValue(), null);
        UpdateEventBus.INSTANCE.emitUpdateSettings();
    }

    public final void onTrainingModeClick() {
        setTraining(true);
    }

    public final void onGameModeClick() {
        setTraining(false);
    }

    /** In training mode the analysis of the moves is hidden. */
    private void setTraining(boolean on) {
        training = on;
        getView().setTrainingMode(!on);
        getView().setAnalysisMode(on);
        // Re-emitting the same list makes combineLatest rebuild the rows with or without analysis.
        analysis.accept(analysis.getValue());
    }

    /** Stops a running analysis, else asks what to analyse. */
    public final void onAnaliseClick() {
        if (pool != null) {
            stopAnalysis();
        } else {
            getView().clearMoves();
        }
    }

    /** The move that leads to the shown position (the first move at the start). */
    public final void analiseMove() {
        GameState state = game.getValue();
        // At ply 0 the first move is analysed, since no move leads to the start.
        int place = Math.max(ply - 1, 0);
        // Any failure to start, from an unsupported game or from the pool, goes through
        // stopAnalysis so selection and flags return to -1.
        if (startPool(state) && pool.startFromMove(state.getGame().getNote(), state.getMoves(), place)) {
            getView().setFlags(place);
        } else {
            stopAnalysis();
        }
    }

    public final void analiseGame(int depth) {
        GameState state = game.getValue();
        // The depth asked for is raised by MIN_DEPTH, e.g. 2 becomes 6.
        if (startPool(state) && pool.startAnalysis(depth + MIN_DEPTH, state.getGame().getNote(), state.getMoves())) {
            getView().setFlags(-2);
        } else {
            stopAnalysis();
        }
    }

    private boolean startPool(GameState state) {
        if (state == null || !AnalysisPool.Companion.isSupported(state.getGame().getCount())) return false;
        // A new pool replaces the field, and the view's selection is set to -2 until progress
        // arrives.
        pool = new AnalysisPool(gameId, state.getGame().getCount());
        getView().setSelection(-2);
        if (progressDisposable != null) progressDisposable.dispose();
        // The first progress value is skipped; a first component of 0 or a fraction of at least 1
        // ends the run, and any other fraction becomes a percent, e.g. 0.37 gives 37.
        progressDisposable = pool.getProgress().skip(1).observeOn(AndroidSchedulers.mainThread()).subscribe(progress -> {
            if (progress.getFirst() == 0 || progress.getSecond() >= 1f) {
                stopAnalysis();
            } else if (getView() != null) {
                getView().setSelection((int) (progress.getSecond() * 100));
            }
        }, Throwable::printStackTrace);
        return true;
    }

    /**
     * Works with no pool or subscription present; -1 for selection and flags is the idle value
     * that attachView also sets when no pool exists.
     */
    private void stopAnalysis() {
        if (progressDisposable != null) progressDisposable.dispose();
        progressDisposable = null;
        if (pool != null) pool.stop();
        pool = null;
        if (getView() != null) {
            getView().setSelection(-1);
            getView().setFlags(-1);
        }
    }

    @Override
    public void destroy() {
        if (progressDisposable != null) progressDisposable.dispose();
        // Ends any running analysis and its progress subscription before the base destroy.
        if (pool != null) pool.stop();
        super.destroy();
    }

    @Override
    public NamedPieceMap getPieceSet() {
        return pieces;
    }

    @Override
    public void onSquareSelected(ShashkiBoardView board, String position) {
    }

    @Override
    public void onSquareReleased(ShashkiBoardView board, String position) {
    }

    @Override
    public boolean tryMove(ShashkiBoardView board, String from, String to) {
        // Every dragged move is refused; the replay board only shows positions.
        return false;
    }

    @Override
    public void onBoardReset(ShashkiBoardView board) {
    }
}
