/*
 * Runs an engine analysis of one recorded game on a pool of MultiAnalysis units and saves results
 * through AnaliseDao. startAnalysis marks forced plies, reloads stored results, then moves through
 * states: 1 scores checkpoints every fourth ply, 2 scores every ply of checkpoint ranges where the
 * score swings by 95 or more, and 3 analyses up to six alternative lines where a played move lost
 * more than 50. Games under 30 plies start directly at state 2. Idle units report through
 * UnitFreeListener to onUnitFree, which hands out queued work, publishes progress and advances the
 * state once every unit is idle with nothing left. startFromMove instead runs state 4, tracking
 * one ply on units 0 and 1 and trying changing best moves on units 2 and 3.
 */
package cab.shashki.app.service.analysis;

import android.util.Log;
import android.util.SparseArray;

import cab.shashki.app.R;
import cab.shashki.app.db.AnaliseDao;
import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.db.game.AlterResult;
import cab.shashki.app.db.game.ScoredResult;
import cab.shashki.app.db.game.SearchResult;
import cab.shashki.app.game.AndroidUtils;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.service.EnginesInteractor;
import cab.shashki.app.service.EvalManager;

import com.jakewharton.rxrelay2.BehaviorRelay;

import app.engine.Game;

import io.reactivex.Observable;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Run analise on set of units.
 */

public final class AnalysisPool{

    public static final Companion Companion = new Companion();

    /**
     * Obtained from the database singleton; loaded from in restoreFromDb and written to mostly
     * through the executor.
     */
    private final AnaliseDao entityDao = ShashkiDatabase.Companion.getInstance().analiseDao();

    private final int analysisId;
    private final int engineId;
    private final Integer gameType;
    private final List<MultiAnalysis> units;
    /**
     * Holds units that asked for work and found none, so its size reaching units.size() is what
     * ends a state.
     */
    private final Set<MultiAnalysis> busyUnits;
    /**
     * Single thread that runs start-up work, stop, and the queued database writes in submission
     * order; it is also handed to every unit.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // segments of game that needs improvement
    private final LinkedList<Integer> taskQueue = new LinkedList<>();
    /**
     * Played moves; ply i means the position after the first i moves, so plies run from 0 to
     * moves.size().
     */
    private final List<String> moves = new ArrayList<>();
    /**
     * Plies scored in state 1, in ascending order, used by buildSegments.
     */
    private final List<Integer> checkpoints = new ArrayList<>();
    private final List<IntRange> segments = new ArrayList<>();

    // plies with at most one possible move
    private final Set<Integer> terminalPlies = new LinkedHashSet<>();

    /**
     * One result per ply, indexed by ply, so plies 0 to 399 fit; depth 0 marks a ply not
     * calculated since the last start.
     */
    private final SearchResult[] results = new SearchResult[400];
    /**
     * Ply to full move line of a pending alternative task for state 3; also the lock guarding task
     * hand-out in onUnitFree.
     */
    private final SparseArray<List<String>> alternatives = new SparseArray<>();

    private String startPosition;

    // alternatives
    private final Map<String, AlterResult> entriesByMove = new LinkedHashMap<>();
    /**
     * Best move last seen at the tracked ply in state 4; the empty string means none seen yet.
     */
    private String lastMove = "";
    /**
     * Moves currently analysed by units 2 and 3 in state 4, kept so the same move is not started
     * twice.
     */
    private String lastMoveFirst;
    private String lastMoveSecond;
    /**
     * Which of units 2 and 3 is replaced next once both are in use.
     */
    private int unitTurn = 2;

    /**
     * Denominator for progress: queued tasks plus one per unit.
     */
    private int totalTasks;
    private final BehaviorRelay<Pair<Integer, Float>> progressSubject;

    /**
     * 0 idle, 1 checkpoints, 2 segments, 3 alternatives, 4 single-ply analysis started by
     * startFromMove.
     */
    private int state;
    private int depth = 19;
    private double evalScale = 1.0;

    /**
     * Alternative results by the ply they branch from.
     */
    private final SparseArray<AlterResult> entries = new SparseArray<>();

    public AnalysisPool(final int analysisId, final Integer gameType){
        this.analysisId = analysisId;
        this.gameType = gameType;
        this.engineId = EngineRegistry.INSTANCE.getTypeNameRes(gameType);
        // For example 8 threads give 5 units and 2 threads give 4; at least 4 are needed because
        // state 4 uses units 0 to 3.
        final int unitsCnt = Math.max(4 , AndroidUtils.INSTANCE.getThreads() / 2 + 1);
        units = new ArrayList<>(unitsCnt);
        for(int i = 0; i < unitsCnt; ++i){
            units.add(new MultiAnalysis(engineId, executor, new UnitFreeListener(this)));
        }
        busyUnits = Collections.synchronizedSet(new HashSet<>());
        // Pre-filled so every ply can be read for depth and value before any search reports.
        for(int i = 0; i < 400; ++i){
            results[i] = new SearchResult();
        }
        totalTasks = units.size();
        progressSubject = BehaviorRelay.createDefault(new Pair<>(state, 0.f));
    }

    /**
     * Only stored results at least as deep as the current target are reused; shallower plies are
     * searched again.
     */
    private final void restoreFromDb(){
        // copy from database
        for(final ScoredResult res : entityDao.getAnalise(analysisId)){
            if(res.getDepth() >= depth){
                results[res.getStartDepth()] = new SearchResult(res);
            }
        }
        for(final AlterResult alt : entityDao.getAlter(analysisId)){
            if(alt.getDepth() >= depth){
                entries.put(alt.getFrom(), alt);
            }
        }
    }

    /**
     * Builds state 3 tasks: for each candidate ply, plays the engine's best move instead of the
     * played one, then any forced replies.
     */
    private final void collectAlternatives(final List<Integer> possibleAltPlies){
        final Game engine = EngineRegistry.INSTANCE.createGame(engineId);
        // Reset because state 3 counts these plies plus one per unit.
        totalTasks = possibleAltPlies.size() + units.size();
        // Plies that already have a restored alternative are not searched again.
        for(final int p : possibleAltPlies.stream().filter(i -> entries.indexOfKey(i) < 0).collect(Collectors.toList())){
            final String bestMove = bestMoveAt(p, engine);
            // No alternative when the best move is the move actually played or the engine rejects
            // it.
            if(Objects.equals(bestMove, moves.get(p)) || !engine.makeMove(bestMove)){
                continue;
            }
            while(engine.getPossibleMoves().length == 1){
                engine.makeMove(ArraysKt.single(engine.getPossibleMoves()));
            }
            // Locked because onUnitFree reads alternatives from unit threads.
            synchronized(alternatives){
                alternatives.put(p, ArraysKt.toList(engine.getHistory()));
            }
        }
    }

    /**
     * Walks consecutive checkpoint pairs and groups runs of sharp changes (absolute score 95 or
     * more) into segments. With checkpoints 0, 4, 8, 12 and scores 10 for 0-4, 120 for 4-8 and 20
     * for 8-12, the segment 4..8 is recorded and totalTasks grows by 5.
     */
    private final void buildSegments(){
        // collect segments of checkpoints where the score changes sharply
        int left = -1, mid = -1;

        totalTasks = units.size();
        for (final int right : checkpoints){
            if(left != -1){
                if(mid != -1){
                    final int score = Math.abs(segmentScore(new IntRange(mid, right)));
                    // A calm pair after a sharp one closes the segment at mid and starts a new
                    // left end at right.
                    if(score < 95){
                        segments.add(new IntRange(left, mid));
                        totalTasks += mid - left + 1;
                        left = right;
                        mid = -1;
                        continue;
                    } else {
                        mid = right;
                        continue;
                    }
                } else if(Math.abs(segmentScore(new IntRange(left, right))) >= 95){
                    mid = right;
                    continue;
                }
            }
            left = right;
        }

        // A run still open after the last checkpoint is closed here.
        if(mid != -1){
            segments.add(new IntRange(left, mid));
            totalTasks += mid - left + 1;
        }

        // Plies already scored, such as the checkpoints themselves, and forced plies are not
        // queued.
        for(final IntRange segment : segments){
            for(final int pos : segment){
                if(!terminalPlies.contains(pos) && results[pos].getDepth() == 0){
                    taskQueue.add(pos);
                }
            }
        }
    }

    /**
     * Called from onUnitFree while it holds the alternatives lock; the nested onUnitFree calls
     * re-enter that same lock.
     */
    private final void advanceState(){
        Log.d("Pool", "state complete " + state);
        // Cleared so the next state counts idle units from zero.
        busyUnits.clear();
        switch(state){
            case 1:
                state = 2;
                buildSegments();
                for(final MultiAnalysis unit : units){
                    onUnitFree(unit);
                }
                return;
            case 2:
                state = 3;
                collectAlternatives(selectAlternatives());
                for(final MultiAnalysis unit : units){
                    onUnitFree(unit);
                }
                return;
            // States 3 and 4 end the run and publish idle with zero progress.
            case 3:
            case 4:
                state = 0;
                progressSubject.accept(new Pair<>(state, 0.f));
                return;
        }
    }

    void onUnitFree(final MultiAnalysis unit){
        // States 0 and 4 hand out no work.
        if(state < 1 || state >= 4) return;
        final boolean isAltTask = state == 3;
        int pos;
        List<String> moves = CollectionsKt.emptyList();
        synchronized(alternatives){
            busyUnits.add(unit);
            // Pending count is units not yet idle plus queued tasks; with 4 units and 10 queued
            // checkpoints, total 14, the first call gives 1 - 13/14.
            progressSubject.accept(new Pair<>(state, 1 - (float)(units.size() - busyUnits.size() + taskQueue.size()) / totalTasks));
            // The && binds tighter than ||, so each state checks only its own queue.
            if(isAltTask && alternatives.size() == 0 || !isAltTask && taskQueue.isEmpty()){
                // Only the unit that makes the idle set complete advances the state; others just
                // stay idle.
                if(busyUnits.size() == units.size()){
                    // complete state
                    advanceState();
                }
                return;
            }
            // The unit gets a task, so it no longer counts as idle.
            busyUnits.remove(unit);
            if(isAltTask){
                pos = alternatives.keyAt(0);
                moves = alternatives.valueAt(0);
                alternatives.removeAt(0);
            } else {
                pos = taskQueue.removeFirst();
            }
            Log.d("Pool", "tasks " + taskQueue);
        }

        if(isAltTask) startAlter(unit, pos, moves); else startSearch(unit, pos);
    }

    /**
     * Analyses the position at the end of the alternative line; each reported result replaces the
     * stored alternative unless that one is deeper.
     */
    private final void startAlter(final MultiAnalysis analysis, final int start, final List<String> histAtLong){
        analysis.startWithOptions(this.startPosition, histAtLong, histAtLong.size(), evalScale, depth, true,
            new Function1<SearchResult, Unit>(){
                @Override
                public Unit invoke(final SearchResult result){
                    final AlterResult r = entries.get(start);
                    if((r == null ? 0 : r.getDepth()) > result.getDepth()){
                        return Unit.INSTANCE;
                    }
                    // The stored end ply is the first non-forced ply after start.
                    int next = start + 1;
                    while(terminalPlies.contains(next)){
                        ++next;
                    }
                    final AlterResult alter = new AlterResult(analysisId, start, next, histAtLong, result);
                    entries.put(start, alter);
                    Log.d("Pool", "alter " + start + " [" + CollectionsKt.getOrNull(moves, start) + "] -> " + alter.getAlterText() + ":\n " + alter);
                    executor.submit(() -> {
                        entityDao.insertAlter(alter);
                    });
                    return Unit.INSTANCE;
                }
            });
    }

    /**
     * Searches the played position at ply start and keeps any result at least as deep as the
     * stored one.
     */
    private final void startSearch(final MultiAnalysis analysis, final int start){
        // Held in a Ref because the callback lambda needs an effectively final variable.
        final Ref.IntRef next = new Ref.IntRef();
        next.element = start + 1;
        while(terminalPlies.contains(next.element)){
            ++next.element;
        }
        analysis.startWithOptions(this.startPosition, moves, start, evalScale, depth, true,
           new Function1<SearchResult, Unit>(){
            @Override
            public Unit invoke(final SearchResult result){
                if(results[start].getDepth() <= result.getDepth()){
                    results[start] = result;
                    Log.d("Pool", "result " + start + " [" + CollectionsKt.getOrNull(moves, start) + "]: " + results[start]);
                    executor.submit(() -> {
                        entityDao.insertAnalise(new ScoredResult(analysisId, start, next.element, result));
                    });
                }
                return Unit.INSTANCE;
            }
           });
    }

    /**
     * Picks every fourth ply, moving forward past forced plies, then adds the last non-forced ply.
     * With 10 moves and ply 4 forced, checkpoints are 0, 5, 9 and then 10 if it is not forced.
     */
    private final void collectCheckpoints(){
        // start positions
        for(int i = 0; i <= moves.size(); i += 4){
            while(terminalPlies.contains(i)){
                ++i;
                // Stepping past the game end leaves no further checkpoint, including the final
                // one.
                if(i > moves.size()){
                    return;
                }
            }
            checkpoints.add(i);
            if(results[i].getDepth() < depth){
                // not calculated at this depth
                taskQueue.add(i);
            }
        }

        final int lastPos = moves.size();
        // The final ply is already queued as a regular checkpoint.
        if(taskQueue.contains(lastPos)){
            return;
        }
        int i = lastPos;
        while(terminalPlies.contains(i)){
            // Walking back stops at the start or at a ply already queued.
            if(--i < 0 || taskQueue.contains(i)){
                return;
            }
        }
        checkpoints.add(i);
        if(results[i].getDepth() < depth){
            taskQueue.add(i);
        }
    }

    /**
     * Returns false without changes when another run is active; the actual work runs later on the
     * executor.
     */
    public final boolean startAnalysis(final int depth, final String startPosition, final List<String> moves){
        if(!tryStart(1, startPosition, moves)) return false;
        this.depth = depth;
        alternatives.clear();
        segments.clear();
        checkpoints.clear();
        busyUnits.clear();
        executor.submit(() -> {
            markTerminalPlies();
            restoreFromDb();

            // find segments;
            final int totalTasks;
            // Short games skip checkpoints and queue every ply directly in state 2.
            if(this.moves.size() < 30){
                // too short, run checks on each ply
                state = 2;
                for(int i = 0 ; i <= this.moves.size(); ++i){
                    if(!terminalPlies.contains(i) && results[i].getDepth() < this.depth){
                        taskQueue.add(i);
                    }
                }
                if(!taskQueue.isEmpty()){
                    segments.add(new IntRange(taskQueue.getFirst(), taskQueue.getLast()));
                }
                // Non-forced positions; with 20 moves and 2 forced plies this is 21 - 2 = 19.
                totalTasks = this.moves.size() - terminalPlies.size() + 1;
            } else {
                collectCheckpoints();
                totalTasks = checkpoints.size();
            }
            // Each unit counts as one task until it reports idle with nothing to do.
            this.totalTasks = totalTasks + units.size();
            progressSubject.accept(new Pair<>(state, 0.f));
            for(final MultiAnalysis unit : units){
                onUnitFree(unit);
            }
        });
        return true;
    }

    /**
     * The relay replays the latest state and fraction to each new subscriber.
     */
    public final Observable<Pair<Integer, Float>> getProgress(){
        return progressSubject;
    }

    /**
     * Updates the best move at ply last from its current result and starts analysing that move on
     * unit 2 or 3; results at depth 7 or less are ignored.
     */
    private final void playMove(final int last, final int place){
        if(results[last].getDepth() <= 7) return;
        final Game engine = EngineRegistry.INSTANCE.createGame(engineId);
        final String newMove = bestMoveAt(last, engine);
        if(!Objects.equals(lastMove, newMove)){
            lastMove = newMove;

            // The engine prefers the played move again, so the stored alternative at this ply is
            // deleted.
            if(Objects.equals(newMove, CollectionsKt.getOrNull(moves, last))){
                // back to original track
                entityDao.deleteAlter(analysisId, last);
            } else {
                // Reuses a result cached while this move was not the best.
                final AlterResult alter = entriesByMove.get(lastMove);
                if(alter != null) {
                    entityDao.insertAlter(alter);
                    entries.put(last, alter);
                }
            }
        }

        // Nothing new to start when the move is the played one, is already being analysed, or is
        // rejected.
        if(ArraysKt.contains(new String[]{CollectionsKt.getOrNull(moves, last), lastMoveFirst, lastMoveSecond}, newMove)
                || !engine.makeMove(newMove)) return;

        while(engine.getPossibleMoves().length == 1){
            engine.makeMove(ArraysKt.single(engine.getPossibleMoves()));
        }
        final List<String> history = ArraysKt.toList(engine.getHistory());

        // First new move goes to unit 2, second to unit 3, later ones replace units 2 and 3 in
        // turn, stopping the old search first.
        int which;
        if(lastMoveFirst == null){
            which = 2;
        } else if(lastMoveSecond == null){
            which = 3;
        } else {
            which = unitTurn;
            units.get(which).stop();
            // XOR with 1 alternates between 2 and 3.
            unitTurn ^= 1;
        }
        if(which == 2) lastMoveFirst = newMove;
        else lastMoveSecond = newMove;

        // Results deeper than 7 become the ply's alternative while the move is still the best;
        // otherwise they are only cached by move.
        units.get(which).startAnalysis(startPosition, history, history.size(), new Function1<SearchResult, Unit>(){
            @Override
            public Unit invoke(final SearchResult res){
                final AlterResult r = entriesByMove.get(newMove);
                if((r == null ? 0 : r.getDepth()) > res.getDepth() || res.getDepth() <= 7){
                    return Unit.INSTANCE;
                }
                final AlterResult alter = new AlterResult(analysisId, last, place, history, res);
                Log.d("Pool", "alter " + last + " [" + CollectionsKt.getOrNull(moves, last) + "] -> " + alter.getAlterText() + ":\n " + alter);
                if(Objects.equals(lastMove, newMove)){
                    entries.put(last, alter);
                    executor.submit(() -> {
                        entityDao.insertAlter(alter);
                    });
                } else {
                    entriesByMove.put(newMove, alter);
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Searches the tracked ply on unit 0, storing results with end ply place.
     */
    private final void searchRest(final int last, final int place, final MultiAnalysis all){
        busyUnits.remove(all);
        all.startAnalysis(startPosition, moves, last, new Function1<SearchResult, Unit>(){
            @Override
            public Unit invoke(final SearchResult result){
                if(results[last].getDepth() <= result.getDepth()){
                    results[last] = result;
                    Log.d("Pool", "result " + last + " [" + CollectionsKt.getOrNull(moves, last) + "]: " + results[last]);
                    executor.submit(() -> {
                        entityDao.insertAnalise(new ScoredResult(analysisId, last, place, result));
                    });
                    // Re-checked after each accepted result so the best move follows the deepening
                    // search.
                    playMove(last, place);
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Searches the ply after the tracked move on unit 1 and stores it against the next non-forced
     * ply.
     */
    private final void analyseAhead(final int last, final MultiAnalysis all){
        final Ref.IntRef next = new Ref.IntRef();
        next.element = last + 1;
        while(terminalPlies.contains(next.element)){
            ++next.element;
        }
        // No later non-forced ply: the end ply is the game length after playing out forced moves
        // from the final position.
        if(next.element > moves.size()){
            // last move
            final Game engine = EngineRegistry.INSTANCE.restoreGame(engineId, startPosition, moves);
            while(engine.getPossibleMoves().length == 1){
                engine.makeMove(ArraysKt.single(engine.getPossibleMoves()));
            }
            next.element = engine.getHistory().length;
        }
        busyUnits.remove(all);
        all.startAnalysis(this.startPosition, moves, last, new Function1<SearchResult, Unit>(){
            @Override
            public Unit invoke(final SearchResult result){
                if(results[last].getDepth() <= result.getDepth()){
                    results[last] = result;
                    Log.d("Pool", "result move after " + result);
                    executor.submit(() -> {
                        entityDao.insertAnalise(new ScoredResult(analysisId, last, next.element, result));
                    });
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Claims the pool for a new run, then resets the game and every per-ply result.
     */
    private boolean tryStart(final int newState, final String pos, final List<String> moves){
        // The check and set of state happen together under the lock, so only one caller can leave
        // state 0.
        synchronized(this){
            if(this.state != 0) return false;
            this.state = newState;
        }
        this.startPosition = pos;
        this.moves.clear();
        this.moves.addAll(moves);
        // Depth 0 on each slot marks every ply uncalculated.
        for(final SearchResult r : results){
            r.clearDepth();
        }
        entries.clear();
        return true;
    }

    /**
     * Returns false when the pool is busy or the chosen ply is forced.
     */
    public final boolean startFromMove(final String startPosition, final List<String> moves, final int place){
        if(!tryStart(4, startPosition, moves)) return false;
        // Depth 1 lets restoreFromDb reuse any stored result of depth 1 or more.
        this.depth = 1;
        unitTurn = 2;
        lastMoveFirst = lastMoveSecond = null;
        // Run on the caller thread so a forced ply is rejected before returning.
        markTerminalPlies();
        // first search existing alternative
        // then new moves
        if(terminalPlies.contains(place)){
            // Resets the state claimed by tryStart so the pool can be started again.
            state = 0;
            return false;
        }

        entriesByMove.clear();
        lastMove = "";
        progressSubject.accept(new Pair<>(state, 0.f));
        executor.submit(() -> {
            int next = place + 1;
            while(terminalPlies.contains(next)){
                ++next;
            }

            restoreFromDb();
            // consider first move
            final AlterResult r = entries.get(place);
            if(r != null) {
                // A restored alternative is indexed by its first space-separated move, matching
                // how playMove looks moves up.
                entriesByMove.put(StringsKt.split(r.getAlterText(), new String[]{" "}, false, 0).get(0), r);
            }

            // The following ply is analysed only when a non-forced ply exists within the game.
            if(next <= this.moves.size()){
                analyseAhead(next, units.get(1));
                playMove(place, next);
            }
            searchRest(place, next, units.get(0));
        });
        return true;
    }

    /**
     * Queued behind pending executor work; afterwards the unit list is empty.
     */
    public final void stop(){
        // release engines
        executor.submit(() -> {
            state = 0;
            for(final MultiAnalysis unit : units){
                unit.release();
            }
            units.clear();
            busyUnits.clear();
            System.gc();
        });
    }

    public final int getAnalysisId(){
        return analysisId;
    }

    /**
     * Positions the engine at ply, then takes the move from the stored result: when the text
     * contains "pv", the second space-separated token, so "pv X Y" gives X; otherwise the whole
     * text.
     */
    private final String bestMoveAt(final int ply, final Game engine){
        EngineRegistry.INSTANCE.setPositionMoves(engine, this.startPosition, this.moves, ply, true);
        final String pv = results[ply].getPv();
        return pv.contains("pv") ? StringsKt.split(pv, new char[]{' '}, false, 0).get(1) : pv;
    }

    /**
     * Change in value from start to end, seen from the side to move at start. Values 30 at ply 4
     * and 50 at ply 7 give -50 - 30 = -80.
     */
    private final int segmentScore(final IntRange segment){
        final int start = segment.getFirst();
        final int end = segment.getLast();
        int endValue = results[end].getValue();
        // negate the end value when the plies differ in parity
        if(((end - start) & 1) != 0){
            endValue = -endValue;
        }
        return endValue - results[start].getValue();
    }

    /**
     * Replays the game and marks every ply, including the final position, where at most one move
     * is possible.
     */
    private final void markTerminalPlies(){
        terminalPlies.clear();
        final Game engine = EngineRegistry.INSTANCE.createGame(engineId);
        if(startPosition != null) engine.setPosition(startPosition);
        engine.getPlayer();
        for(int i = 0 ; i < moves.size(); ++i){
            // Shadows the field; the field is read through this.moves.
            final String[] moves = engine.getPossibleMoves();
            if(moves.length <= 1){
                terminalPlies.add(i);
            }
            engine.makeMove(this.moves.get(i));
        }
        if(engine.getPossibleMoves().length <= 1){
            terminalPlies.add(moves.size());
        }
    }

    /**
     * Within each segment, compares neighbouring non-forced plies and keeps the earlier one when
     * the score falls by more than 50; at most the first six are returned.
     */
    private final List<Integer> selectAlternatives(){
        final List<Integer> result = new ArrayList<>();

        final List<List<Integer>> candidates = segments
                .stream().map(CollectionsKt::toList).collect(Collectors.toList());
        for(final List<Integer> positions : candidates){
            int last = -1;
            for(final int pos : positions){
                if(terminalPlies.contains(pos)){
                    continue;
                }
                if(last != -1){
                    IntRange segment = new IntRange(last, pos);
                    int diff = segmentScore(segment);
                    if(diff < -50){
                        result.add(last);
                    }
                }
                last = pos;
            }
        }
        return result.subList(0, Math.min(6, result.size()));
    }

    public static final class Companion{

        /**
         * True for engine types in the fixed list, or for some types only when their evaluation
         * file exists, or for reversi when the engine validator passes.
         */
        public final boolean isSupported(final Integer type){
            final int engId = EngineRegistry.INSTANCE.getTypeNameRes(type);
            return ArraysKt.contains(
                    new Integer[]{ R.string.type_russian_draughts,
                            R.string.type_pool_checkers, R.string.type_thai,
                            R.string.type_portugal, R.string.type_checkers, R.string.type_brazil,
                            R.string.type_italian, R.string.type_chess, R.string.type_czech,
                            R.string.type_tanzanian, R.string.type_jamaican,
                            R.string.type_filipino, R.string.type_mozambican, R.string.type_xiangqi,
                            R.string.type_shogi, R.string.type_janggi, R.string.type_minichess,
                            R.string.type_makruk, R.string.type_antichess, R.string.type_horde,
                            R.string.type_jesonmor, R.string.type_amazon, R.string.type_chaturanga,
                            R.string.type_nightrider, R.string.type_shatar, R.string.type_capablanca,
                            R.string.type_bt_chess, R.string.type_c4
                    }, engId)
                    || engId == R.string.type_international && EvalManager.INSTANCE.getInternationalFile().exists()
                    || engId == R.string.type_killer && EvalManager.INSTANCE.getKillerFile().exists()
                    || engId == R.string.type_bt && EvalManager.INSTANCE.getBreakthroughFile().exists()
                    || engId == R.string.type_frisian && EvalManager.INSTANCE.getFrisianFile().exists()
                    || engId == R.string.type_antidraughts && EvalManager.INSTANCE.getAntiDraughtsFile().exists()
                    || engId == R.string.type_reversi && EnginesInteractor.EngineValidator.isValid();
        }

        private Companion()
        {
        }
    }

}
