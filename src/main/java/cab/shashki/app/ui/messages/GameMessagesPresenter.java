package cab.shashki.app.ui.messages;

import cab.shashki.app.db.GameDao;
import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.db.game.FireGameExtension;
import cab.shashki.app.db.game.FireMessage;
import cab.shashki.app.firebase.RetrofitService;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * The chat of an online game (its stored row id): its messages and sending one. While it is on
 * screen it is the active one, and pushed messages of its game raise no notification.
 */
public final class GameMessagesPresenter {
    public static final Companion Companion = new Companion();
    private static GameMessagesPresenter active;
    private final int gameId;
    private final GameDao dao = ShashkiDatabase.Companion.getInstance().gameDao();

    public GameMessagesPresenter(int gameId) {
        this.gameId = gameId;
    }

    public void setActive(boolean on) {
        active = on ? this : null;
    }

    public Flowable<List<FireMessage>> messages() {
        return dao.observeMovesOfGame(gameId).subscribeOn(Schedulers.io());
    }

    /** Stores the message as being sent (state 0), then as sent (1) once the relay took it. */
    public Disposable send(String text) {
        FireMessage message = new FireMessage(System.currentTimeMillis(), 0, gameId, text, null);
        return Flowable.fromCallable(() -> {
            dao.insertMoves(message);
            return dao.getGameById(gameId);
        }).flatMap((FireGameExtension game) -> RetrofitService.INSTANCE.sendMessage(game.getToken(), game.getMyId(), message))
                .filter(result -> result == 0)
                .subscribeOn(Schedulers.io())
                .subscribe(result -> dao.updateMoveState(gameId, message.getTime(), 1), Throwable::printStackTrace);
    }

    public static final class Companion {
        private Companion() {
        }

        public GameMessagesPresenter getActive() {
            return active;
        }

        public Integer getActiveGameId() {
            return active == null ? null : active.gameId;
        }
    }
}
