package cab.shashki.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the app's own build of libfairy_stockfish.so, whose ext_* commands (ext_position, ext_moves, ext_make,
 * ext_update) are not in the served Fairy-Stockfish. Run as a program in front of the real engine (args[0]): every
 * other command passes through; each ext_* command sets the position on the engine and reports it as the app's build
 * did: "ext_position FEN", "ext_moves m1 m2 ...", "ext_player 0|1" (0: white to move), "ext_state 0" while play goes
 * on or "ext_state 1 v" for a finished game (v: -1, 0, 1 for the side to move), read from the engine's "d", "go perft 1"
 * and, with no legal move, the score of "go depth 1".
 */
public final class FairyExtension {
    private static final PrintStream out = System.out;
    private static final LinkedBlockingQueue<String> captured = new LinkedBlockingQueue<>();
    private static volatile boolean capturing;
    private static PrintWriter engine;
    private static String base = "startpos";
    private static final List<String> moves = new ArrayList<>();

    public static void main(String[] args) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(args[0]).redirectErrorStream(true).start();
        engine = new PrintWriter(process.getOutputStream(), true);
        BufferedReader fromEngine = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = fromEngine.readLine()) != null; ) {
                    boolean answer = line.startsWith("bestmove") || line.startsWith("info") || line.endsWith("ok")
                            || line.startsWith("option");
                    if (capturing && (!answer || line.startsWith("info depth 0 ") || line.equals("bestmove (none)"))) {
                        captured.add(line);
                    } else {
                        synchronized (out) {
                            out.println(line);
                            out.flush();
                        }
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("ext_position ")) {
                String[] parts = line.substring(13).split(" ext_moves ", 2);
                base = "fen " + parts[0].trim();
                moves.clear();
                if (parts.length > 1) addMoves(parts[1]);
            } else if (line.startsWith("ext_moves ")) {
                addMoves(line.substring(10));
            } else if (line.startsWith("ext_make ")) {
                addMoves(line.substring(9));
            } else if (!line.equals("ext_update")) {
                if (line.equals("position startpos")) {
                    base = "startpos";
                    moves.clear();
                }
                engine.println(line);
                if (line.equals("quit")) break;
                continue;
            }
            report();
        }
        process.destroy();
    }

    private static void addMoves(String list) {
        for (String move : list.trim().split(" +")) {
            if (!move.isEmpty()) moves.add(move);
        }
    }

    private static String await(String prefix) throws InterruptedException {
        String line;
        do {
            line = captured.take();
        } while (!line.startsWith(prefix));
        return line;
    }

    private static void report() throws InterruptedException {
        captured.clear();
        capturing = true;
        engine.println("position " + base + (moves.isEmpty() ? "" : " moves " + String.join(" ", moves)));
        engine.println("d");
        String fen = await("Fen: ").substring(5);
        engine.println("go perft 1");
        StringBuilder legal = new StringBuilder("ext_moves ");
        for (String line; !(line = captured.take()).startsWith("Nodes searched"); ) {
            if (line.matches("\\S+: \\d+")) legal.append(line, 0, line.indexOf(':')).append(' ');
        }
        String state = "ext_state 0";
        if (legal.length() == 10) {
            engine.println("go depth 1");
            String score = await("info depth 0 ");
            await("bestmove");
            // a draw reads "cp 0"; "mate 0" is a loss (or, in giveaway games, a win) that the app's rules settle
            if (score.contains(" cp ")) state = "ext_state 1 0";
        }
        capturing = false;
        String side = fen.split(" ")[1];
        synchronized (out) {
            out.println("ext_position " + fen);
            out.println(legal.toString().trim() + " ");
            out.println("ext_player " + (side.equals("w") ? 0 : 1));
            out.println(state);
            out.flush();
        }
    }
}
