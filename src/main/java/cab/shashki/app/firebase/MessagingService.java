/*
 * Turns incoming Firebase data messages into background work for a two-player online game. The
 * service checks the message type and game id, plus the fields that type needs, packs them into
 * WorkManager input data and enqueues one worker of the matching class. Each worker reads its
 * input back under the same key constants, takes the stored game and its Fire extension from
 * GameLoader.mainPair, and then updates the database, answers the other side through
 * RetrofitService, or shows a notification. The workers coordinate through the extension's token
 * and its state strings "FIRE_CONNECT" and "FIRE_STARTED".
 */
package cab.shashki.app.firebase;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.RxWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.ThemedActivity;
import cab.shashki.app.db.GameDao;
import cab.shashki.app.db.game.FireGameExtension;
import cab.shashki.app.db.game.FireMessage;
import cab.shashki.app.db.game.MoveRecord;
import cab.shashki.app.db.game.SessionInfo;
import cab.shashki.app.game.NotificationHelper;
import cab.shashki.app.multiplayer2.FireGamePresenter;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.ui.messages.GameMessagesPresenter;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.engine.Game;
import io.reactivex.Flowable;
import io.reactivex.Single;

import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class MessagingService extends FirebaseMessagingService {
    /**
     * Ten minutes in milliseconds; for a game created at time T that already has a token, a
     * connect request arriving after T + 600000 is answered with a reject.
     */
    private static final long CONNECT_ANSWER_TIME = 600000L;
    public static final Companion Companion = new Companion(null);

    /**
     * These keys are used both to read the incoming data map and to write and read the worker
     * input, so renaming one changes both sides.
     */
    public static final String ID = "id";
    private static final String MESSAGE = "message";
    private static final String MOVE = "move";
    private static final String NUMBER = "number";
    private static final String STATE = "state";
    private static final String TIME = "time";
    private static final String TOKEN = "token";
    private static final String TYPE = "type";

    /**
     * Any missing or unparsable required field makes the method return without enqueueing
     * anything, so a malformed message is dropped silently.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        Log.d("FB", "receive " + data);
        String type = data.get(TYPE);
        if (type == null) {
            return;
        }
        String idString = data.get(ID);
        // toIntOrNull yields null for text such as "abc", which ends handling here.
        Integer id = idString == null ? null : StringsKt.toIntOrNull(idString);
        if (id == null) {
            return;
        }
        // Every worker gets the game id; the switch below adds the fields specific to each type.
        Data.Builder inputData = new Data.Builder().putInt(ID, id);
        OneTimeWorkRequest.Builder builder;
        switch (type) {
            case "accept":
                builder = new OneTimeWorkRequest.Builder(AcceptWorker.class);
                builder.setInputData(inputData.build());
                break;
            case "reject":
                builder = new OneTimeWorkRequest.Builder(RejectWorker.class);
                builder.setInputData(inputData.build());
                break;
            case "move": {
                builder = new OneTimeWorkRequest.Builder(MoveWorker.class);
                // A move needs both its notation and its number; for example "number" = "7" is
                // stored as the int 7, while a missing or non-numeric number discards the message.
                String move = data.get(MOVE);
                if (move == null) {
                    return;
                }
                inputData.putString(MOVE, move);
                String numberString = data.get(NUMBER);
                Integer number = numberString == null ? null : StringsKt.toIntOrNull(numberString);
                if (number == null) {
                    return;
                }
                inputData.putInt(NUMBER, number);
                builder.setInputData(inputData.build());
                break;
            }
            case "start":
                builder = new OneTimeWorkRequest.Builder(StartWorker.class);
                builder.setInputData(inputData.build());
                break;
            case "connect": {
                builder = new OneTimeWorkRequest.Builder(ConnectWorker.class);
                String token = data.get(TOKEN);
                if (token == null) {
                    return;
                }
                inputData.putString(TOKEN, token);
                builder.setInputData(inputData.build());
                break;
            }
            case "message": {
                builder = new OneTimeWorkRequest.Builder(MessageWorker.class);
                String text = data.get(MESSAGE);
                if (text == null) {
                    return;
                }
                inputData.putString(MESSAGE, text);
                String timeString = data.get(TIME);
                // The time is parsed as a long, so a message without a valid timestamp is dropped
                // rather than stamped locally.
                Long time = timeString == null ? null : StringsKt.toLongOrNull(timeString);
                if (time == null) {
                    return;
                }
                inputData.putLong(TIME, time);
                builder.setInputData(inputData.build());
                break;
            }
            case "new_game": {
                builder = new OneTimeWorkRequest.Builder(NewGameWorker.class);
                String state = data.get(STATE);
                if (state == null) {
                    return;
                }
                inputData.putString(STATE, state);
                builder.setInputData(inputData.build());
                break;
            }
            default:
                // Unknown types are ignored, so new message types need a case here and a worker
                // class.
                return;
        }
        OneTimeWorkRequest request = builder.build();
        // Requests are enqueued without a unique name, so a repeated message produces a repeated
        // worker; MoveWorker tolerates this through its move-number check.
        WorkManager.getInstance(this).enqueue(request);
    }

    /**
     * Holds no members; the marker constructor only delegates to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Handles a connection request carrying the other side's token and answers it with a start or
     * a reject.
     */
    public static final class ConnectWorker extends RxWorker {
        public ConnectWorker(Context context, WorkerParameters parameters) {
            super(context, parameters);
        }

        @Override
        public Single<ListenableWorker.Result> createWork() {
            // If the game already holds exactly this token, the Maybe is empty and first(TRUE)
            // below turns that into success with no network call.
            Single<ListenableWorker.Result> result = GameLoader.mainPair(this)
                    // Nothing to do when the game already holds this token
                    .filter(pair -> !Objects.equals(pair.getSecond().getToken(), getInputData().getString(TOKEN)))
                    .flatMapPublisher(pair -> {
                        GameDao first = pair.component1();
                        FireGameExtension second = pair.component2();
                        String string = Objects.requireNonNull(getInputData().getString(TOKEN));
                        if (second.getToken().length() > 0) {
                            // A game that is already bound rejects late connection attempts
                            if (second.getCreatedAt() + CONNECT_ANSWER_TIME < System.currentTimeMillis()) {
                                return RetrofitService.INSTANCE.sendReject(string, second.getMyId());
                            }
                            // Inside the ten-minute window nothing is sent and the worker
                            // succeeds.
                            return Flowable.just(Boolean.TRUE);
                        }
                        // Only a reply code of 0 binds the game; any other code leaves the game
                        // untouched and still ends in success through the default below.
                        return RetrofitService.INSTANCE.sendStart(string, second.getMyId())
                                .filter(code -> code.intValue() == 0)
                                .map(code -> {
                                    // The token and state are set before updateGame so that a
                                    // single write stores both.
                                    second.setToken(string);
                                    second.setState("FIRE_STARTED");
                                    first.updateGame(second);
                                    return Boolean.TRUE;
                                });
                    })
                    .first(Boolean.TRUE)
                    .map(success -> success.booleanValue() ? ListenableWorker.Result.success() : ListenableWorker.Result.failure());
            return result;
        }
    }

    /**
     * Moves a game from "FIRE_CONNECT" to "FIRE_STARTED"; in any other state the Maybe is empty
     * and toSingle reports success without a write.
     */
    public static final class StartWorker extends RxWorker {
        public StartWorker(Context context, WorkerParameters parameters) {
            super(context, parameters);
        }

        @Override
        public Single<ListenableWorker.Result> createWork() {
            Single<ListenableWorker.Result> result = GameLoader.mainPair(this)
                    .filter(pair -> Objects.equals(pair.getSecond().getState(), "FIRE_CONNECT"))
                    .map(pair -> {
                        pair.getSecond().setState("FIRE_STARTED");
                        pair.getFirst().updateGame(pair.getSecond());
                        return ListenableWorker.Result.success();
                    })
                    .toSingle(ListenableWorker.Result.success());
            return result;
        }
    }

    /**
     * Calls flagMove with the game id, this side's id and the negation of isMyPlayer, and always
     * reports success once the pair loads.
     */
    public static final class AcceptWorker extends RxWorker {
        public AcceptWorker(Context context, WorkerParameters parameters) {
            super(context, parameters);
        }

        @Override
        public Single<ListenableWorker.Result> createWork() {
            Single<ListenableWorker.Result> result = GameLoader.mainPair(this).map(pair -> {
                FireGameExtension second = pair.getSecond();
                pair.getFirst().flagMove(second.getGameId(), second.getMyId(), !second.isMyPlayer());
                return ListenableWorker.Result.success();
            });
            return result;
        }
    }

    /**
     * Sends the broadcast on every run, before the state is checked.
     */
    public static final class RejectWorker extends RxWorker {
        public RejectWorker(Context context, WorkerParameters parameters) {
            super(context, parameters);
        }

        @Override
        public Single<ListenableWorker.Result> createWork() {
            Single<ListenableWorker.Result> result = GameLoader.mainPair(this).map(pair -> {
                // Tells the main service that the game was declined
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent("MainService.MP").putExtra("response", "game").putExtra("accept", false));
                // The stored state is passed to updateGameState only while the game is still in
                // "FIRE_CONNECT".
                if (Objects.equals(pair.getSecond().getState(), "FIRE_CONNECT")) {
                    pair.getFirst().updateGameState(pair.getSecond());
                }
                return ListenableWorker.Result.success();
            });
            return result;
        }
    }

    /**
     * Stores a move received from the other side once it is checked against the local replay of
     * the game.
     */
    public static final class MoveWorker extends RxWorker {
        public MoveWorker(Context context, WorkerParameters parameters) {
            super(context, parameters);
        }

        @Override
        public Single<ListenableWorker.Result> createWork() {
            Single<ListenableWorker.Result> result = GameLoader.mainPair(this).map(pair -> {
                GameDao first = pair.component1();
                FireGameExtension second = pair.component2();
                // A game without a token has no peer bound, so its moves are ignored.
                if (second.getToken().length() == 0) {
                    return ListenableWorker.Result.success();
                }
                // A missing position makes requireNonNull throw, which errors the Single instead
                // of returning a result.
                SessionInfo position = Objects.requireNonNull(first.getPosition(second.getGameId()));
                List<MoveRecord> lines = first.getLines(second.getGameId());
                // With stored lines of size 5, number 3 is ignored, number 5 is applied, and 7 or
                // the MAX_VALUE default falls through to updateGameState below.
                int i = getInputData().getInt(NUMBER, Integer.MAX_VALUE);
                // A move that is already stored is ignored
                if (i < lines.size()) {
                    return ListenableWorker.Result.success();
                }
                // Reached only when i is not below the size, so this passes just for i equal to
                // the size, the next expected move.
                if (i <= lines.size()) {
                    String string = Objects.requireNonNull(getInputData().getString(MOVE));
                    EngineRegistry engineRegistry = EngineRegistry.INSTANCE;
                    Integer engine = position.getCount();
                    String note = position.getNote();
                    ArrayList<String> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(lines, 10));
                    for (MoveRecord moveRecord : lines) {
                        arrayList.add(moveRecord.getNotation());
                    }
                    // The board is rebuilt by replaying every stored notation in order on the
                    // engine selected by count and note.
                    Game createGame = engineRegistry.restoreGame(engine, note, arrayList);
                    // The move is accepted only when the side to move is not this side's player
                    // and the engine accepts the notation; makeMove changes createGame, so the
                    // notification below receives the position after the move.
                    if (createGame.getPlayer() != second.isMyPlayer() && createGame.makeMove(string)) {
                        // The move is stored under its received number, which equals the current
                        // line count.
                        first.insertLines(new MoveRecord(position, i, string));
                        // The first accepted move also marks the game as started, with one extra
                        // write only when the state differs.
                        if (!Objects.equals(second.getState(), "FIRE_STARTED")) {
                            second.setState("FIRE_STARTED");
                            first.updateGame(second);
                        }
                        // A notification is shown only when no activity is in the resumed state.
                        if (!ThemedActivity.Companion.hasResumedActivities()) {
                            String name = second.getName();
                            if (name == null) {
                                ShashkiApp.Companion companion = ShashkiApp.Companion;
                                // With no stored name, the label falls back to the string resource
                                // for the game type.
                                name = companion.getInstance().getString(EngineRegistry.INSTANCE.getTypeNameRes(Integer.valueOf(position.getCount())));
                            }
                            NotificationHelper notificationHelper = NotificationHelper.INSTANCE;
                            int playerId = position.getPlayerId();
                            int engineId = position.getCount();
                            boolean isMyPlayer = second.isMyPlayer();
                            EngineRegistry registry = EngineRegistry.INSTANCE;
                            // The Boolean argument is true only when isMyPlayer equals
                            // whiteMovesFirst for this type and the type's name resource is not
                            // the chess one.
                            notificationHelper.showMoveNotification(playerId, engineId, name, string,
                                    isMyPlayer == registry.whiteMovesFirst(Integer.valueOf(position.getCount()))
                                            && registry.getTypeNameRes(Integer.valueOf(position.getCount())) != R.string.type_chess,
                                    createGame);
                        }
                        return ListenableWorker.Result.success();
                    }
                }
                // Out of order or illegal move
                first.updateGameState(second);
                return ListenableWorker.Result.success();
            });
            return result;
        }
    }

    /**
     * Stores an incoming chat message and notifies unless that game's screen or chat is showing.
     */
    public static final class MessageWorker extends RxWorker {
        public MessageWorker(Context context, WorkerParameters parameters) {
            super(context, parameters);
        }

        @Override
        public Single<ListenableWorker.Result> createWork() {
            Single<ListenableWorker.Result> result = GameLoader.mainPair(this).map(pair -> {
                GameDao first = pair.component1();
                FireGameExtension second = pair.component2();
                // Messages for unbound or muted games are dropped without being stored.
                if (second.getToken().length() == 0 || second.isMute()) {
                    return ListenableWorker.Result.success();
                }
                SessionInfo position = Objects.requireNonNull(first.getPosition(second.getGameId()));
                // Falls back to the current time when no time is present, although the service
                // always supplies one.
                long j = getInputData().getLong(TIME, System.currentTimeMillis());
                String string = Objects.requireNonNull(getInputData().getString(MESSAGE));
                // The message is stored before the notification checks, so it is kept even when no
                // notification follows.
                first.insertMoves(new FireMessage(j, 3, second.getGameId(), string, null, 16, null));
                // No notification while the game or its chat is on screen
                if (ThemedActivity.Companion.hasResumedActivities()) {
                    // An open game screen for this id suppresses the notification.
                    if (FireGamePresenter.store.isCurrentId(second.getGameId())) {
                        return ListenableWorker.Result.success();
                    }
                    // An open chat screen for this id suppresses the notification as well.
                    Integer activeGameId = GameMessagesPresenter.Companion.getActiveGameId();
                    int gameId = second.getGameId();
                    if (activeGameId != null && activeGameId.intValue() == gameId) {
                        return ListenableWorker.Result.success();
                    }
                }
                String name = second.getName();
                if (name == null) {
                    ShashkiApp.Companion companion = ShashkiApp.Companion;
                    name = companion.getInstance().getString(EngineRegistry.INSTANCE.getTypeNameRes(Integer.valueOf(position.getCount())));
                }
                // The notification uses the game id, the resolved name, the text and the message
                // time.
                NotificationHelper.INSTANCE.showNotification(second.getGameId(), name, string, j);
                return ListenableWorker.Result.success();
            });
            return result;
        }
    }

    /**
     * Records the other side's request for a new game when it refers to the same position as the
     * local one.
     */
    public static final class NewGameWorker extends RxWorker {
        public NewGameWorker(Context context, WorkerParameters parameters) {
            super(context, parameters);
        }

        @Override
        public Single<ListenableWorker.Result> createWork() {
            Single<ListenableWorker.Result> result = GameLoader.mainPair(this).map(pair -> {
                GameDao first = pair.component1();
                FireGameExtension second = pair.component2();
                if (second.getToken().length() == 0) {
                    return ListenableWorker.Result.success();
                }
                SessionInfo position = Objects.requireNonNull(first.getPosition(second.getGameId()));
                List<MoveRecord> lines = first.getLines(second.getGameId());
                EngineRegistry engineRegistry = EngineRegistry.INSTANCE;
                Integer engine = position.getCount();
                String note = position.getNote();
                ArrayList<String> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(lines, 10));
                for (MoveRecord moveRecord : lines) {
                    arrayList.add(moveRecord.getNotation());
                }
                // The position is rebuilt from the stored moves to compute the key compared below.
                Game createGame = engineRegistry.restoreGame(engine, note, arrayList);
                // The request only counts when both sides see the same position
                if (Objects.equals(FireGamePresenter.store.buildGameKey(createGame), getInputData().getString(STATE))) {
                    // On a key mismatch nothing is written and the worker still succeeds.
                    second.setHasRequestNewGame(true);
                    first.updateGame(second);
                }
                return ListenableWorker.Result.success();
            });
            return result;
        }
    }
}
