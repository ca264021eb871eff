/*
 * Runs an external UCI engine process and drives it while keeping a local chess Game board as the
 * record of the game. Commands are queued on a single-thread executor that writes them to the
 * process's stdin. One reader thread parses stdout: it sets ready and bestMove, records options,
 * and forwards search info to the listener. A second reader thread copies stderr into a shared
 * bounded log. Move requests and analysis claim the engine by setting busy under the object lock,
 * resync its position, send a go command and poll the volatile bestMove and stopped fields. Board
 * changes are sent back to the engine as a start FEN plus the move list.
 */
package app.engine.uci;

import android.util.Log;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.game.BoundedList;
import cab.shashki.app.service.CustomEngineSettings;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.service.NetManager;
import cab.shashki.app.service.NetworkManager;
import cab.shashki.app.service.VariantOptions;

import app.engine.ChessEngine;
import app.engine.Game;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UciEngine implements ChessEngine, UciOptions {

    /**
     * Holds the static getLog accessor for the shared stderr log.
     */
    public static final Companion companion = new Companion(null);

    /**
     * The lazy group keeps option names that contain spaces whole: it stops at the first following
     * " type".
     */
    private static final Regex optionNamePattern = new Regex("option name (.*?) type");
    private static final Regex depthPattern = new Regex(" depth (\\d+)");
    /**
     * Group 1 is the score kind and group 2 the signed number, e.g. " score mate -3" gives "mate"
     * and "-3".
     */
    private static final Regex scorePattern = new Regex(" score (cp|mate) (-?\\d+)");
    private static final Regex timePattern = new Regex(" time (\\d+)");
    /**
     * Captures from "pv" to the end of the line, with the word "pv" itself included.
     */
    private static final Regex pvPattern = new Regex(" (pv .*)");

    /**
     * Shared by every instance, so stderr from all engine processes lands here; readErrors and
     * Companion.getLog synchronize on the list itself.
     */
    private static final BoundedList<String> logLines = new BoundedList<>(256);
    /**
     * Matches ANSI colour escapes such as ESC[31m so they are removed before storing log lines.
     */
    private static final Regex ansiPattern = new Regex("\\x1b\\[[0-9;]*m");

    /**
     * Move legality, history and FEN all come from this board, not from the engine.
     */
    private final Game board;

    /**
     * One thread keeps commands written in the order send was called and keeps blocking pipe
     * writes off the caller's thread.
     */
    private final ExecutorService executor;

    private final Process process;

    private final InputStream input;

    private final OutputStream output;

    /**
     * Null when the mask constructor sets bit 2; info lines are then parsed but dropped.
     */
    private final ChessEngine.InfoListener listener;

    /**
     * Filled by the stdout thread with the full raw "option name" line, keyed by name in
     * announcement order; a repeated name replaces the earlier line.
     */
    private final Map<String, String> options;

    private final EngineType engineType;

    private final boolean useExtraOptions;

    private final int hashSize;

    /**
     * An empty string means no answer yet; the stdout thread writes it, and requestMove and
     * syncPosition poll and clear it.
     */
    private volatile String bestMove;

    /**
     * Guarded by the object lock; while true, makeMove and setPosition are refused and no second
     * search starts.
     */
    private boolean busy;

    /**
     * Polled by every waiting loop; stop, undoMove, resetGame or a failed write set it to end a
     * wait early.
     */
    private volatile boolean stopped;

    /**
     * Set only by the reader on "readyok"; callers clear it before a waitReady that needs a fresh
     * reply.
     */
    private volatile boolean ready;

    /**
     * Info lines are parsed only while this is true, i.e. during startAnalise.
     */
    private boolean analysing;

    private final List<String> command;

    /**
     * The constructor builds the command line, starts the process and both reader threads, then
     * runs the handshake. input, output and options are assigned before the threads start, because
     * readOutput reads input and handleLine writes to options. It throws if the process cannot
     * start or never answers readyok.
     */
    public UciEngine(int hashSize, ChessEngine.InfoListener listener, boolean useExtraOptions, EngineType engine) {
        this.hashSize = hashSize;
        this.listener = listener;
        this.useExtraOptions = useExtraOptions;
        this.engineType = engine;
        List<String> commandTmp = new ArrayList<>();
        if (engine == EngineType.CustomUCI) {
            String path = CustomEngineSettings.INSTANCE.getActiveEnginePath();
            // A custom engine needs a configured path; checkNotNull throws if none is set.
            Intrinsics.checkNotNull(path);
            commandTmp.add(path);
        } else {
            // Bundled engines are native libraries, so the executable is nativeLibraryDir plus the
            // type's path, e.g. "/libstockfish.so".
            String arg = ShashkiApp.Companion.getInstance().getApplicationInfo().nativeLibraryDir + engine.getPath();
            commandTmp.add(arg);
            if (engine == EngineType.LeelaChess0) {
                commandTmp.add("-w");
                String network = NetworkManager.instance.getNetworkPath();
                // When no network path is stored, the literal "<built in>" is passed after "-w".
                if (network == null) network = "<built in>";
                commandTmp.add(network);
            }
        }
        this.command = commandTmp;
        this.board = EngineRegistry.INSTANCE.createGame(R.string.type_chess);
        this.executor = Executors.newSingleThreadExecutor();
        try {
            this.process = new ProcessBuilder(command).start();
        } catch (IOException e) {
            // sneakyThrow lets the IOException escape although the constructor declares no checked
            // exception.
            throw sneakyThrow(e);
        }
        this.input = process.getInputStream();
        this.output = process.getOutputStream();
        this.options = new LinkedHashMap<>();
        this.bestMove = "";
        new Thread(() -> readOutput(this)).start();
        new Thread(() -> readErrors(this)).start();
        // These calls only queue commands; the executor keeps the order uci, setoption lines, uci,
        // ucinewgame, and waitReady blocks until readyok is read back.
        this.send("uci");
        this.applyOptions();
        this.send("uci");
        this.send("ucinewgame");
        this.waitReady();
    }

    public UciEngine(int hashSize, ChessEngine.InfoListener listener, boolean useExtraOptions, EngineType engine, int mask, DefaultConstructorMarker marker) {
        // The mask selects defaults: bit 2 gives a null listener, bit 4 false for extra options
        // and bit 8 Stockfish. For example, mask 10 gives a null listener and Stockfish.
        this(hashSize, (mask & 2) != 0 ? null : listener, (mask & 4) != 0 ? false : useExtraOptions, (mask & 8) != 0 ? EngineType.Stockfish : engine);
    }

    /**
     * Runs until the engine closes stdout or the thread is interrupted; an IOException ends the
     * loop silently.
     */
    private static void readOutput(UciEngine engine) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(engine.input), 8192);
        String line = "";

        try {
            String tmp;
            while ((tmp = reader.readLine()) != null) {
                line = tmp;
                if (!Thread.currentThread().isInterrupted()) {
                    engine.handleLine(line);
                    continue;
                }
                break;
            }
        } catch (IOException ignored) {
        }

    }

    /**
     * Uses the same loop for stderr: each line goes to the Android log and, with colour codes
     * removed, to logLines.
     */
    private static void readErrors(UciEngine engine) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(engine.process.getErrorStream()), 8192);
        String line = "";

        try {
            String tmp;
            while ((tmp = reader.readLine()) != null) {
                line = tmp;
                if (!Thread.currentThread().isInterrupted()) {
                    Log.e("Uci", line);
                    synchronized (logLines) {
                        logLines.add(ansiPattern.replace(line, ""));
                    }
                    continue;
                }
                break;
            }
        } catch (IOException ignored) {
        }

    }

    public static final BoundedList<String> getLogLines() {
        return logLines;
    }

    /**
     * Claims the engine, resyncs its position, sends cmd and polls every 100 ms until a bestmove
     * arrives or stopped is set. It returns the move once the board accepts it. It returns "" when
     * already busy, when no legal moves exist, after a stop, or when the board rejects the move.
     */
    private final String requestMove(String cmd) {
        try {
            synchronized (this) {
                if (this.busy) {
                    return "";
                }

                String[] moves = this.board.getPossibleMoves();
                if (moves.length == 0) {
                    return "";
                }

                this.busy = true;
                this.stopped = false;
            }

            syncPosition();
            this.send(cmd);

            // syncPosition cleared bestMove after its probe, so a non-empty value here is the
            // reply to cmd.
            while (!this.stopped && this.bestMove.length() == 0) {
                Thread.sleep(100L);
            }

            String best = this.bestMove;
            synchronized (this) {
                this.busy = false;
                // A stopped search leaves the board untouched and returns "".
                if (!this.stopped) {
                    if (this.board.makeMove(best)) {
                        this.resendPosition();
                        return best;
                    }
                    Log.e("Uci", "fail 1");
                    // The engine is reset to the board's position even when its move was rejected.
                    this.resendPosition();
                }
                return "";
            }
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Runs on the stdout thread; the branches are tried in order, so a line that contains
     * "bestmove" never reaches option or info parsing.
     */
    private final void handleLine(String line) {
        Log.d("Uci", "read '" + line + "'");
        if (Intrinsics.areEqual(line, "readyok")) {
            this.ready = true;
        } else if (StringsKt.contains(line, "bestmove", false)) {
            // Takes the second space-separated token, e.g. "bestmove e2e4 ponder e7e5" gives
            // "e2e4".
            this.bestMove = (String) StringsKt.split(line, new char[]{' '}, false, 0).get(1);
        } else if (StringsKt.contains(line, "option name", false)) {
            MatchResult optionMatch = optionNamePattern.find(line, 0);
            String name = null;
            if (optionMatch != null) {
                List<String> groups = optionMatch.getGroupValues();
                if (groups != null) {
                    name = groups.get(1);
                }
            }
            if (name == null) {
                return;
            }

            this.options.put(name, line);
        } else if (this.analysing && StringsKt.contains(line, "info ", false)) {
            MatchResult depthMatch = depthPattern.find(line, 0);
            List<String> depthGroups;
            String depthText;
            // Info lines that lack a depth, time, score or pv field are skipped, e.g. "info string
            // ..." lines.
            if (depthMatch == null || (depthGroups = depthMatch.getGroupValues()) == null || (depthText = depthGroups.get(1)) == null) {
                return;
            }
            int depth = Integer.parseInt(depthText);

            MatchResult timeMatch = timePattern.find(line, 0);
            List<String> timeGroups;
            String timeText;
            if (timeMatch == null || (timeGroups = timeMatch.getGroupValues()) == null || (timeText = timeGroups.get(1)) == null) {
                return;
            }
            // engine reports milliseconds, listener gets seconds
            double time = Integer.parseInt(timeText) / 1000.0;

            MatchResult scoreMatch = scorePattern.find(line, 0);
            List<String> scoreGroups = scoreMatch == null ? null : scoreMatch.getGroupValues();
            if (scoreGroups == null) {
                return;
            }
            int score = Integer.parseInt(scoreGroups.get(2));

            MatchResult pvMatch = pvPattern.find(line, 0);
            String pv = null;
            if (pvMatch != null) {
                List<String> pvGroups = pvMatch.getGroupValues();
                if (pvGroups != null) {
                    pv = pvGroups.get(1);
                }
            }
            if (pv == null) {
                return;
            }

            // mate in N is reported as +/-(32000 - N)
            int value = Intrinsics.areEqual(scoreGroups.get(1), "mate") ? -score + (score < 0 ? -32000 : 32000) : score;
            ChessEngine.InfoListener listener = this.listener;
            if (listener != null) {
                listener.onInfo(depth, value, time, pv);
            }
        }

    }

    /**
     * Probes the engine with a very short search; an answer that is not a legal
     * move on the board means the engine's position is out of sync and gets reset.
     */
    private final void syncPosition() throws InterruptedException {
        // bestMove is cleared first so an old answer is not taken as the probe's reply; ready is
        // cleared so waitReady needs a new readyok.
        this.bestMove = "";
        this.ready = false;
        this.waitReady();

        while (true) {
            // Each probe is a 1 ms search; after a reset the outer loop probes again until a legal
            // move comes back or stopped is set.
            this.send("go movetime 1");

            while (true) {
                if (this.stopped) {
                    return;
                }
                Thread.sleep(50L);
                String move = this.bestMove;
                if (move.length() == 0) {
                    continue;
                }

                // The probe's answer is consumed here so the caller's real search starts from an
                // empty bestMove.
                this.bestMove = "";
                String[] moves = this.board.getPossibleMoves();
                if (ArraysKt.contains(moves, move)) {
                    return;
                }
                String fen = this.board.getPosition();
                // Resets the engine to the board's FEN, which also drops the move list from the
                // engine's view.
                this.setFenPosition(fen);
                break;
            }
        }

    }

    private final void setFenPosition(String fen) {
        // ready is cleared so waitReady waits for the readyok that answers these commands.
        this.ready = false;
        this.send("ucinewgame");
        this.send("position fen " + fen);
        this.waitReady();
    }

    /**
     * Queues only and returns before the write happens; a failed write sets stopped so the polling
     * loops end instead of waiting.
     */
    private final void send(String cmd) {
        this.executor.submit(() -> {
            try {
                writeCommand(cmd, this);
            } catch (Exception e) {
                Log.e("Uci", "write failed '" + cmd + "'", e);
                this.stopped = true;
            }
        });
    }

    /**
     * Writes each command as one UTF-8 line ending in "\n" and flushes it at once.
     */
    private static final void writeCommand(String cmd, UciEngine engine) {
        try {
            Log.d("Uci", "write '" + cmd + "'");
            String cmdLine = cmd + "\n";
            byte[] bytes = cmdLine.getBytes(Charsets.UTF_8);
            engine.output.write(bytes);
            engine.output.flush();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Stops any search and replays the game as the start FEN plus history, e.g. "position fen
     * <start> moves e2e4 e7e5". It also clears busy and stopped; every caller holds the object
     * lock.
     */
    private final void resendPosition() {
        this.send("stop");

        String position = "position fen " + this.board.getStartPosition();

        String[] h = this.board.getHistory();
        // A limit of -1 means no truncation, so the "..." marker is never added.
        this.send(h.length == 0 ? position : position + ArraysKt.joinToString(h, " ", " moves ", "", -1, "...", null));
        this.busy = false;
        this.stopped = false;
    }

    /**
     * Sends "isready" every 100 ms; --tries > 0 allows 99 rounds, about 9.9 s. On timeout it kills
     * the process, shuts the executor and throws. ready is not cleared here; callers that need a
     * fresh reply clear it first.
     */
    private final void waitReady() {
        try {
            for (int tries = 100; !this.ready && --tries > 0; Thread.sleep(100L)) {
                this.send("isready");
            }
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }

        if (!this.ready) {
            this.process.destroy();
            this.executor.shutdown();
            throw new RuntimeException("UCI ready timeout");
        }
    }

    /**
     * Builds an ordered map with Hash first, then the variant options. For Stockfish, the NNUE
     * commands are queued before any map entry, with EvalFile before "Use NNUE true". An empty
     * value sends only the option name.
     */
    private final void applyOptions() {
        Map<String, String> settings = new LinkedHashMap<>();

        settings.put("Hash", String.valueOf(this.hashSize));

        if (this.useExtraOptions) {
            settings.putAll(VariantOptions.getOptions$default(VariantOptions.instance, null, 1, null));
        }

        if (this.engineType == EngineType.Stockfish) {
            String net = NetManager.instance.getStoredNetPath();
            String nnueCommand;
            if (net == null) {
                nnueCommand = "setoption name Use NNUE value false";
            } else {
                this.send("setoption name EvalFile value " + net);
                nnueCommand = "setoption name Use NNUE value true";
            }
            this.send(nnueCommand);
        }

        for (Map.Entry<String, String> e : settings.entrySet()) {
            this.send(e.getValue().length() == 0 ? "setoption name " + e.getKey() : "setoption name " + e.getKey() + " value " + e.getValue());
        }

    }

    @Override
    public String artificialIntelligence(int depth) {
        switch (this.engineType) {
            case Stockfish:
                // For example, a requested depth of 4 becomes 7 for Stockfish, 3 for Leela and
                // stays 4 otherwise.
                depth = depth * 3 / 2 + 1;
                break;
            case LeelaChess0:
                depth = depth / 2 + 1;
                break;
            default:
                break;
        }

        return this.requestMove("go depth " + depth);
    }

    @Override
    public String artificialIntelligence(long mSec) {
        // mSec is passed through as the UCI movetime in milliseconds.
        return this.requestMove("go movetime " + mSec);
    }

    @Override
    public Map<String, String> getOptions() {
        // Returns the live map that the stdout thread writes, not a copy.
        return this.options;
    }

    @Override
    protected final void finalize() {
        // Kills the process and stops the command thread when the object is collected.
        this.process.destroy();
        this.executor.shutdown();
    }

    @Override
    public String[] getHistory() {
        return this.board.getHistory();
    }

    @Override
    public String[] getLastMove() {
        return this.board.getLastMove();
    }

    @Override
    public boolean getPlayer() {
        return this.board.getPlayer();
    }

    @Override
    public String getPosition() {
        return this.board.getPosition();
    }

    @Override
    public String[] getPossibleMoves() {
        return this.board.getPossibleMoves();
    }

    @Override
    public String getStartPosition() {
        return this.board.getStartPosition();
    }

    @Override
    public Game.GameState getState() {
        return this.board.getState();
    }

    @Override
    public boolean makeMove(String move) {
        // Refused while a search owns the engine; otherwise the board applies the move and the
        // engine gets the new position.
        synchronized (this) {
            if (!this.busy && this.board.makeMove(move)) {
                this.resendPosition();
                return true;
            }
            return false;
        }
    }

    @Override
    public void quit() {
        // Only queues "quit"; the process and the executor are left as they are.
        this.send("quit");
    }

    @Override
    public void resetGame() {
        // The lock is held during waitReady, so no search can claim the engine meanwhile.
        synchronized (this) {
            this.board.resetGame();
            this.send("ucinewgame");
            this.waitReady();
            // A running search sees stopped, returns "" and clears busy itself.
            this.stopped = this.busy;
        }
    }

    @Override
    public boolean setPosition(String pos) {
        synchronized (this) {
            // The board validates pos first, and the engine gets the same FEN only if the board
            // accepts it.
            if (!this.busy && this.board.setPosition(pos)) {
                this.setFenPosition(pos);
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean startAnalise() {
        try {
            synchronized (this) {
                if (this.busy) {
                    return false;
                }

                String[] moves = this.board.getPossibleMoves();
                if (moves.length == 0) {
                    return false;
                }

                this.busy = true;
                this.analysing = true;
                this.stopped = false;
            }

            this.syncPosition();
            this.send("go infinite");

            while (!this.stopped) {
                Thread.sleep(100L);
            }

            synchronized (this) {
                this.busy = false;
                this.analysing = false;
            }

            return true;
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            // Ends a requestMove wait, whose result is then discarded, as well as a running
            // analysis.
            this.stopped = true;
            this.send("stop");
        }
    }

    @Override
    public boolean undoMove() {
        synchronized (this) {
            boolean wasBusy = this.busy;
            if (this.board.undoMove()) {
                // resendPosition clears busy, so the old value is restored to keep makeMove and
                // setPosition refused until the running search returns.
                this.resendPosition();
                // The running search must end and discard its move.
                this.busy = wasBusy;
                this.stopped = wasBusy;
                return true;
            }
            return false;
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original exception is thrown unchanged; the
        // declared return type allows callers to write throw sneakyThrow(e).
        throw (T) thrown;
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        /**
         * Joins the stored stderr lines with newlines while holding the list's lock, so the reader
         * cannot add lines during the join.
         */
        public final String getLog() {
            synchronized (UciEngine.getLogLines()) {
                return CollectionsKt.joinToString(UciEngine.getLogLines(), "\n", "", "", -1, "...", null);
            }
        }
    }

    /**
     * Each path is appended to nativeLibraryDir; CustomUCI's empty path is not read, since its
     * executable comes from the custom engine settings.
     */
    public static enum EngineType {
        Stockfish("/libstockfish.so"),
        LeelaChess0("/liblc0.so"),
        CustomUCI("");

        private final String path;

        private EngineType(String path) {
            this.path = path;
        }

        public final String getPath() {
            return this.path;
        }
    }
}
