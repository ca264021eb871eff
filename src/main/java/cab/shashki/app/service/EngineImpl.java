package cab.shashki.app.service;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.nsd.NsdServiceInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.engine.ChessEngine;
import app.engine.Game;

import cab.shashki.app.ShashkiApp;
import cab.shashki.app.bluetooth.BluetoothEngine;
import cab.shashki.app.game.DeviceInfoFormatter;
import cab.shashki.app.multiplayer.MultiPlayerGame;
import cab.shashki.app.multiplayer.MultiplayerContract;
import cab.shashki.app.multiplayer.ServerApi;
import cab.shashki.app.multiplayer.wifi.NsdDiscovery;
import cab.shashki.app.multiplayer2.FireGamePresenter;
import cab.shashki.app.network.discovery.DeviceDiscoveryReceiver;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;

/**
 * The current game. Computer moves and analysis run on one worker thread; the screens hear of them
 * by the local broadcasts "MainService.READY" (a game is loaded), "MainService.MOVE" (extra "move",
 * already played) and "MainService.RESULT" (an analysis line). The game, its moves and both clocks
 * are kept per game type in GameHistory, so a started game survives a restart. A game over a
 * connection (a MultiplayerContract) reports through serverApi, and the screens' CMD_MP_* commands
 * reach it through setTimeControl.
 */
public final class EngineImpl implements GameEngine, ChessEngine.InfoListener {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final GameHistory history = new GameHistory();
    private volatile Game game;
    private volatile int gameId = -1;
    /** The set of a custom type that the game plays. */
    private volatile Object playedSet;
    private volatile boolean running;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /** The presenter of a game over a connection; the game id follows the type it reports. */
    final ServerApi serverApi = new ServerApi(new Controller(), type -> {
        gameId = type;
        return Unit.INSTANCE;
    });
    /** Bluetooth devices and Wi-Fi hosts found while searching; it hands their list to serverApi. */
    final DeviceDiscoveryReceiver discovery = new DeviceDiscoveryReceiver();

    public EngineImpl() {
        discovery.setListener(serverApi);
        ShashkiApp.Companion.getInstance().registerReceiver(discovery, DeviceDiscoveryReceiver.Companion.getDiscoveryFilter());
    }

    public void startEngine() {
        running = true;
    }

    /** Stops a search; the game stays. */
    public void pauseEngine() {
        running = false;
        Game current = game;
        if (current != null) {
            current.stop();
        }
    }

    public void shutdown() {
        worker.shutdownNow();
        disposables.dispose();
        ShashkiApp.Companion.getInstance().unregisterReceiver(discovery);
        Game current = game;
        if (current instanceof ChessEngine) {
            ((ChessEngine) current).quit();
        }
    }

    private static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(ShashkiApp.Companion.getInstance()).sendBroadcast(intent);
    }

    /**
     * Creates the game of the given type on the worker and replays what the type's slot keeps; a
     * game of that type already loaded stays.
     */
    @Override
    public void start(String caption) {
        worker.execute(() -> {
            EngineRegistry registry = EngineRegistry.INSTANCE;
            int id = registry.getTypeId(caption);
            Game old = game;
            Object set = registry.selectedSet(id);
            boolean otherSet = !Objects.equals(set, playedSet);
            if (old != null && id == gameId && otherSet) {
                // another set of a custom type starts a game of its own
                history.loadSlot(id);
                history.saveState(null, null);
            }
            if (old == null || id != gameId || otherSet) {
                playedSet = set;
                load(id, registry.isNetworkGame(id) ? connectionGame(id, caption) : registry.createEngine(id, this));
                if (old instanceof ChessEngine) {
                    ((ChessEngine) old).quit();
                }
            }
            broadcast(new Intent("MainService.READY"));
        });
    }

    /** A game over Bluetooth, Wi-Fi (its hosts found go to discovery) or online, reporting through serverApi. */
    private Game connectionGame(int id, String caption) {
        EngineRegistry registry = EngineRegistry.INSTANCE;
        return registry.isWifiGame(id) ? new NsdDiscovery(ShashkiApp.Companion.getInstance(), serverApi, discovery, caption)
                : registry.isFireGame(id) ? new FireGamePresenter(serverApi, caption) : new BluetoothEngine(serverApi, caption);
    }

    private void load(int id, Game created) {
        history.loadSlot(id);
        String start = history.getStartPosition();
        // a saved game without a start position (GameSaver passes "") starts where the type starts
        if ("".equals(start)) start = created.getStartPosition();
        String moves = history.getHistory();
        List<String> played = new ArrayList<>();
        if (start != null && created.setPosition(start)) {
            for (String move : moves == null ? new String[0] : moves.split(",")) {
                if (move.isEmpty() || !created.makeMove(move)) {
                    break;
                }
                played.add(move);
            }
            history.setHistory(played);
        } else {
            created.resetGame();
            history.reset();
            history.startNewGame(created.getStartPosition());
        }
        gameId = id;
        game = created;
    }

    @Override
    public boolean isReady() {
        return game != null;
    }

    @Override
    public void connectDevice(BluetoothDevice device) {
        Game current = game;
        if (current instanceof BluetoothEngine) {
            ((BluetoothEngine) current).connect(device);
        }
    }

    @Override
    public String[] getHistory() {
        return game.getHistory();
    }

    @Override
    public String[] getLastMove() {
        return game.getLastMove();
    }

    @Override
    public Boolean getPlayer() {
        Game current = game;
        return current == null ? null : current.getPlayer();
    }

    @Override
    public String getPosition() {
        return game.getPosition();
    }

    @Override
    public String[] getPossibleMoves() {
        return game.getPossibleMoves();
    }

    @Override
    public String getStartPosition() {
        return game.getStartPosition();
    }

    @Override
    public String getState() {
        Game current = game;
        // A game over a connection tells its connection state until it is connected.
        if (current instanceof MultiPlayerGame && !"MP_CONNECTED".equals(((MultiPlayerGame) current).getConnectionState())) {
            return ((MultiPlayerGame) current).getConnectionState();
        }
        return current == null ? null : current.getState().name();
    }

    @Override
    public void setTimeControl(String command, int id, int value) {
        Game current = game;
        MultiPlayerGame network = current instanceof MultiPlayerGame ? (MultiPlayerGame) current : null;
        switch (command) {
            case "CMD_MP_SERVER":
                if (network != null) {
                    network.isHost();
                }
                break;
            case "CMD_MP_SEARCH":
                if (network != null) {
                    network.startSearch();
                }
                break;
            case "CMD_MP_CLIENT":
                // The screens name a found device by the hash code of its address.
                for (BluetoothDevice device : discovery.getBluetoothDevices()) {
                    if (device.getAddress().hashCode() == id) {
                        connectDevice(device);
                    }
                }
                if (current instanceof NsdDiscovery) {
                    for (NsdServiceInfo service : discovery.getWifiServices()) {
                        if (DeviceInfoFormatter.DeviceInfo.fromNsdService(service).getAddress().hashCode() == id) {
                            ((NsdDiscovery) current).connect(service.getHost(), service.getPort());
                        }
                    }
                }
                break;
            case "CMD_MP_GAME":
                // The answer to the peer's new-game request: 1 accepts it, 0 declines.
                if (current instanceof MultiplayerContract) {
                    if (value == 1) {
                        ((MultiplayerContract) current).setConnectionState(id);
                        new Controller().onGameStarted();
                    } else {
                        ((MultiplayerContract) current).setProgress(id);
                    }
                }
                break;
            case "CMD_MP_REPEAT_SEND":
                if (current instanceof FireGamePresenter) {
                    ((FireGamePresenter) current).sendLastMove();
                }
                break;
            case "CMD_MP_PLAYER":
                serverApi.sendMyPlayer();
                if (network != null) {
                    serverApi.sendMessages(network.getMessages());
                }
                break;
            default:
                break;
        }
    }

    /** What a game over a connection tells the screens and the engine. */
    private final class Controller implements ServerApi.BroadcastController {
        @Override
        public void sendBroadcast(Intent intent) {
            broadcast(intent);
        }

        @Override
        public void addDisposable(Disposable disposable) {
            disposables.add(disposable);
        }

        /** The game over a connection, or the current game. */
        @Override
        public Game getState() {
            return game;
        }

        /** The peer's move, already played on the game over the connection. */
        @Override
        public void makeMove(String move) {
            played(!game.getPlayer(), move);
        }

        /** A game over a connection (re)started: its moves are kept from the new start, the screens reload it. */
        @Override
        public void onGameStarted() {
            history.reset();
            history.startNewGame(game.getStartPosition());
            broadcast(new Intent("MainService.READY"));
        }

        @Override
        public void onFireStarted() {
            broadcast(new Intent("MainService.READY"));
        }
    }

    @Override
    public int getGameId() {
        return gameId;
    }

    /**
     * Puts a saved game (start position, moves, clocks in seconds) into the slot of its type, and
     * into play when that type is the current one.
     */
    @Override
    public void notifyResult(int gameId, String note, List<String> moves, int mode, int stage) {
        worker.execute(() -> {
            GameHistory saved = new GameHistory();
            saved.setSlot(gameId);
            saved.setWhiteTimeMillis(mode * 1000L);
            saved.setBlackTimeMillis(stage * 1000L);
            saved.saveMoves(note, moves.toArray(new String[0]));
            Game current = game;
            if (current != null && gameId == this.gameId) {
                load(gameId, current);
                broadcast(new Intent("MainService.READY"));
            }
        });
    }

    @Override
    public boolean isAnalysing() {
        Game current = game;
        return current != null && current.getState() == Game.GameState.ENGINE_ANALISE;
    }

    @Override
    public boolean isEngineRunning() {
        return running && game != null;
    }

    @Override
    public void setEngineStatus(String status) {
        // A chat message (JSON with "message") to the peer of a game over a connection.
        if (game instanceof MultiPlayerGame) {
            ((MultiPlayerGame) game).sendChat(status);
        }
    }

    @Override
    public boolean setPosition(String position) {
        if (!game.setPosition(position)) {
            return false;
        }
        history.reset();
        history.startNewGame(position);
        return true;
    }

    @Override
    public void startAnalise() {
        Game current = game;
        if (current instanceof ChessEngine) {
            worker.execute(((ChessEngine) current)::startAnalise);
        }
    }

    @Override
    public void onInfo(int depth, int score, double seconds, String pv) {
        broadcast(new Intent("MainService.RESULT").putExtra("move", pv)
                .putExtra("score", score).putExtra("depth", depth).putExtra("time", seconds));
    }

    @Override
    public void stop() {
        game.stop();
    }

    /** The computer plays the move of the given side, searching depth plies, if that side is to move. */
    @Override
    public void setEngineOption(boolean player, int depth) {
        worker.execute(() -> {
            if (game.getPlayer() == player) {
                played(player, game.artificialIntelligence(depth));
            }
        });
    }

    /** The computer plays the move of the given side, searching for time ms, if that side is to move. */
    @Override
    public void setTimer(boolean player, long time) {
        worker.execute(() -> {
            if (game.getPlayer() == player) {
                played(player, game.artificialIntelligence(time));
            }
        });
    }

    private void played(boolean player, String move) {
        if (move == null) {
            return;
        }
        history.accumulateTime(player);
        history.appendMove(move, true);
        broadcast(new Intent("MainService.MOVE").putExtra("move", move));
    }

    /** Seconds used by white and black, the side to move counted up to now. */
    @Override
    public int[] getMoveTimes() {
        Game current = game;
        if (current == null) {
            return null;
        }
        long elapsed = history.getLastTickMillis() > 0 ? System.currentTimeMillis() - history.getLastTickMillis() : 0;
        boolean white = current.getPlayer();
        return new int[]{(int) ((history.getWhiteTimeMillis() + (white ? elapsed : 0)) / 1000),
                (int) ((history.getBlackTimeMillis() + (white ? 0 : elapsed)) / 1000)};
    }

    @Override
    public boolean makeMove(String move) {
        boolean player = game.getPlayer();
        if (!game.makeMove(move)) {
            return false;
        }
        history.accumulateTime(player);
        history.appendMove(move, true);
        return true;
    }

    @Override
    public boolean undo() {
        if (!game.undoMove()) {
            return false;
        }
        history.saveMoves(game.getStartPosition(), game.getHistory());
        return true;
    }

    @Override
    public void reset() {
        game.resetGame();
        // Over a connection this only asks the peer; the game restarts when it accepts.
        if (game instanceof MultiplayerContract) {
            return;
        }
        history.reset();
        history.startNewGame(game.getStartPosition());
    }
}
