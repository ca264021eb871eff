package cab.shashki.app.firebase;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.p;
import androidx.work.ListenableWorker;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;
import androidx.work.e_2;
import androidx.work.n_2;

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

import h.a.q;

import j.y.c.DefaultConstructorMarker;
import j.y.c.Intrinsics;

import java.util.ArrayList;
import java.util.List;

/**
 * Started from a notification reply. It only hands the typed move to a MoveWorker and does no
 * database or network work itself.
 */
public final class ReplyService extends Service {
    public static final Companion Companion = new Companion(null);
    private static final String MOVE = "move";

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Handles one reply: loads the game, replays it with the typed move, then sends either the
     * move or a rejected-move message to the opponent. The fields are filled step by step in
     * createWork's chain, so each method relies on the earlier ones having run.
     */
    public static final class MoveWorker extends RxWorker {
        private GameDao dao;
        private f.a.c engine;
        private FireGameExtension ext;
        private SessionInfo game;
        private int id = -1;
        private int moveCount;
        private String move;
        private FireMessage message;

        public MoveWorker(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
            Intrinsics.e(context, "context");
            Intrinsics.e(workerParams, "parameters");
        }

        /**
         * Reads the game id and move text that handleMove put into the input data, so these keys
         * must stay identical to the ones written there. A missing id becomes -1 and is still
         * passed to the lookup. Always returns true; the value only starts the chain.
         */
        private final boolean initParams() {
            this.id = getInputData().h("load_game", -1);
            GameDao gameDao = ShashkiDatabase.Companion.getInstance().gameDao();
            this.dao = gameDao;
            if (gameDao != null) {
                FireGameExtension gameExt = gameDao.getGameById(this.id);
                Intrinsics.b(gameExt);
                this.ext = gameExt;
                String moveText = getInputData().k(ReplyService.MOVE);
                Intrinsics.b(moveText);
                Intrinsics.d(moveText, "inputData.getString(MOVE)!!");
                this.move = moveText;
                return true;
            }
            Intrinsics.r("dao");
            throw null;
        }

        /**
         * Rebuilds an engine from the stored note and every recorded move notation, in stored
         * order, then offers it the typed move. Returns true when the engine accepted the move and
         * it was saved, and false when the move was stored as a message instead.
         */
        private final boolean makeMove() {
            GameDao gameDao = this.dao;
            if (gameDao != null) {
                List<MoveRecord> lines = gameDao.getLines(this.id);
                gameDao = this.dao;
                if (gameDao != null) {
                    SessionInfo position = gameDao.getPosition(this.id);
                    Intrinsics.b(position);
                    this.game = position;
                    EngineRegistry registry = EngineRegistry.instance;
                    SessionInfo sessionInfo = this.game;
                    if (sessionInfo != null) {
                        Integer engineId = Integer.valueOf(sessionInfo.getCount());
                        SessionInfo currentGame = this.game;
                        if (currentGame != null) {
                            String note = currentGame.getNote();
                            ArrayList<String> notations = new ArrayList<>(j.t.j_2.k(lines, 10));
                            for (MoveRecord line : lines) {
                                notations.add(line.getNotation());
                            }
                            this.engine = registry.createEngine(engineId, note, notations);
                            f.a.c currentEngine = this.engine;
                            if (currentEngine != null) {
                                String currentMove = this.move;
                                if (currentMove == null) {
                                    Intrinsics.r("move");
                                    throw null;
                                } else if (currentEngine.makeMove(currentMove)) {
                                    // The new record's number is the count before insertion: with
                                    // 3 stored lines the move is saved as number 3, and the same
                                    // number is sent to the opponent.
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
                                                gameDao.insertLines(records);
                                                return true;
                                            }
                                            Intrinsics.r("move");
                                            throw null;
                                        }
                                        Intrinsics.r("game");
                                        throw null;
                                    }
                                    Intrinsics.r("dao");
                                    throw null;
                                } else {
                                    // The engine rejected the move: keep it as a message instead
                                    long currentTimeMillis = System.currentTimeMillis();
                                    int gameId = this.id;
                                    String rejectedMove = this.move;
                                    if (rejectedMove != null) {
                                        this.message = new FireMessage(currentTimeMillis, 2, gameId, rejectedMove, null, 16, null);
                                        gameDao = this.dao;
                                        if (gameDao != null) {
                                            FireMessage[] messages = new FireMessage[1];
                                            FireMessage fireMessage = this.message;
                                            if (fireMessage != null) {
                                                messages[0] = fireMessage;
                                                // The rejected text is saved locally before sending,
                                                // so onMessageSent can later find this row by game
                                                // id and time.
                                                gameDao.insertMoves(messages);
                                                NotificationHelper.instance.cancel(this.id);
                                                return false;
                                            }
                                            Intrinsics.r("message");
                                            throw null;
                                        }
                                        Intrinsics.r("dao");
                                        throw null;
                                    }
                                    Intrinsics.r("move");
                                    throw null;
                                }
                            }
                            Intrinsics.r("engine");
                            throw null;
                        }
                        Intrinsics.r("game");
                        throw null;
                    }
                    Intrinsics.r("game");
                    throw null;
                }
            }
            Intrinsics.r("dao");
            throw null;
        }

        /**
         * The flag from makeMove picks what is sent: an accepted move goes with its number, a
         * rejected one goes as a chat message. Both go to the token stored in the game extension
         * and carry the player's own id.
         */
        private final n.a.a<Boolean> sendMove(boolean moveSend) {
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
                            return service.sendMove(token, myId, currentMove, this.moveCount).K(result -> onMoveSent(this, result));
                        }
                        Intrinsics.r("move");
                        throw null;
                    }
                    Intrinsics.r("ext");
                    throw null;
                }
                Intrinsics.r("ext");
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
                        return service.sendMessage(token, myId, currentMessage).K(result -> onMessageSent(this, result));
                    }
                    Intrinsics.r("message");
                    throw null;
                }
                Intrinsics.r("ext");
                throw null;
            }
            Intrinsics.r("ext");
            throw null;
        }

        /**
         * The status is one of SEND_OK, SEND_ERROR or SEND_ERROR_500, and each triggers
         * countByState with a different state value; any other value does nothing. Always returns
         * true, so the result notification is shown even when sending failed.
         */
        private static Boolean onMoveSent(MoveWorker worker, Integer it) {
            Intrinsics.e(worker, "this$0");
            Intrinsics.e(it, "it");
            switch (it.intValue()) {
                case 0: {
                    GameDao gameDao = worker.dao;
                    if (gameDao == null) {
                        Intrinsics.r("dao");
                        throw null;
                    }
                    FireGameExtension gameExt = worker.ext;
                    if (gameExt != null) {
                        gameDao.countByState(gameExt.getMyId(), 0);
                        break;
                    }
                    Intrinsics.r("ext");
                    throw null;
                }
                case 1: {
                    GameDao gameDao = worker.dao;
                    if (gameDao == null) {
                        Intrinsics.r("dao");
                        throw null;
                    }
                    FireGameExtension gameExt = worker.ext;
                    if (gameExt != null) {
                        gameDao.countByState(gameExt.getMyId(), 2);
                        break;
                    }
                    Intrinsics.r("ext");
                    throw null;
                }
                case 2: {
                    GameDao gameDao = worker.dao;
                    if (gameDao == null) {
                        Intrinsics.r("dao");
                        throw null;
                    }
                    FireGameExtension gameExt = worker.ext;
                    if (gameExt != null) {
                        gameDao.countByState(gameExt.getMyId(), 5);
                        break;
                    }
                    Intrinsics.r("ext");
                    throw null;
                }
                default:
                    break;
            }
            return Boolean.valueOf(true);
        }

        /**
         * On SEND_OK the stored message gets state 1. It is found by game id plus creation time,
         * so that time must not change between insert and send. Always returns false, which makes
         * updateNotification cancel the notification.
         */
        private static Boolean onMessageSent(MoveWorker worker, Integer it) {
            Intrinsics.e(worker, "this$0");
            Intrinsics.e(it, "it");
            if (it.intValue() == 0) {
                GameDao gameDao = worker.dao;
                if (gameDao != null) {
                    FireMessage sentMessage = worker.message;
                    if (sentMessage == null) {
                        Intrinsics.r("message");
                        throw null;
                    }
                    int gameId = sentMessage.getGameId();
                    FireMessage timedMessage = worker.message;
                    if (timedMessage == null) {
                        Intrinsics.r("message");
                        throw null;
                    }
                    gameDao.updateMoveState(gameId, timedMessage.getTime(), 1);
                } else {
                    Intrinsics.r("dao");
                    throw null;
                }
            }
            return Boolean.valueOf(false);
        }

        /**
         * true shows the game result notification for the sent move, and false only cancels it.
         * The work result is the same on both paths.
         */
        private final ListenableWorker.a updateNotification(boolean recordAdded) {
            if (recordAdded) {
                FireGameExtension gameExt = this.ext;
                if (gameExt == null) {
                    Intrinsics.r("ext");
                    throw null;
                }
                // Games without a stored opponent name show the label of the engine type instead.
                String player = gameExt.getName();
                if (player == null) {
                    Application application = ShashkiApp.Companion.getInstance();
                    EngineRegistry engineRegistry = EngineRegistry.instance;
                    SessionInfo sessionInfo = this.game;
                    if (sessionInfo == null) {
                        Intrinsics.r("game");
                        throw null;
                    }
                    player = application.getString(engineRegistry.idToType(Integer.valueOf(sessionInfo.getCount())));
                    Intrinsics.d(player, "ShashkiApp.app.getString\u2026es.idToType(game.engine))");
                }
                NotificationHelper helper = NotificationHelper.instance;
                int gameId = this.id;
                SessionInfo currentGame = this.game;
                if (currentGame == null) {
                    Intrinsics.r("game");
                    throw null;
                }
                int engineId = currentGame.getCount();
                String currentMove = this.move;
                if (currentMove == null) {
                    Intrinsics.r("move");
                    throw null;
                }
                FireGameExtension currentExt = this.ext;
                if (currentExt == null) {
                    Intrinsics.r("ext");
                    throw null;
                }
                boolean myPlayer = currentExt.isMyPlayer();
                EngineRegistry registry = EngineRegistry.instance;
                SessionInfo sideGame = this.game;
                if (sideGame == null) {
                    Intrinsics.r("game");
                    throw null;
                }
                boolean sideMatches;
                // sideMatches is true only when isMyPlayer equals whiteMovesFirst for this engine
                // and the engine type is not chess; in every other case it is false.
                if (myPlayer == registry.whiteMovesFirst(Integer.valueOf(sideGame.getCount()))) {
                    SessionInfo typeGame = this.game;
                    if (typeGame == null) {
                        Intrinsics.r("game");
                        throw null;
                    }
                    sideMatches = registry.idToType(Integer.valueOf(typeGame.getCount())) != R.string.type_chess;
                } else {
                    sideMatches = false;
                }
                f.a.c currentEngine = this.engine;
                if (currentEngine == null) {
                    Intrinsics.r("engine");
                    throw null;
                }
                helper.showGameResult(gameId, engineId, player, currentMove, sideMatches, currentEngine);
            } else {
                NotificationHelper.instance.cancel(this.id);
            }
            ListenableWorker.a result = ListenableWorker.a.c();
            Intrinsics.d(result, "success()");
            return result;
        }

        @Override
        public q<ListenableWorker.a> createWork() {
            // The steps run in this order: initParams, makeMove, sendMove, updateNotification.
            // Each step's boolean decides the branch taken by the next one.
            q<ListenableWorker.a> work = q.e(() -> loadParams(this))
                    .g(loaded -> applyMove(this, loaded))
                    .d(moveSend -> sendMove(moveSend))
                    .x()
                    .g(recordAdded -> updateNotification(recordAdded));
            Intrinsics.d(work, "fromCallable { initParam\u2026this::updateNotification)");
            return work;
        }

        private static Boolean loadParams(MoveWorker moveWorker) {
            Intrinsics.e(moveWorker, "this$0");
            return moveWorker.initParams();
        }

        private static Boolean applyMove(MoveWorker moveWorker, Boolean bool) {
            Intrinsics.e(moveWorker, "this$0");
            Intrinsics.e(bool, "it");
            return moveWorker.makeMove();
        }
    }

    /**
     * Only intents carrying a game id are handled. Without reply text under "reply_key" the
     * notification is simply dismissed.
     */
    private final void handleMove(Intent intent) {
        int gameId = intent.getIntExtra("load_game", -1);
        if (gameId != -1) {
            Bundle remote = p.k(intent);
            CharSequence sequence = remote == null ? null : remote.getCharSequence("reply_key");
            if (sequence == null) {
                NotificationHelper.instance.cancel(gameId);
                return;
            }
            // The sending notification appears before the work is queued, and the worker later
            // replaces or cancels it.
            NotificationHelper.instance.showSendingNotification(gameId);
            androidx.work.w.a builder = new n_2.a(MoveWorker.class);
            e_2.a inputBuilder = new e_2.a();
            // These keys are the ones initParams reads back.
            inputBuilder.e("load_game", gameId);
            inputBuilder.g(MOVE, sequence.toString());
            builder.e(inputBuilder.a());
            androidx.work.w request = builder.b();
            Intrinsics.d(request, "Builder(MoveWorker::clas\u2026                }.build()");
            androidx.work.v.c(this).a((n_2) request);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleMove(intent);
        }
        return 2;
    }
}
