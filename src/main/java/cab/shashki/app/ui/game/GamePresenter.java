/*
 * Runs one board-game screen. It owns an AsyncWorker whose owner is the GameEngine holding the
 * game, listens for local "MainService" broadcasts, and turns engine state into calls on a
 * ShashkiFragment. attachView starts the worker and schedules handleEngineState, which draws the
 * engine's position through setPosition; that in turn calls updateBoard to rebuild the legal
 * moves, decide whether the engine must search, and mark the last move. User taps come in through
 * applyMove, are matched against possibleMoves and animated one step at a time using the
 * TapMoveHandler's jump count. makeMove sends a move to the engine and schedules updateBoard
 * again. The possibleMoves list is both shared state and the lock for it, and the flags busy,
 * editMode, analysing and gameMode decide who may move.
 */
package cab.shashki.app.ui.game;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import cab.shashki.app.BasePresenter;
import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.game.DeviceInfoFormatter;
import cab.shashki.app.game.SoundPlayer;
import cab.shashki.app.multiplayer2.FireGamePresenter;
import cab.shashki.app.pieces.NamedPieceMap;
import cab.shashki.app.pieces.PieceSets;
import cab.shashki.app.service.AsyncWorker;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.service.GameEngine;
import cab.shashki.app.service.GameSaver;
import cab.shashki.app.service.NotationPatterns;
import cab.shashki.app.service.UpdateEventBus;
import cab.shashki.app.ui.adapters.MoveListAdapter;
import cab.shashki.app.ui.custom.board.BoardInputListener;
import cab.shashki.app.ui.custom.board.PieceRules;
import cab.shashki.app.ui.game.presenter.GameLoader;
import cab.shashki.app.ui.main.MainPresenter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.engine.Game;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;

import kotlin.Unit;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Serves as both the GameController and the MoveListAdapter.Host of the screen; getMoveListener
 * hands out this same instance.
 */
public final class GamePresenter extends BasePresenter<ShashkiFragment> implements GameController, MoveListAdapter.Host {
    // ARGB colour used to highlight the squares of the last move
    private static final int LAST_MOVE_COLOR = 0xA0A0A0A0;

    /**
     * Tracks how many steps of a multi-step move have already been shown on the board; every
     * redraw through setPosition or updateBoard resets it, and applyMove and revertMoves read its
     * jump count.
     */
    private final TapMoveHandler history;
    private final OptionsMenu menuController;
    private final AsyncWorker engineManager;
    /**
     * Legal moves for the side to move, rebuilt by updateBoard from the engine's strings; every
     * block in this class that changes it synchronizes on the list itself.
     */
    private final ArrayList<DeviceInfoFormatter.Move> possibleMoves;
    private final GameLoader statsTracker;
    private final LocalBroadcastManager broadcastManager;
    private final BroadcastReceiver moveReceiver;
    /**
     * Written by setSmoothness and applied again to a newly attached view in attachView.
     */
    private int skillLevel;
    /**
     * Written by setRotateBoard, applied again to the board rotation in attachView, and used as
     * the save flag in save() when there is no view.
     */
    private boolean autoMove;
    /**
     * Set by startAnalysis, or latched in updateBoard once the engine reports ENGINE_ANALISE; only
     * stopAnalysis clears it. While it is set, taps are ignored and touch stays off.
     */
    private boolean analysing;
    /**
     * Side to move as last read from the engine in updateBoard; onPlayerChanged and setRotateBoard
     * also set it while the board is being edited. false is shown as black, true as white or red.
     */
    private boolean player;
    /**
     * Returned by isFinished(); true while the user edits the board by hand, in which case
     * setPosition shows the piece palette instead of asking for legal moves.
     */
    private boolean editMode;
    private boolean undoAllowed;
    private boolean soundEnabled;
    /**
     * Mode the user asked for; updateBoard copies it into gameMode on each refresh of a game in
     * play, so a change made while the engine was to move takes effect later.
     */
    private int stage;
    private int depth;
    /**
     * Returned by isGameOver(); onWin sets it, and startGame and onPlayerChanged clear it. While
     * it is true, isEngineTurn is false and applyMove ignores taps.
     */
    private boolean busy;
    private boolean timedMode;
    /**
     * Written by setFastMove and returned by canUndo.
     */
    private boolean interactive;
    /**
     * Written by setShowMaterial; when true, updateBoard appends the formatted position to the
     * subtitle.
     */
    private boolean showPosition;
    /**
     * Returned by isAwaitingAnswer; recomputed in setPosition whenever updateEngine is true.
     */
    private boolean multiplayer;
    private int timeLimit;
    /**
     * Who moves. 0 means both sides by hand, 1 means the engine plays the true side, 2 means the
     * engine plays the false side, and 3 means the engine plays both (see isEngineTurn).
     */
    private int gameMode;
    private NamedPieceMap rules;
    /**
     * Written by setShowMoves, which also toggles the content's visibility; read only by
     * isFinished2.
     */
    private boolean finished;
    private boolean showHints;

    /**
     * The worker's callback calls runAsync on what it is handed, but only while a view is
     * attached.
     */
    public GamePresenter(Context context) {
        this.engineManager = new AsyncWorker(null, it -> {
            if (getView(this) != null) {
                it.runAsync();
            }
            return Unit.INSTANCE;
        });
        this.interactive = true;
        this.showPosition = true;
        PieceRules.BoardVariant defaultVariant = PieceRules.BoardVariant.CLASSIC;
        this.finished = true;
        // Defaults to the first king piece set; Kotlin's first() throws if that collection is
        // empty.
        this.rules = CollectionsKt.first(PieceSets.INSTANCE.getKingSets());
        this.possibleMoves = new ArrayList<>();
        this.history = new TapMoveHandler(this);
        this.menuController = new OptionsMenu(this);
        this.statsTracker = new GameLoader(this);

        // Uses the application-wide LocalBroadcastManager, so these broadcasts never leave the
        // process.
        this.broadcastManager = LocalBroadcastManager.getInstance(ShashkiApp.Companion.getInstance());

        this.moveReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                String action = intent.getAction();
                if (action != null) {
                    // Dispatches on the action's hash and then confirms with equals, so an action
                    // that only shares a hash falls through to return.
                    switch (action.hashCode()) {
                        case -903468113:
                            if (!action.equals("MainService.RESULT")) {
                                return;
                            }
                            // A result with no move is shown as "-", and missing score, depth or
                            // time extras default to zero.
                            String result = intent.getStringExtra("move");
                            GamePresenter.this.showEngineResult(
                                result == null ? "-" : result,
                                intent.getIntExtra("score", 0),
                                intent.getIntExtra("depth", 0),
                                intent.getDoubleExtra("time", 0.0d)
                            );
                            return;
                        case 386480049:
                            if (!action.equals("MainService.READY")) {
                                return;
                            }
                            // The engine has become ready, so its state and position are loaded
                            // again.
                            onEngineReady(GamePresenter.this);
                            return;
                        case 566517731:
                            if (!action.equals("MainService.MOVE")) {
                                return;
                            }
                            // A broadcast move without a move string is dropped. Otherwise it goes
                            // through applyMove, where it has to match an enabled legal move
                            // before it does anything.
                            String move = intent.getStringExtra("move");
                            if (move == null) {
                                return;
                            }
                            GamePresenter.this.applyMove(move);
                            return;
                        default:
                            return;
                    }
                }
            }
        };

        // Loaded here and released in destroy, so the two must stay paired.
        SoundPlayer.INSTANCE.load(context);

        // One receiver is registered under three filters; the single unregisterReceiver call in
        // destroy removes all three registrations.
        this.broadcastManager.registerReceiver(this.moveReceiver,
                new IntentFilter("MainService.MOVE"));
        this.broadcastManager.registerReceiver(this.moveReceiver,
                new IntentFilter("MainService.READY"));
        this.broadcastManager.registerReceiver(this.moveReceiver,
                new IntentFilter("MainService.RESULT"));
    }

    // true when the engine, not the user, has to move
    private boolean isEngineTurn() {
        // Example: with gameMode 1 and player true the engine moves; with gameMode 2 the engine
        // moves only when player is false; mode 3 always and mode 0 never. The result is false
        // whenever busy is set.
        return !isGameOver() && (gameMode == 1 && getPlayer() || gameMode == 2 && !getPlayer() || gameMode == 3);
    }

    /**
     * Only acts when the owner engine is running. It passes the engine state and game id to the
     * view, ends editing, then either asks a multiplayer engine for its side or schedules a redraw
     * from the engine's position.
     */
    private void handleEngineState() {
        GameEngine engine = engineManager.getOwner();
        if (engine == null || !engine.isEngineRunning()) {
            engine = null;
        }
        if (engine == null) {
            return;
        }

        String state = engine.getState();

        ShashkiFragment view = getView();
        if (view != null) {
            view.onStateChanged(state, engine.getGameId());
        }

        // An engine state arriving during editing ends the edit, and the menu is rebuilt on the
        // action path.
        if (isFinished()) {
            setEditMode(false);
            executeAction(() -> {
                ShashkiFragment view1 = getView(this);
                if (view1 != null) {
                    view1.invalidateOptionsMenu();
                }
                return Unit.INSTANCE;
            });
        }

        // States prefixed MP_ or FIRE_ (case-sensitive) mean a connection is still being made, so
        // neither the side query nor the redraw is done.
        if (!StringsKt.startsWith(state, "MP_", false)
                && !StringsKt.startsWith(state, "FIRE_", false)) {
            if (EngineRegistry.INSTANCE.isMultiplayerEngine(engine.getGameId())) {
                // A multiplayer engine's position is not drawn here; the engine is sent
                // CMD_MP_PLAYER with both values at zero instead.
                sendCommand("CMD_MP_PLAYER", 0, 0);
            } else {
                final GameEngine current = engine;
                executeAction(() -> {
                    setPosition(current.getPosition(), true, false);
                    return Unit.INSTANCE;
                });
            }
        }
    }

    /**
     * Draws position either as pieces (decoded with the current piece set) or as a board string.
     * With updateEngine it also recomputes the multiplayer flag and the stats variant. During
     * editing the piece palette is selected; otherwise updateBoard is called to load the legal
     * moves.
     */
    private void setPosition(String position, boolean updateEngine, boolean withPieces) {
        // Drops any half-shown multi-step move before the board is replaced.
        history.reset();
        if (updateEngine) {
            EngineRegistry registry = EngineRegistry.INSTANCE;
            GameEngine engine = engineManager.getOwner();
            setMultiplayer(registry.isMultiplayerEngine(engine == null ? null : Integer.valueOf(engine.getGameId())));
            statsTracker.setVariant(getGameType());
        }

        ShashkiFragment view = getView();
        if (withPieces) {
            if (view != null) {
                view.setPieces(DeviceInfoFormatter.INSTANCE.piecesAt(position, getGame()));
            }
        } else {
            if (view != null) {
                view.setBoardPosition(position);
            }
        }

        ShashkiFragment view1 = getView();
        if (view1 != null) {
            // Touch stays off while analysing, even after a redraw.
            view1.setTouchEnabled(!analysing);
        }

        if (isFinished()) {
            ShashkiFragment view2 = getView();
            if (view2 != null) {
                ShashkiFragment current = getView();
                Intrinsics.checkNotNull(current);
                // Selects the last history entry, e.g. a history of size 5 gives piece mode 4.
                // checkNotNull throws if the view went away between the two getView calls.
                view2.setPieceMode(current.getHistorySize() - 1);
            }
        } else {
            ShashkiFragment view3 = getView();
            if (view3 != null) {
                // -2 is the piece mode used when the board is not being edited.
                view3.setPieceMode(-2);
            }
            updateBoard();
        }
    }

    /**
     * false gives black; true gives red for games the registry marks as red-sided, and white
     * otherwise.
     */
    private int getTurnStringRes() {
        if (!getPlayer()) {
            return R.string.black_move;
        }
        EngineRegistry registry = EngineRegistry.INSTANCE;
        GameEngine engine = engineManager.getOwner();
        return registry.isRedSide(engine == null ? null : Integer.valueOf(engine.getGameId()))
                ? R.string.red_move : R.string.white_move;
    }

    /**
     * In timed mode the engine gets the move time in seconds; otherwise it gets the depth set by
     * setDifficulty. Returns null when there is no engine, so no search was started.
     */
    private Unit startSearch() {
        if (timedMode) {
            GameEngine engine = engineManager.getOwner();
            if (engine == null) {
                return null;
            }
            engine.setTimer(getPlayer(), timeLimit);
        } else {
            GameEngine engine = engineManager.getOwner();
            if (engine == null) {
                return null;
            }
            engine.setEngineOption(getPlayer(), depth);
        }
        return Unit.INSTANCE;
    }

    private boolean save() {
        GameEngine engine = engineManager.getOwner();
        if (engine == null) {
            return false;
        }
        GameSaver saver = GameSaver.INSTANCE;
        Context context = getContext();
        Intrinsics.checkNotNull(context);
        ShashkiFragment view = getView();
        Boolean animating = view == null ? null : view.isAnimating();
        // The third argument is the view's animating flag, or autoMove when there is no view.
        // checkNotNull above throws if the presenter has no context.
        return saver.saveGameRecord(context, engine, animating == null ? autoMove : animating);
    }

    /**
     * Reloads the side to move and the legal moves from a running engine. It then either reports a
     * finished game or shows whose turn it is and starts an engine search when needed, and finally
     * highlights the last move, reversi dots and the subtitle.
     */
    private void updateBoard() {
        GameEngine engine = engineManager.getOwner();
        String subtitlePosition = null;
        if (engine == null || !engine.isEngineRunning()) {
            engine = null;
        }
        if (engine == null) {
            return;
        }

        // The list is rebuilt under its own lock so applyMove never sees it half filled.
        synchronized (possibleMoves) {
            Boolean player = engine.getPlayer();
            if (player == null) {
                // With no side to move the method stops before clearing anything, so the previous
                // moves stay.
                return;
            }
            this.player = player;
            possibleMoves.clear();
            // This local array shadows the field; list below still points at the field.
            String[] possibleMoves = engine.getPossibleMoves();
            Collection<DeviceInfoFormatter.Move> list = this.possibleMoves;
            for (String it : possibleMoves) {
                // Each move string is tagged with the game type and the side that will play it.
                list.add(new DeviceInfoFormatter.Move(it, getGameType(), getPlayer()));
            }
        }

        history.reset();

        ShashkiFragment view = getView();
        if (view != null) {
            view.clearHistory();
        }

        ShashkiFragment view2 = getView();
        if (view2 != null) {
            view2.setBoardMode(PieceRules.instance.pieceDirectionFor(getGameType()));
        }

        String[] lastMove = engine.getLastMove();

        Game.GameState state = null;
        // Maps the engine's state string to the enum by name; an unknown string returns early,
        // after the moves were rebuilt but before any status or highlight.
        for (Game.GameState st : Game.GameState.values()) {
            if (Intrinsics.areEqual(st.toString(), engine.getState())) {
                state = st;
                break;
            }
        }
        if (state == null) {
            return;
        }
        // Once true, this is not cleared here; only stopAnalysis resets it.
        analysing = analysing || state == Game.GameState.ENGINE_ANALISE;
        // A game is treated as over only when the state is not PLAY, no legal moves are left and
        // no analysis runs. A PLAY state with no moves takes the else branch.
        if (state != Game.GameState.PLAY && possibleMoves.isEmpty() && !analysing) {
            boolean redSide = false;
            // Example: WHITE_WIN in a red-sided game shows red_win and otherwise shows white_win.
            // Other non-PLAY states, apart from BLACK_WIN and DRAW, show nothing.
            if (state == Game.GameState.WHITE_WIN) {
                GameEngine current = engineManager.getOwner();
                redSide = EngineRegistry.INSTANCE.isRedSide(current == null ? null : Integer.valueOf(current.getGameId()));
            }
            if (redSide) {
                ShashkiFragment view3 = getView();
                if (view3 != null) {
                    view3.showNewGameSnackbar(R.string.red_win);
                }
            } else if (state == Game.GameState.WHITE_WIN) {
                ShashkiFragment view3 = getView();
                if (view3 != null) {
                    view3.showNewGameSnackbar(R.string.white_win);
                }
            } else if (state == Game.GameState.BLACK_WIN) {
                ShashkiFragment view3 = getView();
                if (view3 != null) {
                    view3.showNewGameSnackbar(R.string.black_win);
                }
            } else if (state == Game.GameState.DRAW) {
                ShashkiFragment view3 = getView();
                if (view3 != null) {
                    view3.showNewGameSnackbar(R.string.draw);
                }
            }
        } else {
            ShashkiFragment view3 = getView();
            if (view3 != null) {
                view3.setStatusText(getTurnStringRes());
            }
            if (analysing) {
                ShashkiFragment view4 = getView();
                if (view4 != null) {
                    view4.setTouchEnabled(false);
                }
                // During analysis the engine gets the "time" command and the method returns,
                // skipping the last-move highlight and subtitle.
                sendCommand("time", 0, 0);
                return;
            }
            synchronized (possibleMoves) {
                // Applies the mode chosen by applyMode or setPlayMode before deciding whose turn
                // it is.
                setGameMode(getStage());
                if (isEngineTurn()) {
                    ShashkiFragment view5 = getView();
                    if (view5 != null) {
                        view5.setTouchEnabled(false);
                    }
                    startSearch();
                }
                Unit unit = Unit.INSTANCE;
            }
        }

        if (lastMove != null && lastMove.length != 0) {
            DeviceInfoFormatter.Move lastMove2 = new DeviceInfoFormatter.Move(
                    lastMove[0], getGameType(), !getPlayer());

            ShashkiFragment view6 = getView();
            if (view6 != null) {
                // The origin square is always marked; the destination is marked too except in
                // reversi-like games, where a placement has one square.
                view6.selectSquare(lastMove2.getSquares().get(0), LAST_MOVE_COLOR);
            }

            if (!GameTypesKt.isReversiLike(this)) {
                ShashkiFragment view7 = getView();
                if (view7 != null) {
                    view7.selectSquare(CollectionsKt.last(lastMove2.getSquares()), LAST_MOVE_COLOR);
                }
            }
        }

        if (GameTypesKt.isReversiLike(this)) {
            ShashkiFragment view30 = getView();
            if (view30 != null) {
                Iterable<DeviceInfoFormatter.Move> source = this.possibleMoves;
                // For reversi-like games each legal move is shown as a dot on its first square,
                // coloured by the flag for the side to move; other games clear the dots.
                ArrayList<String> dest = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(source, 10));
                for (DeviceInfoFormatter.Move it : source) {
                    dest.add(it.getSquares().get(0));
                }
                view30.highlightDots(dest, NotationPatterns.instance.selectFlag(getPlayer()));
            }
        } else {
            ShashkiFragment view30 = getView();
            if (view30 != null) {
                view30.highlightDots(CollectionsKt.emptyList(), 0);
            }
        }

        ShashkiFragment view10 = getView();
        if (view10 != null) {
            String moveText;
            // The subtitle shows the last move's notation, or an empty string when there is none.
            if (lastMove == null || (moveText = ArraysKt.firstOrNull(lastMove)) == null) {
                moveText = "";
            }
            if (showPosition) {
                NotationFormatter formatter = NotationFormatter.INSTANCE;
                ShashkiFragment view11 = getView();
                // The status text colour is passed to the formatter, or null if the view
                // disappeared in between.
                subtitlePosition = formatter.format(view11 != null ? Integer.valueOf(view11.getStatusTextColor()) : null,
                        engine.getPosition(), engine.getGameId());
            }
            view10.setSubtitleText(moveText, subtitlePosition);
        }
    }

    /**
     * Undoes on behalf of the user and returns whether the user's side is to move afterwards. It
     * refuses while busy or without a running engine, and a half-shown multi-step move is only
     * redrawn rather than undone.
     */
    private boolean revertMoves() {
        if (isGameOver() || !isConnected()) {
            return false;
        }

        synchronized (possibleMoves) {
            // A search in progress is stopped first so the engine does not answer a position that
            // is about to change.
            if (isEngineTurn()) {
                GameEngine engine = getEngine().getOwner();
                if (engine != null)
                    engine.stop();
            }
            possibleMoves.clear();
            Unit unit = Unit.INSTANCE;
        }

        // Some steps of a move are already animated, so only the display is rolled back by
        // redrawing the engine's unchanged position.
        if (history.getJumpCount() > 0) {
            GameEngine engine = engineManager.getOwner();
            if (engine != null) {
                String position = engine.getPosition();
                if (position != null)
                    setPosition(position, false, true);
            }
            return true;
        }

        GameEngine engine = engineManager.getOwner();
        if (engine != null) {
            int id = engine.getGameId();
            // After an undo the game no longer matches its last save, so the save id is dropped.
            GameSaver.INSTANCE.clearLastSaveId(id);
        }

        // In manual mode exactly one move is undone.
        if (gameMode == 0) {
            GameEngine engine2 = engineManager.getOwner();
            boolean res = engine2 != null && engine2.undo();

            UpdateEventBus.INSTANCE.emitUpdateHistory();
            GameEngine engine1 = engineManager.getOwner();
            String position = engine1 == null ? null : engine1.getPosition();
            if (position == null) {
                return false;
            }
            setPosition(position, false, true);
            return res;
        }

        GameEngine historyOwner = engineManager.getOwner();
        String[] moves;
        // With a non-null but empty engine history there is nothing to undo, so the board is only
        // refreshed.
        if (historyOwner != null && (moves = historyOwner.getHistory()) != null && moves.length == 0) {
            updateBoard();
            return false;
        }

        // The user's side is the one the engine does not play: true in mode 2, false otherwise.
        // Example in mode 1: undoing the engine's reply leaves true to move, and one more undo
        // leaves false, where the loop stops.
        boolean player = gameMode == 2;
        GameEngine current;
        // undo until it is the user's side to move again
        do {
            GameEngine undoEngine = engineManager.getOwner();
            if (undoEngine == null || !undoEngine.undo()) {
                // The loop also stops when the engine cannot undo any further, e.g. at the start
                // position.
                break;
            }
            current = engineManager.getOwner();
        } while (current == null || !Intrinsics.areEqual(Boolean.valueOf(player), current.getPlayer()));

        ShashkiFragment view1 = getView();
        if (view1 != null) {
            view1.setTouchEnabled(true);
        }
        UpdateEventBus.INSTANCE.emitUpdateHistory();
        {
            GameEngine engine1 = engineManager.getOwner();
            String position = engine1 == null ? null : engine1.getPosition();
            if (position != null) {
                setPosition(position, false, true);
            } else {
                return false;
            }
        }
        GameEngine engine2 = engineManager.getOwner();
        // true only if the loop actually reached the user's side.
        return engine2 != null ? Intrinsics.areEqual(Boolean.valueOf(player), engine2.getPlayer()) : false;
    }

    public final MoveListAdapter.Host getMoveListener() {
        return this;
    }

    @Override
    public DeviceInfoFormatter.Move popMove() {
        // Returns a move only after applyMove has narrowed the list to the single chosen move;
        // otherwise returns null.
        return possibleMoves.size() == 1 ? possibleMoves.get(0) : null;
    }

    public final boolean isFinished2() {
        return finished;
    }

    @Override
    public boolean canUndo() {
        return interactive;
    }

    @Override
    public void setPosition(String notation) {
        // Notation chosen by the user is ignored while the engine is to move; a null notation is
        // also ignored.
        if (!isEngineTurn() && notation != null) {
            applyMove(notation);
        }
    }

    public final boolean isAnalysing() {
        return analysing;
    }

    public final boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        return menuController.onMenuItemSelected(item);
    }

    @Override
    public void reset() {
        Fragment fragment = getView();
        // The history is cleared only when the fragment is attached to its activity.
        if (fragment != null && fragment.isAdded()) {
            executeAction(() -> {
                ShashkiFragment view1 = getView(this);
                if (view1 != null) {
                    view1.clearHistory();
                }
                return Unit.INSTANCE;
            });
        }
    }

    @Override
    public boolean isAwaitingAnswer() {
        return multiplayer;
    }

    /**
     * In play with a running engine, resets the engine. A multiplayer engine only shows a request
     * message; otherwise the engine's own start position is used. When editing or not connected, a
     * freshly created game of the same id supplies the start position.
     */
    public final void startGame() {
        GameEngine engine = engineManager.getOwner();
        if (engine == null) {
            return;
        }
        String options = null;
        if (!isFinished() && isConnected()) {
            engine.reset();
            if (EngineRegistry.INSTANCE.isMultiplayerEngine(engine.getGameId())) {
                ShashkiFragment view1 = getView();
                if (view1 != null) {
                    view1.showMessage(R.string.request_game);
                }
                return;
            }
            UpdateEventBus.INSTANCE.emitUpdateHistory();
            options = engine.getStartPosition();
        }
        // A busy (won) game is unlocked when a new one starts.
        if (isGameOver()) {
            ShashkiFragment view1 = getView();
            if (view1 != null) {
                view1.setTouchEnabled(true);
            }
            setBusy(false);
        }
        GameSaver.INSTANCE.clearLastSaveId(engine.getGameId());
        String position = options == null ? EngineRegistry.INSTANCE
                .createGame(engine.getGameId()).getStartPosition() : options;
        Intrinsics.checkNotNullExpressionValue(position, "position ?: Engines.getP\u2026rvice.type).startPosition");
        setPosition(position, false, false);
    }

    @Override
    public void deleteAll() {
        ShashkiFragment view = getView();
        if (view != null) {
            view.clearPieces();
        }
    }

    /**
     * Shown only while analysing or for results starting with "pv" and longer than three
     * characters. The first three characters are cut from the displayed line, e.g. "pv a3b4" gives
     * "a3b4", while the hints are parsed from the uncut string.
     */
    public final void showEngineResult(String move, int score, int depth, double time) {
        Intrinsics.checkNotNullParameter(move, "move");
        boolean pv = StringsKt.startsWith(move, "pv", false) && move.length() > 3;
        if (analysing || pv) {
            String line;
            if (pv) {
                line = move.substring(3);
                Intrinsics.checkNotNullExpressionValue(line, "this as java.lang.String).substring(startIndex)");
            } else {
                line = move;
            }
            ShashkiFragment view = getView();
            if (view != null) {
                StringCompanionObject companion = StringCompanionObject.INSTANCE;
                Context context = getContext();
                Intrinsics.checkNotNull(context);
                String format = context.getString(R.string.pv_format);
                Intrinsics.checkNotNullExpressionValue(format, "context()!!.getString(R.string.pv_format)");
                // The format arguments are the line, score, time and depth, in that order.
                String format2 = String.format(format, Arrays.copyOf(new Object[]{line, Integer.valueOf(score), Double.valueOf(time), Integer.valueOf(depth)}, 4));
                Intrinsics.checkNotNullExpressionValue(format2, "format(format, *args)");
                view.setSubtitleText(format2, null);
            }
            ShashkiFragment view2 = getView();
            if (view2 != null) {
                view2.setHints(PvParser.INSTANCE.parseVariation(getPlayer(), move, getGameType()));
            }
        }
    }

    /**
     * first selects mode 1 and otherwise mode 2, and the mode is written to both gameMode and
     * stage. The board is rotated when first differs from the registry's player side. The redraw
     * with updateEngine leads to updateBoard, which may start the engine's search. The counter
     * appears only for games with time control.
     */
    public final Disposable setPlayMode(final boolean first) {
        return executeAction(() -> {
            setGameMode(first ? 1 : 2);
            setStage(getGameMode());
            {
                GameEngine engine = getEngine().getOwner();
                if (engine != null) {
                    int id = engine.getGameId();
                    GameSaver.INSTANCE.clearLastSaveId(id);
                }
            }
            ShashkiFragment view = getView(this);
            if (view != null) {
                GameEngine engine = getEngine().getOwner();
                view.setBoardRotated(first != EngineRegistry.INSTANCE
                        .isPlayerSide(engine == null ? null : Integer.valueOf(engine.getGameId())));
            }
            {
                GameEngine engine = getEngine().getOwner();
                String position = engine == null ? null : engine.getPosition();
                if (position == null) {
                    // Without an engine position the setup stops here, before the counter is
                    // shown.
                    return Unit.INSTANCE;
                }
                setPosition(position, true, false);
            }
            {
                GameEngine engine = getEngine().getOwner();
                if (engine != null && EngineRegistry.INSTANCE.supportsTimeControl(engine.getGameId())) {
                    ShashkiFragment view1 = getView(this);
                    if (view1 != null) {
                        view1.showCounter();
                    }
                }
            }
            return Unit.INSTANCE;
        });
    }

    public final void prepareMenu(Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        menuController.updateMenu(menu);
    }

    public final void saveGameAndNotify() {
        // save() runs on the io scheduler; false results are filtered out, so the snackbar appears
        // only after a successful save.
        Observable<Boolean> saved = Observable.fromCallable(() -> callSave(this))
                .subscribeOn(Schedulers.io())
                .filter(it -> isTrue(it));
        subscribeObservable(saved, it -> {
            ShashkiFragment view1 = getView(this);
            if (view1 != null) {
                view1.showSavesSnackbar();
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Always records the requested mode as stage. Everything else applies at once only for mode 0,
     * or when the engine is not to move and no move is half shown; otherwise updateBoard applies
     * it later.
     */
    public final Disposable applyMode(int value) {
        return executeAction(() -> {
            synchronized (movesOf(this)) {
                setStage(value);
                // isEngineTurnOf here still uses the old gameMode, because setGameMode runs only
                // inside this branch.
                if (!(value != 0 && (isEngineTurnOf(this) || historyOf(this).getJumpCount() != 0))) {
                    setGameMode(value);
                    if (isEngineTurnOf(this) || value == 0)
                        for (DeviceInfoFormatter.Move it : possibleMoves) {
                            it.setEnabled(true);
                        }
                    ShashkiFragment view = getView(this);
                    if (view != null) {
                        view.setTouchEnabled(!isEngineTurnOf(this));
                    }
                    ShashkiFragment view1 = getView(this);
                    if (view1 != null) {
                        view1.clearHistory();
                    }
                    // Without a running engine only the view is updated.
                    if (!isConnected()) {
                        return Unit.INSTANCE;
                    }
                    // Manual mode stops any engine search; otherwise a search starts if the engine
                    // is now to move.
                    if (value == 0) {
                        GameEngine engine = getEngine().getOwner();
                        if (engine != null) {
                            engine.stop();
                        }
                    } else if (isEngineTurnOf(this)) {
                        runStartSearch(this);
                    }
                }
                return Unit.INSTANCE;
            }
        });
    }

    public final void setDifficulty(int value) {
        // Search depth passed to the engine by startSearch when timed mode is off.
        depth = value;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Releases the sound loaded in the constructor and removes all of the receiver's
        // registrations.
        SoundPlayer.INSTANCE.release();
        broadcastManager.unregisterReceiver(moveReceiver);
    }

    public final void setStage(int value) {
        this.stage = value;
    }

    public final void setGameMode(int i) {
        this.gameMode = i;
    }

    public final void setMoveTime(int seconds) {
        // Seconds passed to the engine's timer by startSearch in timed mode.
        timeLimit = seconds;
    }

    public final void setApproveNew(boolean b) {
        // Read back through isUndoAllowed.
        this.undoAllowed = b;
    }

    @Override
    public int getGameType() {
        EngineRegistry registry = EngineRegistry.INSTANCE;
        GameEngine engine = engineManager.getOwner();
        // The registry's type-name string resource id for the running game, or 0 with no engine;
        // isLegalMove compares it with R.string ids.
        return engine == null ? 0 : registry.getTypeNameRes(engine.getGameId());
    }

    public final Unit setBoardType(String type) {
        Intrinsics.checkNotNullParameter(type, "type");
        ShashkiFragment view = getView();
        if (view != null) {
            view.setBoardType(type);
            return Unit.INSTANCE;
        }
        // null tells the caller there was no view to update.
        return null;
    }

    @Override
    public NamedPieceMap getGame() {
        return rules;
    }

    public void setBusy(boolean b) {
        this.busy = b;
    }

    @Override
    public boolean isGameOver() {
        // Returns the busy flag that onWin sets.
        return this.busy;
    }

    public final Unit markSquare(int value, int color) {
        ShashkiFragment view = getView();
        if (view != null) {
            view.markSquare(value, color);
            return Unit.INSTANCE;
        }
        // null tells the caller there was no view to mark.
        return null;
    }

    public void setEditMode(boolean b) {
        this.editMode = b;
    }

    @Override
    public boolean isAnalysisMode() {
        // Returns the flag set by setSoundEnabled; makeMove uses it to decide whether to play a
        // reaction sound.
        return soundEnabled;
    }

    public void setFastMove(boolean value) {
        // Stores the flag that canUndo returns.
        interactive = value;
    }

    public final void setBoardVariant(PieceRules.BoardVariant value) {
        Intrinsics.checkNotNullParameter(value, "value");
        ShashkiFragment view = getView();
        if (view != null) {
            view.setBoardVariant(value);
        }
    }

    public void setSoundEnabled(boolean value) {
        soundEnabled = value;
    }

    @Override
    public DeviceInfoFormatter.Move getLastMove() {
        // Builds the engine's last move from its first element, attributed to the side that is not
        // to move. Returns null when there is no engine or the move array is empty.
        GameEngine engine = engineManager.getOwner();
        DeviceInfoFormatter.Move move = null;
        if (engine != null) {
            String[] lastMove = engine.getLastMove();
            if (lastMove != null) {
                if (lastMove.length == 0) {
                    lastMove = null;
                }
                if (lastMove != null) {
                    move = new DeviceInfoFormatter.Move(lastMove[0], getGameType(), !getPlayer());
                }
            }
        }
        return move;
    }

    @Override
    public boolean getPlayer() {
        return player;
    }

    @Override
    public boolean isConnected() {
        // Connected means the engine worker is running.
        return engineManager.isRunning();
    }

    public final void setShowMaterial(boolean value) {
        showPosition = value;
    }

    public void setMultiplayer(boolean value) {
        multiplayer = value;
    }

    public void setPieceSet(NamedPieceMap value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Also used when pieces are decoded in setPosition and encoded in applyBoardPosition.
        rules = value;
        ShashkiFragment view1 = getView();
        if (view1 != null) {
            view1.updatePieces();
        }
    }

    /**
     * Stores the rotation as autoMove. During editing the side to move follows it: e.g. value true
     * with the registry's player side true gives player true.
     */
    public final void setRotateBoard(boolean value) {
        this.autoMove = value;
        ShashkiFragment view = getView();
        if (view != null) {
            view.setBoardRotated(value);
        }
        if (isFinished()) {
            EngineRegistry registry = EngineRegistry.INSTANCE;
            GameEngine engine = engineManager.getOwner();
            player = value == registry.isPlayerSide(engine == null ? null : Integer.valueOf(engine.getGameId()));
            ShashkiFragment view2 = getView();
            if (view2 != null) {
                view2.setStatusText(getTurnStringRes());
            }
        }
    }

    @Override
    public boolean isLegalMove(DeviceInfoFormatter.Move move) {
        Intrinsics.checkNotNullParameter(move, "move");
        // A move is accepted if its notation matches the shared pattern, or unconditionally in the
        // four listed game types.
        return DeviceInfoFormatter.Companion.getNotationPattern().matches(move.getNotation())
                || CollectionsKt.listOf(new Integer[]{R.string.type_brazil, R.string.type_jamaican,
                R.string.type_filipino, R.string.type_mozambican}).contains(getGameType());
    }

    public final void setShowMoves(boolean value) {
        // Stores the flag and shows or hides the view's content to match.
        finished = value;
        ShashkiFragment view = getView();
        if (view != null) {
            view.setContentVisible(value);
        }
    }

    public final void setSmoothness(int value) {
        skillLevel = value;
        ShashkiFragment view = getView();
        if (view != null) {
            view.setSmoothness(value);
        }
    }

    /**
     * Queues two actions: the first plays the move and updates the pieces it affects, the second
     * runs updateBoard to load the next side's moves.
     */
    @Override
    public void makeMove(final String move) {
        Intrinsics.checkNotNullParameter(move, "move");
        executeAction(() -> {
            // The side that moved is captured before the engine changes it: 1 for true, 0 for
            // false.
            int mover = getPlayer() ? 1 : 0;
            // On the engine's turn the move is not passed to the engine here; touch is only turned
            // back on.
            if (isEngineTurnOf(this)) {
                ShashkiFragment view = getView(this);
                if (view != null) {
                    view.setTouchEnabled(true);
                }
            } else {
                GameEngine engine2 = getEngine().getOwner();
                if (engine2 != null && engine2.makeMove(move)) {
                    UpdateEventBus.INSTANCE.emitUpdateHistory();
                }
            }

            // steps of the last move after its notation
            List<String> list;
            {
                GameEngine engineOwner = getEngine().getOwner();
                String[] strings = engineOwner != null ? engineOwner.getLastMove() : null;
                if (strings != null) {
                    List<String> destination = ArraysKt.toMutableList(strings);
                    if (!destination.isEmpty()) {
                        // The first element is the notation, so dropping it leaves only the steps;
                        // an empty array gives an empty list.
                        destination.remove(0);
                    }
                    list = destination;
                } else {
                    list = null;
                }
            }

            if (GameTypesKt.isReversiLike(this)) {
                ShashkiFragment view2 = getView(this);
                if (view2 != null) {
                    // Reversi-like boards get the whole step list together with the opposite of
                    // the mover, e.g. mover 1 passes 0.
                    view2.applyMoveList(mover ^ 1, move, list);
                }
            } else if (GameTypesKt.isShogi(this) || GameTypesKt.isShatarLike(this) || GameTypesKt.isXiangqiLike(this)) {
                // For these game families the whole board is redrawn from the engine rather than
                // adjusted piece by piece.
                GameEngine engineOwner = getEngine().getOwner();
                String position = engineOwner == null ? null : engineOwner.getPosition();
                if (position != null) {
                    ShashkiFragment view3 = getView(this);
                    if (view3 != null) {
                        view3.setBoardPosition(position);
                    }
                }
            } else if (!GameTypesKt.isTurkishLike(this)) {
                // Turkish-like games skip this block entirely. For chess-like games, when the last
                // step equals the move's characters at index 2 to 3 (e.g. "e4" of "e2e4"), nothing
                // is removed.
                if (!GameTypesKt.isChessLike(this) || !Intrinsics.areEqual(list != null ? CollectionsKt.lastOrNull(list) : null,
                        move.substring(2, 4))) {

                    if (!GameTypesKt.isTowersLike(this)) {
                        if (list != null) {
                            for (String step : list) {
                                ShashkiFragment view5 = getView(this);
                                if (view5 == null) {
                                    continue;
                                } else {
                                    // Each remaining step marks a square whose piece is removed
                                    // from the board.
                                    view5.removePiece(DeviceInfoFormatter.INSTANCE.formatMove(step, getGameType()));
                                }
                            }
                        }
                    } else {
                        ShashkiFragment view7 = getView(this);
                        if (view7 != null) {
                            String substring = move.substring(move.length() - 2);
                            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String).substring(startIndex)");
                            Intrinsics.checkNotNull(list);
                            // Tower games show the capture at the move's last two characters
                            // instead of removing pieces; checkNotNull throws if the engine
                            // returned no last move.
                            view7.showCaptured(substring, list);
                        }
                    }
                }
            }

            // sound only for moves with extra steps, not for reversi or chess
            if ((list != null && !list.isEmpty()) && isAnalysisMode() &&
                    !(GameTypesKt.isReversiLike(this) || GameTypesKt.isChessLike(this))) {
                SoundPlayer.INSTANCE.playRandomReaction();
            }
            return Unit.INSTANCE;
        });
        executeAction(() -> {
            refreshBoard(this);
            return Unit.INSTANCE;
        });
    }

    /**
     * Reapplies the stored rotation and smoothness to the new view, restarts the stats tracker and
     * worker, and schedules a reload of the engine state.
     */
    public void attachView(ShashkiFragment view) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.attachView(view);
        statsTracker.start();
        view.setBoardRotated(autoMove);
        view.setSmoothness(skillLevel);
        engineManager.runAsync();
        onBack();
    }

    public final void setTimeControl(boolean value) {
        timedMode = value;
    }

    @Override
    public void clearSelection() {
        // Replays the engine's last move on the view, with each step converted to a board square.
        GameEngine engine = engineManager.getOwner();
        if (engine == null) {
            return;
        }
        String[] lastMove = engine.getLastMove();
        if (lastMove == null || lastMove.length == 0) {
            lastMove = null;
        }
        if (lastMove == null) {
            return;
        }
        final String[] lastMoveArray = lastMove;
        executeAction(() -> {
            ShashkiFragment view = getView(this);
            if (view != null) {
                DeviceInfoFormatter.Move move = new DeviceInfoFormatter.Move(lastMoveArray[0], getGameType(), !getPlayer());
                // Takes the elements after the notation; for a one-element array the range 1..0 is
                // empty, so no steps are replayed.
                String[] strings = ArraysKt.sliceArray(lastMoveArray, new IntRange(1, ArraysKt.getLastIndex(lastMoveArray)));
                ArrayList<String> steps = new ArrayList<>(strings.length);
                for (String s : strings) {
                    steps.add(DeviceInfoFormatter.INSTANCE.formatMove(s, getGameType()));
                }
                view.replayMove(move, steps);
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Stops any Fire game, posts type -1 to the main screen, switches to manual mode and takes the
     * next stage from the stats tracker.
     */
    public final void resetGame() {
        FireGamePresenter.store.clearFireIdAndStop();
        MainPresenter.Companion.postType(-1);
        gameMode = 0;
        stage = statsTracker.getState();
    }

    /**
     * Marks analysis before the engine starts so that arriving results are shown by
     * showEngineResult and taps are ignored.
     */
    public final void startAnalysis() {
        analysing = true;
        ShashkiFragment view1 = getView();
        if (view1 != null) {
            view1.setTouchEnabled(false);
        }
        GameEngine engine = engineManager.getOwner();
        if (engine != null) {
            engine.startAnalise();
        }
        ShashkiFragment view2 = getView();
        if (view2 != null) {
            view2.invalidateOptionsMenu();
        }
    }

    /**
     * Handles the first case that applies: leaving edit mode, stopping analysis, cancelling a
     * multiplayer connection or search, asking to close an active multiplayer game, or undoing
     * moves. Only the last case can return false.
     */
    @Override
    public boolean undoMove() {
        GameEngine engine = engineManager.getOwner();
        String state = engine == null ? null : engine.getState();
        if (isFinished()) {
            setEditMode(false);
            GameEngine engine3 = engineManager.getOwner();
            // checkNotNull throws if editing is on without an engine.
            Intrinsics.checkNotNull(engine3);
            setPosition(engine3.getPosition(), false, false);
        } else if (analysing) {
            stopAnalysis();
        } else if (Intrinsics.areEqual("MP_CONNECTING", state) || Intrinsics.areEqual("MP_SEARCH", state)) {
            GameEngine engine2 = engineManager.getOwner();
            if (engine2 != null) {
                engine2.stop();
            }
        } else {
            if (!isAwaitingAnswer()) {
                return revertMoves();
            } else {
                menuController.showCloseConnectionDialog();
            }
        }
        return true;
    }

    /**
     * null tells the caller there was no engine to connect.
     */
    public final Unit connectDevice(BluetoothDevice device) {
        Intrinsics.checkNotNullParameter(device, "device");
        GameEngine engine = engineManager.getOwner();
        if (engine == null) {
            return null;
        } else {
            engine.connectDevice(device);
            return Unit.INSTANCE;
        }
    }

    /**
     * Enters edit mode, stops the engine, and sets the side to move to whether the view's
     * animating flag equals the registry's player side (false without a view). It then resets the
     * board and unlocks a won game.
     */
    public final void onPlayerChanged() {
        setEditMode(true);
        if (isConnected()) {
            GameEngine engine = engineManager.getOwner();
            if (engine != null)
                engine.stop();
        }

        ShashkiFragment view1 = getView();
        boolean white;
        if (view1 != null) {
            boolean animating = view1.isAnimating();
            GameEngine engine = engineManager.getOwner();
            white = animating == EngineRegistry.INSTANCE.isPlayerSide(
                    engine == null ? null : Integer.valueOf(engine.getGameId()));
        } else {
            white = false;
        }
        player = white;

        ShashkiFragment view2 = getView();
        if (view2 != null) {
            view2.setStatusText(getTurnStringRes());
        }
        ShashkiFragment view3 = getView();
        if (view3 != null) {
            view3.resetBoard();
        }
        if (isGameOver()) {
            ShashkiFragment view4 = getView();
            if (view4 != null) {
                view4.setTouchEnabled(true);
            }
            setBusy(false);
        }
    }

    @Override
    public void sendMessage() {
        executeAction(() -> {
            ShashkiFragment view1 = getView(this);
            if (view1 != null) {
                view1.showMessages();
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Forwards an engine command with two integer values, e.g. "CMD_MP_PLAYER" or "time" with
     * zeros. Returns null when there is no engine.
     */
    public final Unit sendCommand(String command, int val1, int val2) {
        Intrinsics.checkNotNullParameter(command, "cmd");
        GameEngine engine = engineManager.getOwner();
        if (engine == null) {
            return null;
        } else {
            engine.setTimeControl(command, val1, val2);
            return Unit.INSTANCE;
        }
    }

    public final void stopAnalysis() {
        // The flag is cleared before updateBoard so that it takes the normal turn branch and may
        // restart play.
        analysing = false;
        GameEngine engine = engineManager.getOwner();
        if (engine != null) {
            engine.stop();
        }
        ShashkiFragment view1 = getView();
        if (view1 != null) {
            view1.invalidateOptionsMenu();
        }
        ShashkiFragment view2 = getView();
        if (view2 != null) {
            view2.setTouchEnabled(true);
            view2.setHints(CollectionsKt.emptyList());
        }
        updateBoard();
    }

    /**
     * Matches a tapped notation against the enabled legal moves. A match is either made at once
     * (reversi-like) or animated one step at a time; anything else only redraws the engine's
     * position.
     */
    public final void applyMove(String notation) {
        Intrinsics.checkNotNullParameter(notation, "move");
        synchronized (possibleMoves) {
            // Ignored while busy or analysing.
            if (isGameOver() || isAnalysing())
                return;
            DeviceInfoFormatter.Move move = null;
            for (DeviceInfoFormatter.Move move3 : possibleMoves) {
                if (move3.isEnabled() && Intrinsics.areEqual(move3.getNotation(), notation)) {
                    move = move3;
                    break;
                }
            }
            boolean animate = (move != null);
            if (GameTypesKt.isReversiLike(this) && animate) {
                makeMove(notation);
            } else {
                if (animate) {
                    // The list is narrowed to the chosen move, so popMove now returns it.
                    possibleMoves.clear();
                    possibleMoves.add(move);
                    int jump = history.getJumpCount();
                    // Example: squares [a, b, c] with jump 0 animate a to b, and with jump 1
                    // animate b to c. With jump 2, 3 > 3 fails and the board is redrawn.
                    if (move.getSquares().size() > jump + 1) {
                        ShashkiFragment view = getView();
                        if (view != null) {
                            view.animateMove(move.getSquares().get(jump), move.getSquares().get(jump + 1));
                        }
                        return;
                    }
                }
                // An unknown or disabled notation is discarded by redrawing the engine's current
                // position.
                executeAction(() -> {
                    GameEngine engine = getEngine().getOwner();
                    if (engine != null) {
                        String position = engine.getPosition();
                        if (position != null)
                            setPosition(position, false, true);
                    }
                    return Unit.INSTANCE;
                });
            }
        }
    }

    public final int getStage() {
        return stage;
    }

    /**
     * Encodes the edited pieces for the side to move. The engine may accept the result as the new
     * position, which ends editing. Otherwise wrong_position is shown, including when no engine is
     * running or encoding fails. Without a view the method does nothing.
     */
    public final void applyBoardPosition() {
        DeviceInfoFormatter formatter = DeviceInfoFormatter.INSTANCE;
        boolean currentPlayer = getPlayer();
        int gameType = getGameType();
        ShashkiFragment view = getView();
        Iterable<? extends PieceRules.Piece> pieces;
        if (view == null) {
            pieces = null;
        } else {
            pieces = view.getPieces();
        }
        if (pieces == null) {
            return;
        }
        String position = formatter.toPosition(currentPlayer, gameType, pieces, getGame());
        if (position != null && isConnected()) {
            GameEngine engine = engineManager.getOwner();
            if (engine != null && engine.setPosition(position)) {
                UpdateEventBus.INSTANCE.emitUpdateHistory();
                ShashkiFragment view1 = getView();
                if (view1 != null) {
                    view1.invalidateOptionsMenu();
                }
                setEditMode(false);
                GameEngine engine2 = engineManager.getOwner();
                if (engine2 != null) {
                    int id = engine2.getGameId();
                    GameSaver.INSTANCE.clearLastSaveId(id);
                }
                // The position the engine accepted is drawn again; editing ended just above, so
                // this redraw loads the legal moves.
                setPosition(position, false, false);
                return;
            }
        }
        ShashkiFragment view2 = getView();
        if (view2 != null) {
            view2.showMessage(R.string.wrong_position);
        }
    }

    @Override
    public void onBack() {
        // Schedules the same reload of engine state that a READY broadcast triggers.
        executeAction(() -> {
            onEngineReady(this);
            return Unit.INSTANCE;
        });
    }

    public final int getGameMode() {
        return this.gameMode;
    }

    public void detachView(ShashkiFragment view) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Stops the tracker and the worker; attachView starts both again.
        super.detachView(view);
        statsTracker.stop();
        engineManager.stop();
    }

    @Override
    public void selectMove(String notation) {
        // Goes through setPosition(String), so the same engine-turn check applies.
        setPosition(notation);
    }

    public final boolean isUndoAllowed() {
        return undoAllowed;
    }

    @Override
    public void deleteItem(int position) {
        ShashkiFragment view = getView();
        if (view != null) {
            // Selects the piece-palette entry at the given index.
            view.setPieceMode(position);
        }
    }

    public final BoardInputListener getMoveHistory() {
        return history;
    }

    /**
     * Locks the game: no engine search and no touch until startGame or onPlayerChanged clears
     * busy.
     */
    public final void onWin() {
        setBusy(true);
        if (isEngineTurn() && isConnected()) {
            GameEngine engine = engineManager.getOwner();
            if (engine != null) {
                engine.stop();
            }
        }
        ShashkiFragment view1 = getView();
        if (view1 != null) {
            view1.invalidateOptionsMenu();
        }
        ShashkiFragment view2 = getView();
        if (view2 != null) {
            view2.showNewGameSnackbar(R.string.win);
        }
        ShashkiFragment view3 = getView();
        if (view3 != null) {
            view3.setTouchEnabled(false);
        }
        ShashkiFragment view4 = getView();
        if (view4 != null) {
            view4.clearHistory();
        }
    }

    @Override
    public boolean isFinished() {
        return editMode;
    }

    public final AsyncWorker getEngine() {
        return engineManager;
    }

    @Override
    public ArrayList<DeviceInfoFormatter.Move> getPossibleMoves() {
        // Returns the live list, not a copy; this class locks on it whenever it changes it.
        return this.possibleMoves;
    }

    public final GameLoader getStatsTracker() {
        return statsTracker;
    }

    public final boolean isAutoMove() {
        return autoMove;
    }

    /** The board colours as the preference packs them: the dark squares' first (high), the light squares' second. */
    public final void setBoardColors(int dark, int light) {
        ShashkiFragment view = getView();
        if (view != null) {
            // The view takes the light colour first, so the two values are passed in swapped
            // order.
            view.setBoardColors(light, dark);
        }
    }

    /**
     * Without an engine the type is still changing; the next engine's first state sets the board.
     */
    public final boolean isChangingType() {
        return !isConnected();
    }

    public final boolean getShowHints() {
        return showHints;
    }

    public final void setShowHints(boolean value) {
        showHints = value;
    }

    /**
     * Stopping the engine ends the connection, as for a connection attempt in undoMove.
     */
    public final void closeConnection() {
        GameEngine engine = engineManager.getOwner();
        if (engine != null) {
            engine.stop();
        }
    }

    /**
     * Runs on the io thread for saveGameAndNotify; checkNotNullParameter throws on a null
     * presenter.
     */
    private static Boolean callSave(GamePresenter presenter) {
        Intrinsics.checkNotNullParameter(presenter, "this$0");
        return presenter.save();
    }

    /**
     * Unboxes the save result; a null value would throw in the parameter check.
     */
    private static boolean isTrue(Boolean b) {
        Intrinsics.checkNotNullParameter(b, "it");
        return b.booleanValue();
    }

    /**
     * These static helpers give the lambdas above access to private members through the presenter
     * passed in; each only forwards.
     */
    public static final TapMoveHandler historyOf(GamePresenter gamePresenter) {
        return gamePresenter.history;
    }

    public static final ArrayList movesOf(GamePresenter gamePresenter) {
        return gamePresenter.possibleMoves;
    }

    public static final boolean isEngineTurnOf(GamePresenter gamePresenter) {
        return gamePresenter.isEngineTurn();
    }

    public static final void onEngineReady(GamePresenter gamePresenter) {
        gamePresenter.handleEngineState();
    }

    public static final Unit runStartSearch(GamePresenter gamePresenter) {
        return gamePresenter.startSearch();
    }

    public static final void refreshBoard(GamePresenter gamePresenter) {
        gamePresenter.updateBoard();
    }

    public static final ShashkiFragment getView(GamePresenter gamePresenter) {
        return gamePresenter.getView();
    }
}
