/*
 * Runs a shogi engine binary as a child process and drives it through a line-based text protocol
 * over its stdin and stdout, while a shogi Game object holds the board, move history and legal
 * moves. The constructor launches the process, starts one reader thread each for stdout and
 * stderr, sends the handshake and options, and blocks until the engine reports ready. Commands are
 * written by a single-thread executor in call order. Replies are parsed on the stdout thread into
 * volatile fields that callers poll with short sleeps. Each move is applied to the Game first,
 * then the start position and full move list are resent so the engine follows the Game.
 */
package app.engine.usi;

import android.util.Log;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.game.BoundedList;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.service.VariantOptions;

import app.engine.ChessEngine;
import app.engine.Game;
import app.engine.uci.UciOptions;

import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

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

/** Обертка для интерфейса USI */
public final class UsiEngine implements ChessEngine, UciOptions {
    /**
     * Lazily captures everything up to the first " type", so "option name Hash type spin" yields
     * "Hash".
     */
    private final static Regex optionNameRegex = new Regex("option name (.*?) type");
    private final static Regex depthRegex = new Regex(" depth (\\d+)");
    /**
     * Group 1 is "cp ", "mate " or empty, group 2 the signed number, so a bare " score 35" still
     * matches.
     */
    private final static Regex scoreRegex = new Regex(" score (cp |mate |)(-?\\d+)");
    private final static Regex timeRegex = new Regex(" time (\\d+)");
    private final static Regex pvRegex = new Regex(" (pv .*)");
    /**
     * Shared by all instances and guarded by its own monitor; keeps the latest stderr lines with
     * ANSI colour codes removed.
     */
    private static final BoundedList<String> logBuffer = new BoundedList<>(256);
    private static final Regex ansiRegex = new Regex("\\x1b\\[[0-9;]*m");
    private final List<String> command;
    private final Game mainEngine;
    private final ExecutorService executor;
    private final Process process;
    private final InputStream input;
    private final OutputStream output;
    /**
     * Maps each option name to the full "option name" line the engine printed, filled by the
     * stdout thread.
     */
    private final Map<String, String> options;
    private final EngineVariant variant;
    private final InfoListener listener;
    private final int hashSize;
    private long analysisStart;
    /**
     * Set by the stdout thread from each bestmove line; an empty string means no answer has
     * arrived since it was last cleared.
     */
    private volatile String bestMove;
    private volatile boolean uciOk;
    private volatile boolean ready;
    /**
     * True while a move search or an analysis owns the engine; callers check and set it under the
     * instance lock, so only one runs at a time.
     */
    private boolean searching;
    /**
     * Set by stop, resetGame or undoMove to end the polling loops; a search that sees it set
     * discards its move.
     */
    private volatile boolean stopped;
    private boolean analysing;

    public UsiEngine(int hashSize, InfoListener listener) {
        this.hashSize = hashSize;
        this.listener = listener;
        this.variant = EngineVariant.Fairy;
        command = new ArrayList<>();
        // The executable is the variant's file name appended to the app's native library
        // directory.
        command.add(ShashkiApp.Companion.getInstance().getApplicationInfo().nativeLibraryDir + variant.getPath());
        mainEngine = EngineRegistry.INSTANCE.createGame(R.string.type_shogi);
        executor = Executors.newSingleThreadExecutor();
        try {
            process = new ProcessBuilder(command).start();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        input = process.getInputStream();
        output = process.getOutputStream();
        options = new LinkedHashMap<>();
        bestMove = "";
        // The readers must run before the handshake, because waitUciOk and waitReady only see the
        // flags that handleLine sets.
        new Thread(() -> readStdout(this)).start();
        new Thread(() -> readStderr(this)).start();
        // Sends the variant's handshake, waits for its ok, sends options, repeats the handshake
        // and waits for readyok; either wait throws on timeout after destroying the process.
        send(variant.getCommand());
        waitUciOk();
        sendOptions();
        send(variant.getCommand());
        waitReady();
    }

    /**
     * Feeds each stdout line to handleLine until end of stream or an IO error; interruption is
     * checked only between lines.
     */
    private static void readStdout(UsiEngine u) {
        BufferedReader br = new BufferedReader(new InputStreamReader(u.input), 8192);
        String line = "";
        try {
            while ((line = br.readLine()) != null) {
                if (Thread.currentThread().isInterrupted()) return;
                u.handleLine(line);
            }
        } catch (IOException ignore) {
            return;
        }
    }

    private static void readStderr(UsiEngine u) {
        BufferedReader br = new BufferedReader(new InputStreamReader(u.process.getErrorStream()), 8192);
        String line = "";
        try {
            while ((line = br.readLine()) != null) {
                if (Thread.currentThread().isInterrupted()) return;
                Log.e("Usi", line);
                synchronized (logBuffer) {
                        logBuffer.add(ansiRegex.replace(line, ""));
                }
            }
        } catch (IOException ignore) {
            return;
        }
    }

    /**
     * The check-and-set under the lock returns "" when a search is already running or the Game has
     * no legal moves.
     */
    private String searchMove(String search) {
        synchronized (this) {
            if (!(!searching && mainEngine.getPossibleMoves().length != 0)) return "";
            searching = true;
            stopped = false;
        }
        // Makes sure the engine's position matches the Game before the real search starts.
        waitForEngineMove();
        send(search);
        // Polls every 100 ms until a bestmove arrives or stop, undo or reset sets stopped.
        while (!stopped && bestMove.length() == 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
        }
        // Reads the volatile field once, so the move that is checked and the move that is returned
        // are the same string.
        String move = bestMove;
        synchronized (this) {
            searching = false;
            // A stopped search leaves the Game untouched and returns ""; a move the Game rejects
            // is dropped after resending the position.
            if (!stopped) {
                if (mainEngine.makeMove(move)) {
                    resyncPosition();
                    return move;
                }
                Log.e("Uci", "fail 1");
                resyncPosition();
            }
            return "";
        }
    }

    private void handleLine(String line) {
        Log.d("Usi", "read '" + line + "'");
        // Checks run in order, so a line containing "bestmove" is never parsed as info, and info
        // lines count only while analysing.
        if (Intrinsics.areEqual(line, "uciok") || Intrinsics.areEqual(line, "Usiok")) {
            uciOk = true;
        } else if (Intrinsics.areEqual(line, "readyok")) {
            ready = true;
        } else if (line.contains("bestmove")) {
            // Takes the second space-separated token, so "bestmove 7g7f ponder 3c3d" gives "7g7f".
            bestMove = StringsKt.split(line, new char[]{' '}, false, 0).get(1);
        } else if (line.contains("option name")) {
            MatchResult mr = optionNameRegex.find(line, 0);
            List<String> groups = mr != null ? mr.getGroupValues() : null;
            if (groups == null) return;
            String name = groups.get(1);
            if (name == null) return;
            // A repeated option name replaces the earlier line.
            options.put(name, line);
        } else if (analysing && line.contains("info ")) {
            MatchResult mr = depthRegex.find(line, 0);
            List<String> groups = mr != null ? mr.getGroupValues() : null;
            String depthStr = groups != null ? groups.get(1) : null;
            Integer depthOpt = depthStr != null ? Integer.parseInt(depthStr) : null;
            if (depthOpt == null) return;
            int depth = (int) depthOpt;

            mr = timeRegex.find(line, 0);
            groups = mr != null ? mr.getGroupValues() : null;
            String timeStr = groups != null ? groups.get(1) : null;
            // Milliseconds become seconds, so " time 2500" gives 2.5; without a time field, the
            // time elapsed since analysisStart is used.
            Double time = timeStr != null ? Integer.parseInt(timeStr) / 1000. : null;
            if (time == null) {
                time = (int) (System.currentTimeMillis() - analysisStart) / 1000.;
            }
            double fTime = (double) time;
            mr = scoreRegex.find(line, 0);
            groups = mr == null ? null : mr.getGroupValues();
            if (groups == null) return;
            int scoreInt = Integer.parseInt(groups.get(2));
            // The captured score type keeps its trailing space
            int v = Intrinsics.areEqual(groups.get(1), "mate ") ? -scoreInt + (scoreInt < 0 ? -32000 : 32000) : scoreInt;

            mr = pvRegex.find(line, 0);
            groups = mr != null ? mr.getGroupValues() : null;
            String pv = groups != null ? groups.get(1) : null;
            if (pv == null) return;
            // With a null listener, parsed lines are dropped.
            if (listener != null) listener.onInfo((int) depth, (int) v, fTime, pv);
        }
    }

    // Runs a short search until the engine answers with a move that is legal here, resending the position otherwise
    private void waitForEngineMove() {
        // Clears the old answer and the ready flag, so waitReady needs a fresh readyok.
        bestMove = "";
        ready = false;
        waitReady();
        while (true) {
            send("go time 1");
            while (true) {
                // stop, undo or reset ends the wait at once, even with no answer yet.
                if (stopped) return;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw sneakyThrow(e);
                }
                String move = bestMove;
                if (move.length() == 0) continue;
                bestMove = "";
                // A move that is legal in the Game means the two positions agree; otherwise only
                // the current position is sent, without history, and the short search repeats.
                if (ArraysKt.contains(mainEngine.getPossibleMoves(), move)) return;
                sendPosition(mainEngine.getPosition());
                break;
            }
        }
    }

    /**
     * Resets the engine with the variant command plus "newgame", reselects the variant, sends the
     * position and blocks until readyok.
     */
    private void sendPosition(String fen) {
        ready = false;
        send(variant.getCommand() + "newgame");
        if (variant == EngineVariant.Fairy) send("setoption name UCI_Variant value shogi");
        send("position fen " + fen);
        waitReady();
    }

    /**
     * Queues the write on the single executor thread, so commands leave in call order and the
     * caller never blocks on the pipe; a write error ends that task without reaching the caller.
     */
    private void send(final String cmd) {
        executor.submit(() -> {
            Log.d("Usi", "write '" + cmd + "'");
            String str = cmd + "\n";
            try {
                output.write(str.getBytes(Charsets.UTF_8));
                output.flush();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        });
    }

    /**
     * Stops any search and sends the start position with the whole history, e.g. "position fen S
     * moves 7g7f 3c3d", or only the fen when the history is empty.
     */
    private void resyncPosition() {
        send("stop");
        String req = "position fen " + mainEngine.getStartPosition();
        String[] history = mainEngine.getHistory();
        if (history.length != 0) {
            req += ArraysKt.joinToString(history, " ", " moves ", "", -1, "...", null);
        }
        send(req);
        // Both flags are cleared here, so a caller that wants the running search to end must set
        // them again afterwards.
        searching = false;
        stopped = false;
    }

    /**
     * Polls 99 times at 100 ms; on timeout it kills the process, shuts down the executor and
     * throws.
     */
    private void waitUciOk() {
        int count = 100;
        while (!uciOk && --count > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
        }
        if (!uciOk) {
            process.destroy();
            executor.shutdown();
            throw new RuntimeException("Usi ok timeout");
        }
    }

    private void waitReady() {
        int count = 100;
        // Resends isready on every poll, not just once, until readyok arrives.
        while (!ready && --count > 0) {
            send("isready");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
        }
        if (!ready) {
            process.destroy();
            executor.shutdown();
            throw new RuntimeException("Usi ready timeout");
        }
    }

    private void sendOptions() {
        Map<String, String> options = new LinkedHashMap<>();
        // Stored shogi options go first; Hash and UCI_Variant then override any entries with the
        // same name.
        options.putAll(VariantOptions.instance.getOptions(VariantOptions.GameType.Shogi));
        options.put("Hash", String.valueOf(hashSize));
        options.put("UCI_Variant", "shogi");
        for (Map.Entry<String, String> entry : options.entrySet()) {
            String param = entry.getKey(), value = entry.getValue();
            // An empty value sends "setoption name X" with no value part.
            String optionCommand = value.length() == 0 ? "setoption name " + param : "setoption name " + param + " value " + value;
            send(optionCommand);
        }
    }

    @Override
    public String artificialIntelligence(int depth) {
        // Searches one ply deeper than asked, so depth 3 sends "go depth 4".
        return searchMove("go depth " + (depth + 1));
    }

    @Override
    public String artificialIntelligence(long time) {
        return searchMove("go movetime " + time);
    }

    @Override
    public Map<String, String> getOptions() {
        // Returns the live map, which the reader thread fills.
        return options;
    }

    @Override
    protected final void finalize() {
        // Kills the engine process when this object is collected.
        process.destroy();
        executor.shutdown();
    }

    @Override
    public String[] getHistory() {
        return mainEngine.getHistory();
    }

    @Override
    public String[] getLastMove() {
        return mainEngine.getLastMove();
    }

    @Override
    public boolean getPlayer() {
        return mainEngine.getPlayer();
    }

    @Override
    public String getPosition() {
        return mainEngine.getPosition();
    }

    @Override
    public String[] getPossibleMoves() {
        return mainEngine.getPossibleMoves();
    }

    @Override
    public String getStartPosition() {
        return mainEngine.getStartPosition();
    }

    @Override
    public Game.GameState getState() {
        return mainEngine.getState();
    }

    @Override
    public boolean makeMove(String move) {
        synchronized (this) {
            // Refused while searching; a move the Game rejects is never sent to the engine.
            if (searching || !mainEngine.makeMove(move)) return false;
            resyncPosition();
            return true;
        }
    }

    @Override
    public void quit() {
        // Only queues "quit"; the process and executor stay up.
        send("quit");
    }

    @Override
    public void resetGame() {
        // Resets under the lock and blocks until the engine reports readyok.
        synchronized (this) {
            mainEngine.resetGame();
            ready = false;
            send(variant.getCommand() + "newgame");
            if (variant == EngineVariant.Fairy) send("setoption name UCI_Variant value shogi");
            send("position fen " + mainEngine.getPosition());
            waitReady();
            // A running search must end and discard its move.
            stopped = searching;
        }
    }

    @Override
    public boolean setPosition(String pos) {
        synchronized (this) {
            // The Game validates the position before the engine sees it.
            if (searching || !mainEngine.setPosition(pos)) return false;
            sendPosition(pos);
            return true;
        }
    }

    @Override
    public boolean startAnalise() {
        synchronized (this) {
            // Returns false when busy or when there are no legal moves; otherwise blocks the
            // caller until stopped is set.
            if (searching || mainEngine.getPossibleMoves().length == 0) return false;
            searching = true;
            analysing = true;
            stopped = false;
        }
        // Fallback clock for info lines that lack a time field.
        analysisStart = System.currentTimeMillis();
        waitForEngineMove();
        send("go infinite");
        while (!stopped) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
        }
        synchronized (this) {
            searching = false;
            analysing = false;
        }
        return true;
    }

    @Override
    public void stop() {
        synchronized (this) {
            // Sets stopped under the lock, so a search cannot begin between the flag and the stop
            // command; it does not wait for the search to end.
            stopped = true;
            send("stop");
        }
    }

    @Override
    public boolean undoMove() {
        synchronized (this) {
            // Recorded first because resyncPosition clears searching.
            boolean wasSearching = searching;
            if (!mainEngine.undoMove()) return false;
            resyncPosition();
            if (wasSearching) {
                // The running search must end and discard its move.
                searching = true;
                stopped = true;
            }
            return true;
        }
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The only variant: its path is appended to the native library directory, and its command is
     * both the handshake and the prefix of "newgame".
     */
    public enum EngineVariant {
        Fairy("/libfairy_stockfish.so", "uci");

        private final String path;
        private final String command;

        EngineVariant(String path, String command) {
            this.path = path;
            this.command = command;
        }

        public final String getPath() {
            return this.path;
        }

        public final String getCommand() {
            return this.command;
        }
    }
}
