/*
 * Turns a reply typed into a game notification into a sent move or a sent chat message.
 * onStartCommand passes the intent to handleMove, which reads the game id and the reply text and
 * enqueues a one-off MoveWorker carrying them. The worker loads the game, replays its stored moves
 * in an engine and tries the reply as a move. A legal move is saved and pushed as a move; anything
 * else is saved and pushed as a message. That branch then decides whether the notification shows
 * the new move or is cancelled. Worker state lives in its fields, which are filled step by step,
 * so the steps must run in this order.
 */
package cab.shashki.app.firebase;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.RemoteInput;
import androidx.work.ListenableWorker;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.db.GameDao;
import cab.shashki.app.db.game.FireGameExtension;
import cab.shashki.app.db.game.FireMessage;
import cab.shashki.app.db.game.MoveRecord;
import cab.shashki.app.db.game.SessionInfo;
import cab.shashki.app.game.NotificationHelper;
import cab.shashki.app.service.EngineRegistry;

import io.reactivex.Single;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class ReplyService extends Service {
    public static final Companion Companion = new Companion(null);
    /**
     * Input-data key for the reply text, written by handleMove and read back by initParams.
     */
    private static final String MOVE = "move";

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Does the reply's database and network work outside the service. Each field starts unset and
     * is filled by one step of createWork: initParams sets dao, ext and move, and makeMove sets
     * game, engine, moveCount and message. Any step that reads a field before the step that sets
     * it throws.
     */
    public static final class MoveWorker extends RxWorker {
        private GameDao dao;
        private app.engine.Game engine;
        private FireGameExtension ext;
        private SessionInfo game;
        /**
         * Game id taken from the "load_game" input; it stays -1 when that key is missing.
         */
        private int id = -1;
        /**
         * Number given to the new move, equal to how many move records were stored before it.
         */
        private int moveCount;
        private String move;
        private FireMessage message;

        public MoveWorker(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(workerParams, "parameters");
        }

        /**
         * Reads the game id and the reply text from input data and loads the game's
         * FireGameExtension. It throws, failing the whole chain, when no extension exists for the
         * id or when the text is missing. Otherwise it returns true, a value the next step
         * ignores.
         */
        private final boolean initParams() {
            this.id = getInputData().getInt("load_game", -1);
            GameDao gameDao = ShashkiDatabase.Companion.getInstance().gameDao();
            this.dao = gameDao;
            if (gameDao != null) {
                FireGameExtension gameExt = gameDao.getGameById(this.id);
                Intrinsics.checkNotNull(gameExt);
                this.ext = gameExt;
                String moveText = getInputData().getString(ReplyService.MOVE);
                Intrinsics.checkNotNull(moveText);
                Intrinsics.checkNotNullExpressionValue(moveText, "inputData.getString(MOVE)!!");
                this.move = moveText;
                return true;
            }
            Intrinsics.throwUninitializedPropertyAccessException("dao");
            throw null;
        }

        private final boolean makeMove() {
            GameDao gameDao = this.dao;
            if (gameDao != null) {
                // Stored move records for this game, replayed below to rebuild the engine
                // position.
                List<MoveRecord> lines = gameDao.getLines(this.id);
                gameDao = this.dao;
                if (gameDao != null) {
                    SessionInfo position = gameDao.getPosition(this.id);
                    Intrinsics.checkNotNull(position);
                    this.game = position;
                    EngineRegistry registry = EngineRegistry.INSTANCE;
                    SessionInfo sessionInfo = this.game;
                    if (sessionInfo != null) {
                        // The session's getCount() value is what the registry takes as the engine
                        // id, here and in updateNotification.
                        Integer engineId = Integer.valueOf(sessionInfo.getCount());
                        SessionInfo currentGame = this.game;
                        if (currentGame != null) {
                            String note = currentGame.getNote();
                            // Each record's notation is copied in stored order; with no stored
                            // lines, the engine is restored from the engine id and the note alone.
                            ArrayList<String> notations = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(lines, 10));
                            for (MoveRecord line : lines) {
                                notations.add(line.getNotation());
                            }
                            this.engine = registry.restoreGame(engineId, note, notations);
                            app.engine.Game currentEngine = this.engine;
                            if (currentEngine != null) {
                                String currentMove = this.move;
                                if (currentMove == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("move");
                                    throw null;
                                } else if (currentEngine.makeMove(currentMove)) {
                                    // The number is the count before insertion: with 4 stored
                                    // lines, the new record gets number 4, and the same number
                                    // goes into the push.
                                    this.moveCount = lines.size();
                                    gameDao = this.dao;
                                    if (gameDao != null) {
                                        MoveRecord[] records = new MoveRecord[1];
                                        SessionInfo savedGame = this.game;
                                        if (savedGame != null) {
                                            int number = this.moveCount;
                                            String savedMove = this.move;
                                            if (savedMove != null) {
                                                records[0] = new MoveRecord(savedGame, number, savedMove);
                                                // The move is saved before any push is attempted, so
                                                // it stays in the game's history even if sending
                                                // fails.
                                                gameDao.insertLines(records);
                                                return true;
                                            }
                                            Intrinsics.throwUninitializedPropertyAccessException("move");
                                            throw null;
                                        }
                                        Intrinsics.throwUninitializedPropertyAccessException("game");
                                        throw null;
                                    }
                                    Intrinsics.throwUninitializedPropertyAccessException("dao");
                                    throw null;
                                } else {
                                    // The engine rejected the move: keep it as a message instead
                                    long currentTimeMillis = System.currentTimeMillis();
                                    int gameId = this.id;
                                    String rejectedMove = this.move;
                                    if (rejectedMove != null) {
                                        // The message records the current time, which
                                        // onMessageSent later uses together with the game id to
                                        // find this row again.
                                        this.message = new FireMessage(currentTimeMillis, 2, gameId, rejectedMove, null, 16, null);
                                        gameDao = this.dao;
                                        if (gameDao != null) {
                                            FireMessage[] messages = new FireMessage[1];
                                            FireMessage fireMessage = this.message;
                                            if (fireMessage != null) {
                                                messages[0] = fireMessage;
                                                gameDao.insertMoves(messages);
                                                // On this branch updateNotification cancels the same
                                                // notification a second time.
                                                NotificationHelper.INSTANCE.cancel(this.id);
                                                return false;
                                            }
                                            Intrinsics.throwUninitializedPropertyAccessException("message");
                                            throw null;
                                        }
                                        Intrinsics.throwUninitializedPropertyAccessException("dao");
                                        throw null;
                                    }
                                    Intrinsics.throwUninitializedPropertyAccessException("move");
                                    throw null;
                                }
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("engine");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("game");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("game");
                    throw null;
                }
            }
            Intrinsics.throwUninitializedPropertyAccessException("dao");
            throw null;
        }

        /**
         * Chooses the push by makeMove's result: true sends the move with its number, and false
         * sends the stored message. Both go to the token stored on the game extension, tagged with
         * the player's own id. Each response code is then mapped to a fixed Boolean, so the branch
         * that was taken survives into updateNotification.
         */
        private final org.reactivestreams.Publisher<Boolean> sendMove(boolean moveSend) {
            if (moveSend) {
                RetrofitService service = RetrofitService.INSTANCE;
                FireGameExtension gameExt = this.ext;
                if (gameExt != null) {
                    String token = gameExt.getToken();
                    gameExt = this.ext;
                    if (gameExt != null) {
                        int myId = gameExt.getMyId();
                        String currentMove = this.move;
                        if (currentMove != null) {
                            return service.sendMove(token, myId, currentMove, this.moveCount).map(result -> onMoveSent(this, result));
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("move");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("ext");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("ext");
                throw null;
            }
            RetrofitService service = RetrofitService.INSTANCE;
            FireGameExtension gameExt = this.ext;
            if (gameExt != null) {
                String token = gameExt.getToken();
                gameExt = this.ext;
                if (gameExt != null) {
                    int myId = gameExt.getMyId();
                    FireMessage currentMessage = this.message;
                    if (currentMessage != null) {
                        return service.sendMessage(token, myId, currentMessage).map(result -> onMessageSent(this, result));
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("message");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("ext");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("ext");
            throw null;
        }

        /**
         * Records the send outcome against the player's id through countByState. SEND_OK stores
         * state 0, SEND_ERROR stores state 2 and SEND_ERROR_500 stores state 5; any other code
         * changes nothing. It returns true whatever the code, which marks the move branch.
         */
        private static Boolean onMoveSent(MoveWorker worker, Integer it) {
            Intrinsics.checkNotNullParameter(worker, "this$0");
            Intrinsics.checkNotNullParameter(it, "it");
            switch (it.intValue()) {
                case 0: {
                    GameDao gameDao = worker.dao;
                    if (gameDao == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("dao");
                        throw null;
                    }
                    FireGameExtension gameExt = worker.ext;
                    if (gameExt != null) {
                        gameDao.countByState(gameExt.getMyId(), 0);
                        break;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("ext");
                    throw null;
                }
                case 1: {
                    GameDao gameDao = worker.dao;
                    if (gameDao == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("dao");
                        throw null;
                    }
                    FireGameExtension gameExt = worker.ext;
                    if (gameExt != null) {
                        gameDao.countByState(gameExt.getMyId(), 2);
                        break;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("ext");
                    throw null;
                }
                case 2: {
                    GameDao gameDao = worker.dao;
                    if (gameDao == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("dao");
                        throw null;
                    }
                    FireGameExtension gameExt = worker.ext;
                    if (gameExt != null) {
                        gameDao.countByState(gameExt.getMyId(), 5);
                        break;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("ext");
                    throw null;
                }
                default:
                    break;
            }
            return Boolean.valueOf(true);
        }

        /**
         * Only a SEND_OK response marks the message row with state 1, finding the row by game id
         * and creation time; a failed send leaves the row as stored. It returns false whatever the
         * code, which marks the message branch.
         */
        private static Boolean onMessageSent(MoveWorker worker, Integer it) {
            Intrinsics.checkNotNullParameter(worker, "this$0");
            Intrinsics.checkNotNullParameter(it, "it");
            if (it.intValue() == 0) {
                GameDao gameDao = worker.dao;
                if (gameDao != null) {
                    FireMessage sentMessage = worker.message;
                    if (sentMessage == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("message");
                        throw null;
                    }
                    int gameId = sentMessage.getGameId();
                    FireMessage timedMessage = worker.message;
                    if (timedMessage == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("message");
                        throw null;
                    }
                    gameDao.updateMoveState(gameId, timedMessage.getTime(), 1);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("dao");
                    throw null;
                }
            }
            return Boolean.valueOf(false);
        }

        /**
         * recordAdded is true only on the move branch. In that case the notification shows the
         * move and names the opponent by the extension's name or, when that is null, by the
         * localized name of the game type. On the message branch the notification is cancelled.
         * Either way the work reports success.
         */
        private final ListenableWorker.Result updateNotification(boolean recordAdded) {
            if (recordAdded) {
                FireGameExtension gameExt = this.ext;
                if (gameExt == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ext");
                    throw null;
                }
                String player = gameExt.getName();
                if (player == null) {
                    Application application = ShashkiApp.Companion.getInstance();
                    EngineRegistry engineRegistry = EngineRegistry.INSTANCE;
                    SessionInfo sessionInfo = this.game;
                    if (sessionInfo == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("game");
                        throw null;
                    }
                    player = application.getString(engineRegistry.getTypeNameRes(Integer.valueOf(sessionInfo.getCount())));
                    Intrinsics.checkNotNullExpressionValue(player, "ShashkiApp.app.getString\u2026es.getTypeNameRes(game.engine))");
                }
                NotificationHelper helper = NotificationHelper.INSTANCE;
                int gameId = this.id;
                SessionInfo currentGame = this.game;
                if (currentGame == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("game");
                    throw null;
                }
                int engineId = currentGame.getCount();
                String currentMove = this.move;
                if (currentMove == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("move");
                    throw null;
                }
                FireGameExtension currentExt = this.ext;
                if (currentExt == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ext");
                    throw null;
                }
                boolean myPlayer = currentExt.isMyPlayer();
                EngineRegistry registry = EngineRegistry.INSTANCE;
                SessionInfo sideGame = this.game;
                if (sideGame == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("game");
                    throw null;
                }
                boolean sideMatches;
                // sideMatches is true only when isMyPlayer equals whiteMovesFirst for this engine
                // and the type is not chess. For example, true and true on a non-chess type gives
                // true, while the same values on chess give false.
                if (myPlayer == registry.whiteMovesFirst(Integer.valueOf(sideGame.getCount()))) {
                    SessionInfo typeGame = this.game;
                    if (typeGame == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("game");
                        throw null;
                    }
                    sideMatches = registry.getTypeNameRes(Integer.valueOf(typeGame.getCount())) != R.string.type_chess;
                } else {
                    sideMatches = false;
                }
                app.engine.Game currentEngine = this.engine;
                if (currentEngine == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("engine");
                    throw null;
                }
                helper.showGameResult(gameId, engineId, player, currentMove, sideMatches, currentEngine);
            } else {
                NotificationHelper.INSTANCE.cancel(this.id);
            }
            ListenableWorker.Result result = ListenableWorker.Result.success();
            Intrinsics.checkNotNullExpressionValue(result, "success()");
            return result;
        }

        @Override
        public Single<ListenableWorker.Result> createWork() {
            // The steps run strictly in order on one worker: loadParams, applyMove, sendMove, then
            // updateNotification. firstOrError takes the one push response. A network error, or a
            // stream that ends without a response, makes the Single fail before the notification
            // is updated.
            Single<ListenableWorker.Result> work = Single.fromCallable(() -> loadParams(this))
                    .map(loaded -> applyMove(this, loaded))
                    .flatMapPublisher(moveSend -> sendMove(moveSend))
                    .firstOrError()
                    .map(recordAdded -> updateNotification(recordAdded));
            Intrinsics.checkNotNullExpressionValue(work, "fromCallable { initParam\u2026this::updateNotification)");
            return work;
        }

        private static Boolean loadParams(MoveWorker moveWorker) {
            Intrinsics.checkNotNullParameter(moveWorker, "this$0");
            return moveWorker.initParams();
        }

        /**
         * The value from loadParams is ignored; this step only makes makeMove run after
         * initParams.
         */
        private static Boolean applyMove(MoveWorker moveWorker, Boolean bool) {
            Intrinsics.checkNotNullParameter(moveWorker, "this$0");
            Intrinsics.checkNotNullParameter(bool, "it");
            return moveWorker.makeMove();
        }
    }

    /**
     * Intents without a "load_game" id are ignored. When no reply is found in the RemoteInput
     * results under "reply_key", only that game's notification is cancelled. Otherwise a sending
     * notification is shown and the work is queued with the id and the text.
     */
    private final void handleMove(Intent intent) {
        int gameId = intent.getIntExtra("load_game", -1);
        if (gameId != -1) {
            Bundle remote = RemoteInput.getResultsFromIntent(intent);
            CharSequence sequence = remote == null ? null : remote.getCharSequence("reply_key");
            if (sequence == null) {
                NotificationHelper.INSTANCE.cancel(gameId);
                return;
            }
            NotificationHelper.INSTANCE.showSendingNotification(gameId);
            androidx.work.WorkRequest.Builder builder = new OneTimeWorkRequest.Builder(MoveWorker.class);
            Data.Builder inputBuilder = new Data.Builder();
            inputBuilder.putInt("load_game", gameId);
            inputBuilder.putString(MOVE, sequence.toString());
            builder.setInputData(inputBuilder.build());
            androidx.work.WorkRequest request = builder.build();
            Intrinsics.checkNotNullExpressionValue(request, "Builder(MoveWorker::clas\u2026                }.build()");
            // WorkManager runs the worker later, so the service returns without waiting for the
            // move to be applied or sent.
            androidx.work.WorkManager.getInstance(this).enqueue((OneTimeWorkRequest) request);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no reply, so there is nothing to handle.
        if (intent != null) {
            handleMove(intent);
        }
        // 2 is START_NOT_STICKY: if the process is killed, the system does not restart the service
        // with a null intent, and queued work is left to WorkManager.
        return 2;
    }
}
