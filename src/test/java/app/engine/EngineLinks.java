package app.engine;

import android.content.pm.ApplicationInfo;

import cab.shashki.app.ShashkiApp;
import cab.shashki.stub.FairyExtension;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Puts Debian's engines where the app runs them; Fairy-Stockfish behind the ext_* stand-in. */
public final class EngineLinks {
    public static void install() throws IOException {
        ApplicationInfo info = ShashkiApp.getInstance().getApplicationInfo();
        File dir = Files.createTempDirectory("lib").toFile();
        info.nativeLibraryDir = dir.getPath();
        Files.createSymbolicLink(Paths.get(dir.getPath(), "libstockfish.so"), Paths.get("/usr/games/stockfish"));
        // no registry serves the reversi program: one that gives no move, so ZebraEngine falls back
        Files.createSymbolicLink(Paths.get(dir.getPath(), "libvedroidzebra.so"), Paths.get("/bin/true"));
        File fairy = new File(dir, "libfairy_stockfish.so");
        String java = System.getProperty("java.home") + "/bin/java";
        String classes = new File("target/classes").getAbsolutePath();
        Files.write(fairy.toPath(), ("#!/bin/sh\nexec '" + java + "' -cp '" + classes + "' " + FairyExtension.class.getName()
                + " /usr/games/fairy-stockfish\n").getBytes());
        fairy.setExecutable(true);
    }

    /** Runs the engine's analysis until it reports a line or 10 s pass, then stops it; returns the pv lines. */
    public static List<String> analyse(ChessEngine engine, List<String> lines) throws InterruptedException {
        Thread thread = new Thread(engine::startAnalise);
        thread.start();
        for (int i = 0; i < 100 && lines.isEmpty(); i++) Thread.sleep(100);
        engine.stop();
        thread.join(5000);
        return new ArrayList<>(lines);
    }
}
