/*
 * Turns multiplayer presenter callbacks into broadcast Intents, mostly with action
 * "MainService.MP" and extras naming a request, response or state. All of them go out through the
 * BroadcastController supplied by the owner. Some callbacks also go to the controller directly:
 * moves go to makeMove, and an accepted game or a "MP_CONNECTED" state also triggers
 * onGameStarted. The extra public methods push message lists, device names, options and flags
 * through the same controller. Besides the controller and the engine-type callback, the class
 * holds no state.
 */
package cab.shashki.app.multiplayer;

import android.content.Intent;

import app.engine.Game;

import cab.shashki.app.db.game.FireMessage;

import com.google.gson.Gson;

import io.reactivex.disposables.Disposable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public final class ServerApi implements MultiplayerContract.Presenter {
    /**
     * Receives the engine value each time setPlayerState runs, before the broadcast goes out.
     */
    private final Function1<Integer, Unit> typeListener;
    private final BroadcastController broadcastController;

    /**
     * Implemented by the owner: it sends the Intents, keeps the disposables, exposes the current
     * Game, and carries out moves and the start hooks.
     */
    public interface BroadcastController {
        void sendBroadcast(Intent intent);

        void addDisposable(Disposable disposable);

        Game getState();

        void makeMove(String move);

        void onGameStarted();

        void onFireStarted();
    }

    public ServerApi(BroadcastController broadcastController, Function1<? super Integer, Unit> typeListener) {
        Intrinsics.checkNotNullParameter(broadcastController, "broadcastController");
        Intrinsics.checkNotNullParameter(typeListener, "typeListener");
        this.broadcastController = broadcastController;
        this.typeListener = (Function1<Integer, Unit>) typeListener;
    }

    @Override // MultiplayerContract.Presenter
    public void addDisposable(Disposable disposable) {
        Intrinsics.checkNotNullParameter(disposable, "disposable");
        // Handed to the controller, which owns their lifetime; nothing here disposes them.
        broadcastController.addDisposable(disposable);
    }

    @Override // MultiplayerContract.Presenter
    public void onClosed(int e) {
        BroadcastController broadcastController = this.broadcastController;
        // Carries only the numeric error code under the "error" extra.
        Intent intent = new Intent("MainService.MP").putExtra("error", e);
        Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_MP).putExtra(AB_ERROR, e)");
        broadcastController.sendBroadcast(intent);
    }

    @Override // MultiplayerContract.Presenter
    public void onAck(int reqId) {
        BroadcastController broadcastController = this.broadcastController;
        // Marks the acknowledged id as an "undo" request.
        Intent intent = new Intent("MainService.MP").putExtra("request", "undo").putExtra("id", reqId);
        Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_MP)\n      \u2026 .putExtra(ABR_ID, reqId)");
        broadcastController.sendBroadcast(intent);
    }

    @Override // MultiplayerContract.Presenter
    public void setPlayerState(String state, int engine) {
        Intrinsics.checkNotNullParameter(state, "state");
        // Runs first, so the engine type is updated before any receiver of the broadcast reacts.
        this.typeListener.invoke(engine);
        BroadcastController broadcastController = this.broadcastController;
        Intent intent = new Intent("MainService.MP").putExtra("state", state).putExtra("engine", engine);
        Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_MP)\n      \u2026tExtra(AB_ENGINE, engine)");
        broadcastController.sendBroadcast(intent);
        // Plain string comparison: any other state is only broadcast, while "MP_CONNECTED" and
        // "FIRE_STARTED" each call their hook after the broadcast.
        if (Intrinsics.areEqual(state, "MP_CONNECTED")) {
            this.broadcastController.onGameStarted();
        }
        if (Intrinsics.areEqual(state, "FIRE_STARTED")) {
            this.broadcastController.onFireStarted();
        }
    }

    @Override // MultiplayerContract.Presenter
    public void setStatus(String move) {
        Intrinsics.checkNotNullParameter(move, "move");
        // The text goes straight to makeMove, with no broadcast.
        this.broadcastController.makeMove(move);
    }

    @Override // MultiplayerContract.Presenter
    public void showProgress() {
        BroadcastController broadcastController = this.broadcastController;
        // Sends an accepted game response and then starts the game; hideDialog sends the same
        // response with accept false and starts nothing.
        Intent intent = new Intent("MainService.MP").putExtra("response", "game").putExtra("accept", true);
        Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_MP)\n      \u2026utExtra(ABR_ACCEPT, true)");
        broadcastController.sendBroadcast(intent);
        this.broadcastController.onGameStarted();
    }

    @Override // MultiplayerContract.Presenter
    public void onStatus(int reqId) {
        BroadcastController broadcastController = this.broadcastController;
        // Announces an incoming game request together with its id.
        Intent intent = new Intent("MainService.MP").putExtra("request", "game").putExtra("id", reqId);
        Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_MP)\n      \u2026 .putExtra(ABR_ID, reqId)");
        broadcastController.sendBroadcast(intent);
    }

    @Override // MultiplayerContract.Presenter
    public void hideDialog() {
        BroadcastController broadcastController = this.broadcastController;
        Intent intent = new Intent("MainService.MP").putExtra("response", "game").putExtra("accept", false);
        Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_MP)\n      \u2026tExtra(ABR_ACCEPT, false)");
        broadcastController.sendBroadcast(intent);
    }

    @Override // MultiplayerContract.Presenter
    public void setEngine(int state) {
        BroadcastController broadcastController = this.broadcastController;
        Intent intent = new Intent("MainService.MP").putExtra("response", "move_state").putExtra("move_state", state);
        Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_MP)\n      \u2026ra(ABR_MOVE_STATE, state)");
        broadcastController.sendBroadcast(intent);
    }

    @Override // MultiplayerContract.Presenter
    public void showMessage(int reqId, String request) {
        Intrinsics.checkNotNullParameter(request, "request");
        BroadcastController broadcastController = this.broadcastController;
        // The caller chooses the request name, so one method covers any request kind that carries
        // an id.
        Intent intent = new Intent("MainService.MP").putExtra("request", request).putExtra("id", reqId);
        Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_MP)\n      \u2026 .putExtra(ABR_ID, reqId)");
        broadcastController.sendBroadcast(intent);
    }

    public final Game getPlayerState() {
        return this.broadcastController.getState();
    }

    public final void sendMessages(List<FireMessage> messages) {
        Intrinsics.checkNotNullParameter(messages, "messages");
        BroadcastController broadcastController = this.broadcastController;
        // Sent as one Gson JSON string, for example an empty list as "[]", so the receiver must
        // parse it back into FireMessage objects.
        Intent intent = new Intent("MainService.MP").putExtra("response", "messages").putExtra("messages", new Gson().toJson(messages));
        Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_MP)\n      \u2026 Gson().toJson(messages))");
        broadcastController.sendBroadcast(intent);
    }

    public final void sendDevices(String[] devices) {
        Intrinsics.checkNotNullParameter(devices, "devices");
        BroadcastController broadcastController = this.broadcastController;
        // The "found" flag marks the broadcast as a device list; the array is sent as it is.
        Intent intent = new Intent("MainService.MP").putExtra("found", true).putExtra("devices", devices);
        Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_MP)\n      \u2026tra(ABR_DEVICES, devices)");
        broadcastController.sendBroadcast(intent);
    }

    public final void sendUciOptions(Map<String, String> options) {
        Intrinsics.checkNotNullParameter(options, "options");
        BroadcastController broadcastController = this.broadcastController;
        // Uses the separate "uci" action; the map must really be Serializable, such as a HashMap,
        // or the cast throws ClassCastException.
        Intent intent = new Intent("uci").putExtra("uci", (Serializable) options);
        Intrinsics.checkNotNullExpressionValue(intent, "Intent(CMD_GET_UCI_OPTIO\u2026 options as Serializable)");
        broadcastController.sendBroadcast(intent);
    }

    public final void sendMyPlayer() {
        MultiplayerContract multiplayerContract;
        Game state = this.broadcastController.getState();
        // Only a Game that also implements MultiplayerContract can report whether a server is
        // running; for any other state, including null, nothing is sent.
        if (state instanceof MultiplayerContract) {
            multiplayerContract = (MultiplayerContract) state;
        } else {
            multiplayerContract = null;
        }
        Boolean isServerRunning = multiplayerContract == null ? null : multiplayerContract.isServerRunning();
        // A null answer means no server status is known, so no broadcast goes out.
        if (isServerRunning == null) {
            return;
        }
        boolean player = isServerRunning.booleanValue();
        BroadcastController broadcastController = this.broadcastController;
        Intent intent = new Intent("MainService.MP").putExtra("response", "myPlayer").putExtra("myPlayer", player);
        Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_MP)\n      \u2026ra(ABR_MY_PLAYER, player)");
        broadcastController.sendBroadcast(intent);
    }

    public final void sendDiscoveryFinished() {
        BroadcastController broadcastController = this.broadcastController;
        // A flag-only broadcast with no device data attached.
        Intent intent = new Intent("MainService.MP").putExtra("discovery_finished", true);
        Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_MP).putExt\u2026DISCOVERY_FINISHED, true)");
        broadcastController.sendBroadcast(intent);
    }
}
