/*
 * Runs one networked two-player game. A local Game object holds the board, a database (through
 * GameDao) holds the moves and the game record, and RetrofitService requests carry moves and
 * control messages to the opponent's messaging token. The constructor reads the stored row id from
 * preferences. For -1 it builds a board from GameHistory and later creates a new game row with
 * startNewGame; otherwise loadGame restores the board from that row. Either step runs on an io
 * thread only after FirebaseMessaging returns this device's token, and then observeGame subscribes
 * to database streams. Those streams fill BehaviorRelays, which subscribeAll forwards to the
 * owner, while a 4-second poll sends connect or start requests depending on the current state.
 */
package cab.shashki.app.multiplayer2;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.db.GameDao;
import cab.shashki.app.db.game.FireGameExtension;
import cab.shashki.app.db.game.FireMessage;
import cab.shashki.app.db.game.MoveRecord;
import cab.shashki.app.db.game.SessionInfo;
import cab.shashki.app.firebase.RetrofitService;
import cab.shashki.app.game.InviteManager;
import cab.shashki.app.multiplayer.MultiplayerContract;
import cab.shashki.app.service.EngineManager;
import cab.shashki.app.service.GameHistory;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.ui.main.MainPresenter;

import com.google.firebase.messaging.FirebaseMessaging;

import com.jakewharton.rxrelay2.BehaviorRelay;

import app.engine.Game;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.reactivestreams.Publisher;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class FireGamePresenter implements MultiplayerContract {
    /**
     * Engine name, converted to a type id through EngineRegistry wherever a game or slot is
     * chosen.
     */
    private final String engine;
    /**
     * Set only by a successful token fetch, which happens before startNewGame or loadGame can
     * build an invite link with it.
     */
    private String myToken;
    private final GameDao gameDao;
    /**
     * Starts empty, then is replaced from the database record in loadGame and on every game
     * update; every RetrofitService request is addressed to it.
     */
    private String opponentToken;
    /**
     * Notation of the last stored move; onMoveReceived treats the absence of a value as the first
     * database emission.
     */
    private final BehaviorRelay<String> messages;
    private final BehaviorRelay<Boolean> ready;
    /**
     * Move state from the game record; it goes to owner.setEngine and is read by the pushMove
     * error handler.
     */
    private final BehaviorRelay<Integer> moveStatus;
    /**
     * Local player's side, read through isServerRunning; it stays empty until autoStart, loadGame
     * or a game update sets it.
     */
    private final BehaviorRelay<Boolean> playerSide;
    private final BehaviorRelay<String> state;
    private Game game;
    /**
     * Database row id of the current game, mirrored in preferences under FIRE_ID, where -1 means
     * no game.
     */
    private int dbId;
    /**
     * Random id shared with the opponent; it is sent in every request and used to ignore callbacks
     * for other games.
     */
    private int gameId;
    /**
     * Number of start requests the poll still sends, set to 10 when the game moves from created to
     * started.
     */
    private int pendingStarts;
    private final MultiplayerContract.Presenter owner;

    /**
     * Side given to a newly created game; the setter changes it for all later instances.
     */
    private static boolean autoStart = true;

    /**
     * Last invite link built by startNewGame or by loadGame for a game still in the created state.
     */
    private static String savedGame = "";

    public static final String getSavedGame() {
        return savedGame;
    }

    /**
     * Preferences file "fire", opened with mode 0 when the class loads, so the application
     * instance must already exist.
     */
    private static final SharedPreferences prefs = ShashkiApp.Companion.getInstance().getSharedPreferences("fire", 0);

    public static final SharedPreferences getPrefs() {
        return prefs;
    }

    public static final FireIdStore store = new FireIdStore();

    public FireGamePresenter(MultiplayerContract.Presenter owner, String engine) {
        this.owner = owner;
        this.engine = engine;
        opponentToken = "";
        ShashkiDatabase db = ShashkiDatabase.Companion.getInstance();
        gameDao = db.gameDao();

        // Relays are created before fetchToken and subscribeAll, because callbacks from both read
        // them.
        messages = BehaviorRelay.create();
        ready = BehaviorRelay.createDefault(false);
        moveStatus = BehaviorRelay.create();
        playerSide = BehaviorRelay.create();
        state = BehaviorRelay.createDefault("FIRE_FIRE_LOADING");
        Function1<? super Integer, Unit> ioFn;
        dbId = store.getFireId();
        // No stored row id, so a fresh board is prepared here and the row is created after the
        // token arrives.
        if (dbId == -1) {
            ioFn = new Function1<Integer, Unit>() {
                @Override
                public Unit invoke(Integer it) {
                    startNewGame(it);
                    return Unit.INSTANCE;
                }
            };
            EngineRegistry engines = EngineRegistry.INSTANCE;
            game = engines.createGame(engines.getTypeId(engine));
            GameHistory history = new GameHistory();
            int bdType = engines.getTypeId(getEngine());
            // Selects the history slot for this engine type before reading its saved start
            // position and move list.
            history.setSlot(bdType);
            String pos = history.getStartPosition();
            String moveHistory = history.getHistory();
            if (pos != null) {
                game.setPosition(pos);
                // A saved position that is no longer in play, for example a finished game, is
                // reset instead of replayed.
                if (game.getState() != Game.GameState.PLAY) {
                    game.resetGame();
                } else if(moveHistory != null) {
                    // Splitting "a,,b" gives "a", "" and "b"; the loop below drops the empty
                    // entry.
                    List<String> movesList = StringsKt.split(moveHistory, new String[]{","}, false, 0);
                    if (movesList != null) {
                        ArrayList<String> ml = new ArrayList<>();
                        for (String move : movesList) {
                            if (move.length() > 0) {
                                ml.add(move);
                            }
                        }
                        // Replay the saved moves until one is rejected
                        for (String m : ml) {
                            if (!game.makeMove(m)) break;
                        }
                    }
                }
            }
            // A new game takes its side from autoStart; the value must be present before
            // startNewGame reads it.
            playerSide.accept(autoStart);
        } else {
            ioFn = new Function1<Integer, Unit>() {
                @Override
                public Unit invoke(Integer it) {
                    loadGame(dbId);
                    return Unit.INSTANCE;
                }
            };
        }
        // The chosen function runs on an io thread with the token's hash once the token is known.
        fetchToken(ioFn);
        // Subscriptions start at once, so owner updates can arrive before the game row exists.
        subscribeAll();
    }

    /**
     * Runs on an io thread. If either record is missing it returns early and leaves game null,
     * which the null-safe getters below tolerate.
     */
    private final void loadGame(int id) {
        SessionInfo pp = gameDao.getPosition(id);
        if (pp == null) return;
        FireGameExtension fp = gameDao.getGameById(id);
        if (fp == null) return;
        gameId = fp.getMyId();
        playerSide.accept(fp.isMyPlayer());
        opponentToken =  fp.getToken();
        EngineRegistry engines = EngineRegistry.INSTANCE;
        List<MoveRecord> lines = gameDao.getLines(id);
        ArrayList<String> notations = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(lines, 10));
        for (MoveRecord line : lines) {
            notations.add(line.getNotation());
        }
        // Rebuilds the board from the stored count, note and move notations in insertion order.
        game = engines.restoreGame(pp.getCount(), pp.getNote(), notations);
        String gameState = fp.getState();
        // The invite link is rebuilt only while the game waits for the opponent; the side is
        // negated so the link offers the other side.
        if (Intrinsics.areEqual(gameState,"FIRE_CREATED")) {
            savedGame = InviteManager.INSTANCE.buildInviteLink(getEngine(), game, myToken, !fp.isMyPlayer(), gameId, fp.getCreatedAt());
        }
    }

    private final void startNewGame(int tokenHash) {
        int id;
        // Pick a random game id that is not used yet
        do {
            // nextInt(Integer.MAX_VALUE) + 1 falls in 1 to Integer.MAX_VALUE, so 0 is never used;
            // the loop repeats while a row already has that id.
            id = gameId = new Random().nextInt(Integer.MAX_VALUE) + 1;
        } while (gameDao.findByGameId(id) != null);
        InviteManager invites = InviteManager.INSTANCE;
        Boolean side = isServerRunning();
        savedGame = invites.buildInviteLink(engine, game, myToken, !side, gameId, System.currentTimeMillis());
        // The returned row id is saved to preferences, so a later presenter takes the loadGame
        // branch instead of creating another game.
        dbId = invites.importInviteGame(savedGame, tokenHash, true);
        store.putFireId(dbId);
    }

    /**
     * Called only after a successful local move. The row is written first, and the move is pushed
     * to the opponent only once the insert has completed.
     */
    private final void recordMove(String s) {
        int id = dbId;
        // The move just made is the last history entry, so a history of length 5 gives number 4.
        int gn = ArraysKt.getLastIndex(game.getHistory());
        final MoveRecord moveRecord = new MoveRecord(id, gn, s);
        Flowable<Unit> flowable = Flowable.fromCallable(()-> {
            gameDao.insertLines(moveRecord);
            return Unit.INSTANCE;
        }).subscribeOn(Schedulers.io());
        Disposable subscribe = flowable.subscribe(o->pushMove(moveRecord,true), Throwable::printStackTrace);
        owner.addDisposable(subscribe);
    }

    private final void fetchToken(final Function1<? super Integer, Unit> inFun) {
        // On failure the stored id is cleared, the main screen is told via postType(-1) and an
        // error toast is shown; no database observation starts.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                String token = task.getResult();
                if (token == null) return;
                myToken = token;
            } else {
                store.putFireId(-1);
                MainPresenter.Companion.postType(-1);
                Toast.makeText(ShashkiApp.Companion.getInstance(), R.string.error, Toast.LENGTH_SHORT).show();
                return;
            }
            Action action = () -> {
                inFun.invoke(myToken.hashCode());
            };
            Completable completable = Completable.fromAction(action).subscribeOn(Schedulers.io());
            // observeGame waits for the io function, so dbId and gameId are already set when the
            // streams are opened.
            Disposable subscribe = completable.subscribe(() -> observeGame(), Throwable::printStackTrace);
            owner.addDisposable(subscribe);
        });
    }

    private final void observeGame() {
        Flowable<List<MoveRecord>> lines = gameDao.observeLines(dbId).subscribeOn(Schedulers.io());
        // An empty move list becomes a placeholder with number -1 and empty notation, so messages
        // still gets its first value; isNewMove then rejects the empty text.
        Flowable<MoveRecord> mrs = lines.map(it -> it.isEmpty() ? new MoveRecord(dbId, -1, "") : CollectionsKt.last(it));
        // No observeOn here, so onMoveReceived runs on the io thread.
        Disposable subscribe = mrs.subscribe(this::onMoveReceived, Throwable::printStackTrace);

        owner.addDisposable(subscribe);
        Flowable<List<FireGameExtension>> games = gameDao.observeGamesByType(gameId).subscribeOn(Schedulers.io());
        Disposable subscribeForReady = games.observeOn(AndroidSchedulers.mainThread()).subscribe(this::onGameUpdated, Throwable::printStackTrace);
        owner.addDisposable(subscribeForReady);
        Flowable<List<FireMessage>> fireMessages = gameDao.observeMovesOfGame(dbId).subscribeOn(Schedulers.io());
        // Empty lists and repeats of the same list are dropped; only the first message of each new
        // list is shown.
        Disposable subscribeForMsgs = fireMessages.filter(this::hasItems).distinctUntilChanged().observeOn(AndroidSchedulers.mainThread()).subscribe(this::sendChatMessage, Throwable::printStackTrace);
        owner.addDisposable(subscribeForMsgs);
    }

    private final boolean hasItems(List<FireMessage> it) {
        return !it.isEmpty();
    }

    private final Boolean updateTurnFlag(int it) {
        // Stores the turn flag for this game with the negated local side.
        return gameDao.flagMove(dbId, it, !isServerRunning());
    }

    private final Publisher<Integer> acceptRequest(int it, Boolean turnFlagged) {
        // Sends the accept for this game id to the opponent; it is chained after the flag update,
        // so it goes out only after that database write.
        return RetrofitService.INSTANCE.sendAccept(opponentToken, it);
    }

    /**
     * On the first emission it may resend the stored last move with send false: the notation must
     * be non-empty, the side to move must differ from the local side (we moved last), and the
     * state must be started.
     */
    private final void onMoveReceived(MoveRecord r) {
        if (!messages.hasValue()) {
            // On the first update, resend our own last move while the game runs
            if (r.getNotation().length() > 0 && game != null && !(game.getPlayer() == this.isServerRunning())
            && Intrinsics.areEqual(state.getValue(), "FIRE_STARTED")) {
                pushMove(r, false);
            }
        }
        messages.accept(r.getNotation());
    }

    private final void onGameUpdated(List<FireGameExtension> it) {
        // No record for this game id marks the state invalid and leaves the other relays
        // unchanged.
        if (it.isEmpty()) {
            state.accept("FIRE_INVALID");
            return;
        }
        FireGameExtension fp = CollectionsKt.first(it);
        Log.d("FS","update "+fp+" "+ playerSide.getValue());
        // A changed side from the record resets the board before the new side is published.
        if (playerSide.hasValue() && !Intrinsics.areEqual(playerSide.getValue(), fp.isMyPlayer())) {
            if (game != null) {
                game.resetGame();
            }
        }
        // Compared before state.accept below, so it sees the old state; the switch from created to
        // started arms 10 start requests.
        if (Intrinsics.areEqual(state.getValue(),"FIRE_CREATED") && Intrinsics.areEqual(fp.getState(),"FIRE_STARTED")) {
            pendingStarts = 10;
        }
        opponentToken = fp.getToken();
        state.accept(fp.getState());
        ready.accept(fp.isHasRequestNewGame());
        moveStatus.accept(fp.getMoveState());
        Boolean player = fp.isMyPlayer();
        playerSide.accept(player);
    }

    private final void ignoreResult(Integer value) {}

    private final void sendChatMessage(List<FireMessage> it) throws JSONException {
        JSONObject j = new JSONObject();
        // The first message's text is wrapped as a JSON object under "message" and shown with code
        // 0.
        j.put("message",CollectionsKt.first(it).getMessage());
        owner.showMessage(0,j.toString());
    }

    private final void ignoreInteger(Integer value) {}

    public final String getEngine() {
        return engine;
    }

    public final String currentState() {
        return state.getValue();
    }

    public final static void setAutoStart(boolean as) {
        autoStart = as;
    }

    private final Integer fetchStatus(int it) {
        return  gameDao.countWins(it);
    }

    private final void ignoreFlag(Boolean value) {
    }

    private final void sendMessage(String m) {
        // Forwards the state string together with the engine's type id.
        owner.setPlayerState(m, EngineRegistry.INSTANCE.getTypeId(this.engine));
    }

    private final void subscribeAll() {
        // Only true ready values reach notifyReady, which reports this game id.
        Disposable dr = ready.hide().filter(this::isTrue).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::notifyReady, Throwable::printStackTrace);
        owner.addDisposable(dr);

        Observable<String> ms = messages.hide();
        // Only notations that differ from the board's last move reach applyRemoteMove, so our own
        // stored moves are not applied twice.
        Disposable ds = ms.filter(this::isNewMove).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyRemoteMove, Throwable::printStackTrace);
        owner.addDisposable(ds);
        Observable<Integer> st = moveStatus.hide()
                .observeOn(AndroidSchedulers.mainThread());
        Disposable sts = st
                .subscribe(owner::setEngine,Throwable::printStackTrace);
        owner.addDisposable(sts);

        // combineLatest emits only after both state and playerSide have a value; logState logs
        // both and passes the state on.
        Disposable d = Observable.combineLatest(state.hide(), playerSide.hide(), FireGamePresenter::logState)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(this::sendMessage, Throwable::printStackTrace);
        owner.addDisposable(d);

        // Every 4 seconds on a new thread; retry resubscribes after an error, so polling restarts
        // from a fresh interval instead of ending.
        Disposable polling = Flowable.interval(4L, TimeUnit.SECONDS, Schedulers.newThread())
                .flatMap(this::pollServer)
                .doOnError(Throwable::printStackTrace)
                .retry()
                .subscribe();
        owner.addDisposable(polling);
    }

    private final void notifyReady(boolean it) {
        owner.onStatus(gameId);
    }

    private final boolean isTrue(Boolean it) {
        return it;
    }

    private final Publisher<Integer> pollServer(Long it) {
        Flowable<Integer> req;
        // In connect state each tick sends our token to the opponent.
        if (Intrinsics.areEqual(state.getValue(),"FIRE_CONNECT")) {
            req = RetrofitService.INSTANCE.sendConnect(opponentToken, gameId, myToken);
        } else if (pendingStarts > 0 && Intrinsics.areEqual(this.state.getValue(), "FIRE_STARTED")) {
            // Each started tick uses one pending start, so at most 10 requests go out about 4
            // seconds apart; other states emit nothing.
            --pendingStarts;
            req = RetrofitService.INSTANCE.sendStart(this.opponentToken, this.gameId);
        } else {
            req = Flowable.empty();
        }
        return req;
    }

    private final boolean isNewMove(String it) {
        String lastM = null;
        if (game != null) {
            String[] lm = game.getLastMove();
            if (lm != null) {
                lastM = ArraysKt.lastOrNull(lm);
            }
        }
        // A remote move counts only if it is non-empty and differs from the last element of the
        // board's last move; with no game or no last move, any non-empty notation passes.
        return (!Intrinsics.areEqual(lastM,it) && it.length() > 0);
    }

    private final void applyRemoteMove(String it) {
        // The status is shown even if the board then rejects the move, and the makeMove result is
        // not checked.
        owner.setStatus(it);
        if (game != null) {
            game.makeMove(it);
        }
    }

    static String logState(String s, boolean side) {
        Log.d("FS",s+" "+side);
        return s;
    }

    @Override
    public void setProgress(int n) {
        // Callbacks for other game ids are ignored. The win count is read on an io thread before
        // the reject request is sent.
        if (n != gameId) return;
        Flowable<Integer> flowable = Flowable.fromCallable(()->fetchStatus(n)).subscribeOn(Schedulers.io());
        Disposable s = flowable.flatMap(status -> sendRejectRequest(n)).subscribe(this::ignoreFlag, Throwable::printStackTrace);
        owner.addDisposable(s);
    }

    private final Publisher<Boolean> sendRejectRequest(int id) {
        return RetrofitService.INSTANCE.sendReject(opponentToken, id);
    }

    @Override
    public String artificialIntelligence(int n) {
        return null;
    }

    @Override
    public boolean makeMove(String s) {
        Boolean b = isServerRunning();
        // The local side must equal the side to move before the board is changed, so out-of-turn
        // moves never reach makeMove or recordMove.
        boolean isValid = game != null && Intrinsics.areEqual(b, game.getPlayer()) && game.makeMove(s);
        if (isValid) {
            recordMove(s);
        }
        return isValid;
    }

    @Override
    public String[] getHistory() {
        // The getters below return empty values when there is no game: an empty array or string
        // here, and PLAY for the state.
        String[] hist = game == null ? null : game.getHistory();
        return hist==null?new String[0]:hist;
    }

    @Override
    public String[] getLastMove() {
        return game == null ? null : game.getLastMove();
    }

    @Override
    public String getPosition() {
        String p = game == null ? null : game.getPosition();
        return p == null?"":p;
    }

    @Override
    public String[] getPossibleMoves() {
        String[] moves = game == null ? null : game.getPossibleMoves();
        return moves == null?new String[0]: moves;
    }

    @Override
    public boolean getPlayer() {
        return game != null && game.getPlayer();
    }

    @Override
    public boolean setPosition(String p) {
        return false;
    }

    @Override
    public String artificialIntelligence(long l) {
        return null;
    }

    @Override
    public boolean undoMove() {
        return false;
    }

    @Override
    public Boolean isServerRunning() {
        // May be null before any side is known.
        return playerSide.getValue();
    }

    @Override
    public void setConnectionState(int gid) {
        // Accepting for this game id resets the board, updates the stored turn flag on an io
        // thread, and then sends the accept.
        if (gid != gameId) return;
        if (game != null) {
            game.resetGame();
        }
        Flowable<Boolean> flowable = Flowable.fromCallable(() -> updateTurnFlag(gid)).subscribeOn(Schedulers.io());
        Disposable s = flowable.flatMap((it) -> acceptRequest(gid, it)).subscribe(this::ignoreResult, Throwable::printStackTrace);
        owner.addDisposable(s);
    }

    @Override
    public String getStartPosition() {
        String startPosition = game == null ? null : game.getStartPosition();
        return startPosition == null ? "":startPosition;
    }

    @Override
    public Game.GameState getState() {
        Game.GameState st = game == null ? null : game.getState();
        return st == null? Game.GameState.PLAY:st;
    }

    @Override
    public void stop(){}

    /**
     * Resends the board's last move with send true; if there is none the notation is empty, and an
     * empty history gives number -1. Needs a non-null game.
     */
    public final void sendLastMove() {
        int id = dbId;
        int gn = ArraysKt.getLastIndex(game.getHistory());
        String lm = "";
        String[] m = game.getLastMove();
        if (m != null) {
            String last = ArraysKt.lastOrNull(m);
            if (last != null) lm = last;
        }
        MoveRecord moveRecord = new MoveRecord(id, gn, lm);
        pushMove(moveRecord,true);
    }

    /**
     * Server results map to stored move states 0 to 0, 1 to 2 and 2 to 5, and other values are
     * ignored. With send true, each result first writes state 1 and then the mapped value. On
     * error, state 2 is written when send is true or the current move status is not 0.
     */
    private final void pushMove(MoveRecord r, boolean send) {
        Flowable<Integer> single = RetrofitService.INSTANCE.sendMove(opponentToken, gameId, r.getNotation(), r.getNumber());
        single = single.doOnNext(it->{
            if (send) gameDao.countByState(gameId, 1);
        });
        Flowable<Integer> rs = single.subscribeOn(Schedulers.io());
        Disposable subscribe = rs.subscribe((it)-> {
            if (it != null && it == 0) {
                gameDao.countByState(gameId, 0);
            } else if (it != null && it == 1) {
                gameDao.countByState(gameId, 2);
            } else if (it != null && it == 2) {
                gameDao.countByState(gameId, 5);
            }
        }, e -> {
            Integer status = moveStatus.getValue();
            if (send || status == null || status != 0) {
                gameDao.countByState(gameId, 2);
            }
            e.printStackTrace();
        });
        owner.addDisposable(subscribe);
    }

    @Override
    public void resetGame() {
        // Asks the opponent for a new game, identified by a key built from the current board; with
        // no game nothing is sent.
        if (game != null) {
            Disposable s = RetrofitService.INSTANCE.sendNewGame(opponentToken, gameId, store.buildGameKey(game))
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::ignoreInteger, Throwable::printStackTrace);
            owner.addDisposable(s);
        }
    }

    /**
     * Keeps the stored row id in preferences; a single instance is available as
     * FireGamePresenter.store.
     */
    public static final class FireIdStore {
        private FireIdStore(){}

        public final void resetId() {
            putFireId(-1);
        }

        /**
         * Both helpers below change the stored id and then stop the running engine.
         */
        public final void saveAndStart(int id) {
            putFireId(id);
            EngineManager.INSTANCE.stopEngine();
        }

        public final void clearFireIdAndStop() {
            putFireId(-1);
            EngineManager.INSTANCE.stopEngine();
        }

        public final boolean isCurrentId(int id) {
            return getFireId() == id;
        }

        public final boolean hasFireId() {
            return getFireId() != -1;
        }

        public final int getFireId() {
            // Missing key reads as -1, the same as no game.
            return getPrefs().getInt("FIRE_ID", -1);
        }

        public final Flowable<String> fetchTokenAsync() {
            Flowable<String> single = Flowable.fromCallable(() -> fetchGameToken()).subscribeOn(Schedulers.io());
            return single;
        }

        public final String getSavedGame() {
            return FireGamePresenter.getSavedGame();
        }

        public final void setAutoStart(boolean autoStart) {
            FireGamePresenter.setAutoStart(autoStart);
        }

        private static String fetchGameToken() {
            EngineRegistry engines = EngineRegistry.INSTANCE;
            ShashkiDatabase db =  ShashkiDatabase.Companion.getInstance();
            GameDao gameDao = db.gameDao();
            SessionInfo pp = gameDao.getPosition(FireGamePresenter.store.getFireId());
            // Reads the position row of the stored game and maps its count through fireMode to a
            // caption.
            return engines.getCaption(engines.fireMode(pp.getCount()));
        }

        private void putFireId(int id) {
            // apply writes to disk in the background, but getFireId sees the new value at once.
            FireGamePresenter.getPrefs().edit().putInt("FIRE_ID", id).apply();
        }

        public final String buildGameKey(Game g) {
            String[] lastMove = g.getLastMove();
            // Joins the position, the last move's final element and the history length with '|',
            // for example "P|m|3"; a missing last move appears as "null".
            String key =
                    g.getPosition() + '|' +
                            (lastMove == null ? null : ArraysKt.lastOrNull(lastMove)) + '|' +
                            g.getHistory().length;
            return key;
        }
    }
}
