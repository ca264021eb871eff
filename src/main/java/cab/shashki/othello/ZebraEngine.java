/*
 * Wraps a native Reversi game object for rules and state, and runs an external native engine
 * process to pick moves or analyse positions. Game queries go to mainEngine under this object's
 * lock. artificialIntelligence and startAnalise set busy, launch the process on the current
 * position, then poll on the calling thread. Meanwhile a reader thread parses the process's output
 * into bestMove or listener info. stop, resetGame and undoMove set stopped and destroy the
 * process, which ends the polling.
 */
package cab.shashki.othello;

import android.util.Log;

import cab.shashki.app.ShashkiApp;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.cpp.CppGame;

import app.engine.ChessEngine;
import app.engine.Game;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public final class ZebraEngine implements ChessEngine {
    private final CppGame mainEngine;
    private final InfoListener listener;
    private final Regex infoPattern;
    /**
     * Written by the reader thread and read by the polling loop, hence volatile; the empty string
     * means no move has been reported yet.
     */
    private volatile String bestMove = "";
    private Process process;
    /**
     * Set under the lock by stop, resetGame and undoMove, but read without the lock by the polling
     * loops.
     */
    private volatile boolean stopped;
    private boolean busy;
    private boolean analysing;
    /**
     * Scale for decisive results; for example "Win @ 80%" at depth 10 becomes 80000 - 10 = 79990.
     */
    private final int maxScore = 100_000;
    /**
     * Reset only by startAnalise; once a textual score is parsed, the bestMove fallback report in
     * handleLine stops.
     */
    private boolean scoreReported;

    public ZebraEngine(final InfoListener listener) {
        this.listener = listener;
        this.mainEngine = CppGame.get(EngineRegistry.GameKind.Reversi.getId(), 1, null);
        // Group 1 is the depth after an optional non-digit, group 2 a decimal score or a
        // Win/Loss/Draw result, group 3 the variation and group 4 the seconds. The node count such
        // as 123k is matched but not captured, and a numeric score needs a fractional part to
        // match.
        this.infoPattern = new Regex("-->\\s+\\D?(\\d+)\\s+" +
                "([+-]?\\d+(?:\\.\\d+)|Win|Loss|Draw|Win @ \\d{1,2}%|Loss @ \\d{1,2}%|Draw @ \\d{1,2}%)\\s+" +
                "\\d+[kM]?\\s+" +
                "(.*)?\\s+" +
                "(\\d+(?:\\.\\d+))\\s+s");
    }

    public InfoListener getListener() {
        return listener;
    }

    @Override
    public String[] getHistory() {
        synchronized (this) {
            return mainEngine.getHistory();
        }
    }

    @Override
    public String[] getLastMove() {
        synchronized (this) {
            return mainEngine.getLastMove();
        }
    }

    @Override
    public boolean getPlayer() {
        synchronized (this) {
            return mainEngine.getPlayer();
        }
    }

    @Override
    public String getPosition() {
        synchronized (this) {
            return mainEngine.getPosition();
        }
    }

    @Override
    public String[] getPossibleMoves() {
        synchronized (this) {
            return mainEngine.getPossibleMoves();
        }
    }

    @Override
    public String getStartPosition() {
        synchronized (this) {
            return mainEngine.getStartPosition();
        }
    }

    @Override
    public Game.GameState getState() {
        synchronized (this) {
            return mainEngine.getState();
        }
    }

    @Override
    public boolean makeMove(String move) {
        synchronized (this) {
            // Board changes are refused while a search or analysis owns the position.
            return !busy && mainEngine.makeMove(move);
        }
    }

    @Override
    public void quit() {
        ChessEngine.super.quit();
    }

    @Override
    public void resetGame() {
        synchronized (this) {
            mainEngine.resetGame();
            // A running search sees stopped, returns "" and clears busy itself.
            stopped = true;
            if (process != null)
                process.destroy();
        }
    }

    @Override
    public boolean setPosition(String pos) {
        synchronized (this) {
            return !busy && mainEngine.setPosition(pos);
        }
    }

    @Override
    public String artificialIntelligence(int level) {
        // Each level is worth 200 ms; level 5 gives 1000 ms.
        return artificialIntelligence(200L * level);
    }

    @Override
    public String artificialIntelligence(long msc) {
        synchronized (this) {
            // Returns "" when busy or when there are no legal moves; a single legal move is played
            // directly without starting the process.
            if (busy || mainEngine.getPossibleMoves().length == 0) return "";

            if (mainEngine.getPossibleMoves().length == 1) {
                String move = ArraysKt.first(mainEngine.getPossibleMoves());
                mainEngine.makeMove(move);
                return move;
            }
            // The lock is released before the wait so that stop, resetGame and undoMove can get it
            // and interrupt the search.
            busy = true;
            stopped = false;
        }
        try {
            startEngine(msc);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        // Wait until the engine reports a best move, is stopped or the time runs out
        long maxCycles = msc / 50 + 1;
        // With maxCycles = msc / 50 + 1 and 100 ms sleeps, the wait is about twice msc; 1000 ms
        // gives 21 cycles, roughly 2.1 s.
        while (!stopped && "".equals(bestMove) && maxCycles-- > 0) {
            try { Thread.sleep(100); } catch (InterruptedException e) { throw sneakyThrow(e); }
        }
        synchronized (this) {
            busy = false;
            if (process != null)
                process.destroy();
            // A stopped search returns "" without touching the board. Otherwise the reported move
            // is applied, and if it is empty or rejected, mainEngine's own level 2 result is
            // returned instead.
            if (!stopped) {
                final String res = bestMove;
                if (mainEngine.makeMove(res))
                    return res;
                final String move = mainEngine.artificialIntelligence(2);
                return move;
            }
        }
        return "";
    }

    @Override
    public boolean startAnalise() {
        synchronized (this) {
            // Same guard as artificialIntelligence, but this runs until stopped and reports
            // through the listener instead of returning a move.
            if (busy || mainEngine.getPossibleMoves().length == 0) return false;
            busy = true;
            analysing = true;
            scoreReported = false;
            stopped = false;
        }
        try {
            // One hour, passed to the process as 36000.
            startEngine(3_600_000L);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        // There is no timeout here: only stop, resetGame or undoMove end the loop, even if the
        // process has already exited.
        while (!stopped) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
        }
        synchronized (this) {
            busy = false;
            analysing = false;
        }
        return true;
    }

    private void startEngine(long msc) throws IOException {
        // The arguments are the binary, the -bestmove flag, the position string, msc / 100 (1000
        // ms becomes "10"), and the coefficient and book files under the app's files directory.
        final List<String> arguments = CollectionsKt.listOf(new String[]{
                ShashkiApp.Companion.getInstance().getApplicationInfo().nativeLibraryDir + "/libvedroidzebra.so",
                "-bestmove",
                mainEngine.getPosition(),
                String.valueOf(msc / 100),
                ShashkiApp.Companion.getInstance().getFilesDir().getAbsolutePath() + "/reversi/coeffs2.bin",
                ShashkiApp.Companion.getInstance().getFilesDir().getAbsolutePath() + "/reversi/book.bin"
        });
        // Cleared before launch so that a move left over from an earlier search is not taken as
        // this one's answer.
        bestMove = "";
        process = new ProcessBuilder(arguments).start();
        // The reader takes the process from the field, so it is started only after process is
        // assigned.
        new Thread(() -> readOutput(this)).start();
    }

    @Override
    public void stop() {
        synchronized (this) {
            stopped = true;
            if (process != null)
                process.destroy();
        }
    }

    @Override
    public boolean undoMove() {
        synchronized (this) {
            // Any running search is stopped before the position changes under it.
            stopped = true;
            if (process != null)
                process.destroy();
            return mainEngine.undoMove();
        }
    }

    private static void readOutput(ZebraEngine engine) {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(engine.process.getInputStream()), 8 * 1024);
        String line = "";
        while (true) {
            try {
                // Ends when the stream closes, for example because the process was destroyed or
                // exited, or when a read fails.
                if ((line = reader.readLine()) == null || Thread.currentThread().isInterrupted()) break;
            } catch (IOException e) {
                break;
            }
            engine.handleLine(line);
        }
    }

    private void handleLine(String line) {
        Log.d("Zebra", "read '"+line+"'");
        if (StringsKt.startsWith(line, "bestmove ", false)) {
            // Takes the second space-separated token; "bestmove d3" yields "d3".
            bestMove = (String) StringsKt.split(line, new char[]{' '}, false, 0).get(1);
        }

        if (analysing && listener != null) {
            if (StringsKt.startsWith(line, "-->", false)) {
                final MatchResult m = infoPattern.find(line, 0);
                if (m != null) {
                    final List<String> values = m.getGroupValues();
                    if (values != null) {
                        final int depth = Integer.parseInt(values.get(1));
                        final Number d = StringsKt.toDoubleOrNull(values.get(2));
                        // Decimal scores are scaled by 10, so "+2.50" becomes 25; textual results
                        // go to parseScore instead.
                        Integer scoreInt = d != null ? (int) (d.doubleValue() * 10) : null;
                        final int score = scoreInt == null ? parseScore(values.get(2), depth) : scoreInt;
                        final double time = Double.parseDouble(values.get(4));
                        listener.onInfo(depth, score, time, "pv " + StringsKt.trim((CharSequence) values.get(3)).toString());
                    }
                }
            }
            // Repeats on every later line during analysis, at depth 50 with score 0, until a
            // textual score has set scoreReported.
            if (!scoreReported && !"".equals(bestMove)) {
                listener.onInfo(50, 0, 1.0, "pv " + bestMove);
            }
        }
    }

    // Converts a textual result (Win/Loss/Draw, optionally with a percentage) into a score
    private int parseScore(final String scoreString, final int depth) {
        // Marks that a real result was reported, which disables the bestMove fallback in
        // handleLine.
        scoreReported = true;
        if (StringsKt.startsWith(scoreString, "Draw", false))
            return 0;
        final StringBuilder builder = new StringBuilder();
        for (int index = 0; index < scoreString.length(); index++) {
            final char ch = scoreString.charAt(index);
            if (Character.isDigit(ch)) {
                builder.append(ch);
            }
        }
        final String digits = builder.length() > 0 ? builder.toString() : null;
        // Without a percentage the result counts as 100%. "Loss @ 25%" at depth 12 gives 12 -
        // 25000 = -24988, and a plain "Win" at depth 20 gives 99980.
        final int scorePercent = digits != null ? Integer.parseInt(digits) : 100;
        final int actualScore = scorePercent * maxScore / 100;
        return StringsKt.startsWith(scoreString, "Win", false) ? actualScore - depth : depth - actualScore;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
