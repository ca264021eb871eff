/*
 * Runs engine analysis of one position for a chosen game type and forwards filtered engine info
 * lines to a caller's listener. The constructor queues engine creation on mainExecutor, so game
 * stays null until that task runs, and every method that touches game before then throws an
 * uninitialized-property exception. startWithOptions queues analyse on the single worker thread,
 * which sets the position, starts the engine and polls until the engine leaves ENGINE_ANALISE,
 * then clears the info listener and calls completeListener. Engine callbacks pass through onInfo,
 * which applies the depth and score thresholds and, with stopEarly, queues a stop on mainExecutor.
 * The analysing flag allows one run at a time, and release stops and quits the engine and shuts
 * the worker down.
 */
package cab.shashki.app.service.analysis;

import cab.shashki.app.R;
import cab.shashki.app.db.game.SearchResult;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.service.EngineRegistry.GameKind;
import cab.shashki.cpp.CppGame;

import app.engine.ChessEngine;
import app.engine.Game;
import f.a.engine.EngineGame;
import f.a.engine.GameVariants;

import app.engine.bridge.cfour.AmazonVariant;
import app.engine.bridge.cfour.AntichessVariant;
import app.engine.bridge.cfour.BreakthroughVariant;
import app.engine.bridge.cfour.CFourNotation;
import app.engine.bridge.cfour.CapablancaVariant;
import app.engine.bridge.cfour.ChaturangaVariant;
import app.engine.bridge.cfour.HordesVariant;
import app.engine.bridge.cfour.JanggiVariant;
import app.engine.bridge.cfour.JesonmorVariant;
import app.engine.bridge.cfour.MakrukVariant;
import app.engine.bridge.cfour.MinichessVariant;
import app.engine.bridge.cfour.NightriderVariant;
import app.engine.bridge.cfour.ShatarVariant;
import app.engine.uci.UciEngine;
import app.engine.usi.UsiEngine;
import app.engine.ucci.UcciEngine;

import cab.shashki.othello.ZebraEngine;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MultiAnalysis {
    /**
     * Caller-supplied executor that runs engine creation and the stops queued by onInfo.
     */
    private final ExecutorService mainExecutor;
    /**
     * One thread, so analyse runs never overlap; it is shut down in release.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Called on the worker thread at the end of every analyse run, whether the run finished
     * normally or threw.
     */
    private final Function1<MultiAnalysis, Unit> completeListener;

    /**
     * Assigned by createGame on mainExecutor; stays null if that task has not run yet or threw for
     * an unsupported type.
     */
    private ChessEngine game;

    /**
     * A string resource id; createGame uses it to choose the engine.
     */
    private final int type;
    /**
     * Set under the lock in startWithOptions before the task is queued, so a second start made
     * before the worker picks the task up is still refused; cleared in analyse's finally block.
     */
    private volatile boolean analysing;
    private volatile boolean released;
    /**
     * When true, each info line that passes the onInfo filter queues a stop of the engine.
     */
    private volatile boolean stopEarly;

    /**
     * Thresholds read by onInfo; they are replaced on each start.
     */
    private volatile double minScore;
    private volatile int minDepth;

    /**
     * Non-null only while an analyse run is in progress; onInfo drops lines while it is null.
     */
    private volatile Function1<? super SearchResult, Unit> infoListener;

    /**
     * A single instance handed to the engine when it is created, so it outlives individual runs
     * and reads the current thresholds and infoListener on every call.
     */
    private final ChessEngine.InfoListener listener;

    /**
     * Returns before the engine exists, because creation runs later on mainExecutor.
     */
    public MultiAnalysis(
            int type,
            ExecutorService mainExecutor,
            Function1<? super MultiAnalysis, Unit> completeListener
    ) {
        Intrinsics.checkNotNullParameter(mainExecutor, "mainExecutor");
        Intrinsics.checkNotNullParameter(completeListener, "completeListener");
        this.type = type;
        this.mainExecutor = mainExecutor;
        this.completeListener = (Function1<MultiAnalysis, Unit>) completeListener;

        // Must be assigned before the creation task is queued, because createGame passes
        // unit.listener to every engine.
        this.listener = (depth, multiPV, score, pv) -> onInfo(this, depth, multiPV, score, pv);

        mainExecutor.submit(() -> createGame(this));
    }

    /**
     * Maps type to an engine instance that reports through the shared listener. Most engines are
     * built with 8 as the first argument; ZebraEngine takes only the listener. Any type without a
     * case throws IllegalArgumentException inside the queued task, and game is left unset.
     */
    private static void createGame(MultiAnalysis unit) {
        Intrinsics.checkNotNullParameter(unit, "this$0");
        ChessEngine result;
        switch (unit.type) {
            case R.string.type_shogi: {
                result = new UsiEngine(8, unit.listener);
                break;
            }
            case R.string.type_jesonmor: {
                result = new JesonmorVariant(8, unit.listener);
                break;
            }
            case R.string.type_filipino: {
                // CppGame.get selects a native game by GameKind id; its result is checked for null
                // before it is used.
                result = CppGame.get(GameKind.Filipino.getId(), 8, unit.listener);
                Intrinsics.checkNotNullExpressionValue(result, "get(Engines.Type.Filipino.id, 8, listener)");
                break;
            }
            case R.string.type_jamaican: {
                result = CppGame.get(GameKind.Jamaican.getId(), 8, unit.listener);
                Intrinsics.checkNotNullExpressionValue(result, "get(Engines.Type.Jamaican.id, 8, listener)");
                break;
            }
            case R.string.type_mozambican: {
                result = CppGame.get(GameKind.Mozambican.getId(), 8, unit.listener);
                Intrinsics.checkNotNullExpressionValue(result, "get(Engines.Type.Mozambican.id, 8, listener)");
                break;
            }
            case R.string.type_tanzanian: {
                result = CppGame.get(GameKind.Tanzanian.getId(), 8, unit.listener);
                Intrinsics.checkNotNullExpressionValue(result, "get(Engines.Type.Tanzanian.id, 8, listener)");
                break;
            }
            case R.string.type_czech: {
                result = CppGame.get(GameKind.Czech.getId(), 8, unit.listener);
                Intrinsics.checkNotNullExpressionValue(result, "get(Engines.Type.Czech.id, 8, listener)");
                break;
            }
            case R.string.type_brazil: {
                result = CppGame.get(GameKind.Brazil.getId(), 8, unit.listener);
                Intrinsics.checkNotNullExpressionValue(result, "get(Engines.Type.Brazil.id, 8, listener)");
                break;
            }
            case R.string.type_thai: {
                result = CppGame.get(GameKind.Thai.getId(), 8, unit.listener);
                Intrinsics.checkNotNullExpressionValue(result, "get(Engines.Type.Thai.id, 8, listener)");
                break;
            }
            case R.string.type_portugal: {
                result = CppGame.get(GameKind.Portugal.getId(), 8, unit.listener);
                Intrinsics.checkNotNullExpressionValue(result, "get(Engines.Type.Portugal.id, 8, listener)");
                break;
            }
            case R.string.type_italian: {
                result = CppGame.get(GameKind.Italian.getId(), 8, unit.listener);
                Intrinsics.checkNotNullExpressionValue(result, "get(Engines.Type.Italian.id, 8, listener)");
                break;
            }
            case R.string.type_checkers: {
                result = CppGame.get(GameKind.Checkers.getId(), 8, unit.listener);
                Intrinsics.checkNotNullExpressionValue(result, "get(Engines.Type.Checkers.id, 8, listener)");
                break;
            }
            case R.string.type_pool_checkers: {
                result = CppGame.get(GameKind.Pool.getId(), 8, unit.listener);
                Intrinsics.checkNotNullExpressionValue(result, "get(Engines.Type.Pool.id, 8, listener)");
                break;
            }
            case R.string.type_russian_draughts: {
                result = CppGame.get(GameKind.KestoG.getId(), 8, unit.listener);
                Intrinsics.checkNotNullExpressionValue(result, "get(Engines.Type.KestoG.id, 8, listener)");
                break;
            }
            case R.string.type_xiangqi: {
                result = new UcciEngine(8, unit.listener);
                break;
            }
            case R.string.type_chess: {
                result = new UciEngine(8, unit.listener, false, null, 12, null);
                break;
            }
            case R.string.type_antichess: {
                result = new AntichessVariant(8, unit.listener);
                break;
            }
            case R.string.type_horde: {
                result = new HordesVariant(8, unit.listener);
                break;
            }
            case R.string.type_capablanca: {
                result = new CapablancaVariant(8, unit.listener);
                break;
            }
            case R.string.type_c4: {
                result = new CFourNotation(8, unit.listener);
                break;
            }
            case R.string.type_minichess: {
                result = new MinichessVariant(8, unit.listener);
                break;
            }
            case R.string.type_chaturanga: {
                result = new ChaturangaVariant(8, unit.listener);
                break;
            }
            case R.string.type_shatar: {
                result = new ShatarVariant(8, unit.listener);
                break;
            }
            case R.string.type_makruk: {
                result = new MakrukVariant(8, unit.listener);
                break;
            }
            case R.string.type_janggi: {
                result = new JanggiVariant(8, unit.listener);
                break;
            }
            case R.string.type_bt_chess: {
                result = new BreakthroughVariant(8, unit.listener);
                break;
            }
            case R.string.type_nightrider: {
                result = new NightriderVariant(8, unit.listener);
                break;
            }
            case R.string.type_amazon: {
                result = new AmazonVariant(8, unit.listener);
                break;
            }
            case R.string.type_reversi: {
                result = new ZebraEngine(unit.listener);
                break;
            }
            case R.string.type_international: {
                result = new EngineGame(8, GameVariants.Variant.ScanNormal, unit.listener);
                break;
            }
            case R.string.type_frisian: {
                result = new EngineGame(8, GameVariants.Variant.ScanFrisian, unit.listener);
                break;
            }
            case R.string.type_killer: {
                result = new EngineGame(8, GameVariants.Variant.ScanKiller, unit.listener);
                break;
            }
            case R.string.type_antidraughts: {
                result = new EngineGame(8, GameVariants.Variant.ScanAnti, unit.listener);
                break;
            }
            case R.string.type_bt: {
                result = new EngineGame(8, GameVariants.Variant.ScanBT, unit.listener);
                break;
            }
            default:
                throw new IllegalArgumentException("type doesn't support multi analise");
        }

        // Assigned only after construction succeeded, so a failed case never leaves a partly built
        // engine in game.
        unit.game = result;
    }

    /**
     * Runs on the worker thread and blocks it for the whole analysis.
     */
    private static void analyse(
            MultiAnalysis unit,
            String fen,
            List moves,
            int depth,
            Function1 listener
    ) {
        try {
            Intrinsics.checkNotNullParameter(unit, "this$0");
            Intrinsics.checkNotNullParameter(moves, "$moves");
            Intrinsics.checkNotNullParameter(listener, "$listener");
            unit.analysing = true;
            if (unit.game == null) {
                Intrinsics.throwUninitializedPropertyAccessException("game");
                throw null;
            }
            // The position is loaded before infoListener is installed and before analysis starts.
            EngineRegistry.INSTANCE.setPositionMoves(unit.game, fen, moves, depth, true);
            // Installed after startWithOptions reset the field to null, so delivery covers only
            // this run from startAnalise onward.
            unit.infoListener = listener;
            if (unit.game == null) {
                Intrinsics.throwUninitializedPropertyAccessException("game");
                throw null;
            }
            unit.game.startAnalise();
            // The first poll waits 100 ms and later polls wait 50 ms. For example, an engine that
            // finishes 220 ms after the start is noticed at the 250 ms check (100, 150, 200, 250).
            long delays = 100L;
            // Poll until the engine leaves the analysis state
            while (true) {
                Thread.sleep(delays);

                if (unit.game == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("game");
                    throw null;
                }
                // The loop has no timeout; it ends only when the engine state changes, for example
                // after stop or stopGame.
                if (unit.game.getState() != Game.GameState.ENGINE_ANALISE) {
                    break;
                }

                delays = 50;
            }
        } catch (Throwable thrown) {
            // Any exception, including InterruptedException from sleep, propagates out of the task
            // unchanged after the finally block has run.
            throw rethrow(thrown);
        } finally {
            // Also a run that failed completes. Cleared before completeListener runs, so info
            // lines arriving after completion are dropped instead of delivered to the finished caller.
            unit.infoListener = null;
            unit.analysing = false;
            unit.completeListener.invoke(unit);
        }
    }

    /**
     * Accepts a line when depth reaches minDepth and the score is not below minScore, or when
     * depth is 30 or more regardless of score. With minDepth 5 and minScore 0.5, depth 4 with
     * score 2.0 is dropped, depth 6 with score 0.3 is dropped, and depth 31 with score -1 passes.
     * A NaN score passes the score test, because the comparison is written as not-less-than.
     */
    private static void onInfo(
            MultiAnalysis unit,
            int depth,
            int multiPV,
            double score,
            String pv
    ) {
        Intrinsics.checkNotNullParameter(unit, "this$0");
        if (depth >= unit.minDepth && !(score < unit.minScore) || depth >= 30) {
            Intrinsics.checkNotNullExpressionValue(pv, "pv");
            SearchResult result = new SearchResult(multiPV, depth, score, pv);

            // Read once into a local, because analyse may null the field on another thread between
            // the check and the call.
            Function1 callback = unit.infoListener;
            if (callback != null) {
                callback.invoke(result);
            }

            // Each accepted line queues another stop, so several stops can be waiting on
            // mainExecutor.
            if (unit.stopEarly) {
                (unit.mainExecutor)
                        .submit(() -> stopGame(unit));
            }

        }
    }

    private static void stopGame(MultiAnalysis unit) {
        Intrinsics.checkNotNullParameter(unit, "this$0");
        if (unit.game == null) {
            Intrinsics.throwUninitializedPropertyAccessException("game");
            throw null;
        }
        unit.game.stop();
    }

    /**
     * Synchronized so the check and the set of analysing cannot interleave between callers; the
     * call is silently ignored when the object is released or a run is active. The caller's
     * listener is installed later by analyse, not here.
     */
    public final synchronized void startWithOptions(
            String startFen,
            List<String> moves,
            int depth,
            double minRequiredScoreDelta,
            int minRequiredDepth,
            boolean earlyStop,
            Function1<? super SearchResult, Unit> listener
    ) {
        Intrinsics.checkNotNullParameter(moves, "moves");
        Intrinsics.checkNotNullParameter(listener, "listener");
        if (!this.released && !this.analysing) {
            this.analysing = true;
            this.stopEarly = earlyStop;
            this.minScore = minRequiredScoreDelta;
            this.minDepth = minRequiredDepth;
            this.infoListener = null;
            this.worker.submit(() -> analyse(this, startFen, moves, depth, listener));
        }

    }

    /**
     * Uses a minimum score of 0, a minimum depth of 1 and no early stop, so lines with a negative
     * score are dropped until depth 30.
     */
    public final void startAnalysis(
            String startFen,
            List<String> moves,
            int depth,
            Function1<? super SearchResult, Unit> listener
    ) {
        Intrinsics.checkNotNullParameter(moves, "moves");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.startWithOptions(startFen, moves, depth,  (double) 0, 1, false, listener);
    }

    /**
     * Not synchronized. If the engine has not been created yet, it throws before released is set,
     * so a later call tries again. Once release has succeeded, further calls do nothing.
     */
    public final void release() {
        if (!this.released) {
            if (this.game == null) {
                Intrinsics.throwUninitializedPropertyAccessException("game");
                throw null;
            }
            this.game.stop();
            if (this.game == null) {
                Intrinsics.throwUninitializedPropertyAccessException("game");
                throw null;
            }
            this.game.quit();
            this.worker.shutdown();
            this.released = true;
        }
    }

    @Override
    protected final void finalize() {
        // Releases the engine when the object is collected without an explicit release call.
        this.release();
    }

    /**
     * Ends the current run only indirectly: analyse's poll loop returns once the engine state
     * leaves ENGINE_ANALISE, and then completeListener fires.
     */
    public final void stop() {
        if (this.game == null) {
            Intrinsics.throwUninitializedPropertyAccessException("game");
            throw null;
        }
        this.game.stop();
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so any Throwable is thrown as it is; the RuntimeException
        // return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
