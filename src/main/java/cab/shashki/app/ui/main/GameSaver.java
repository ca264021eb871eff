/*
 * Stores an imported game in the database and then tells the presenter's view. A GameState's
 * positions go in first, and the first returned row id becomes the game id. Each move is then
 * written as its own record under that id. The write is wrapped in an Observable and subscribed
 * through MainPresenter, with GameSavesNotifier handling the result.
 */
package cab.shashki.app.ui.main;

import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.db.GameDao;
import cab.shashki.app.db.game.GameState;
import cab.shashki.app.db.game.MoveRecord;

import io.reactivex.Observable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.List;

final class GameSaver extends Lambda<Unit> implements Function0<Unit> {

    private static Unit saveElements(GameState game) {
        GameDao db = ShashkiDatabase.Companion.getInstance().gameDao();

        List<String> moves = game.getMoves();
        // Only ids[0] is used, so the game's id is the first position row inserted; an empty
        // result array would throw here.
        Long[] ids = db.insertPositions(game.getGame());

        int gameId = ids[0].intValue();

        int j = 0;
        int size = moves.size();
        // Moves are numbered by list index, so ["m1","m2"] with game id 7 become records
        // (7,0,"m1") and (7,1,"m2").
        while (j < size) {
            String line = moves.get(j);

            MoveRecord lineRecord = new MoveRecord(gameId, j, line);
            db.insertLines(lineRecord);

            j++;
        }
        return Unit.INSTANCE;
    }

    final MainPresenter presenter;
    final GameState game;

    GameSaver(MainPresenter presenter, GameState game) {
        super(0);
        this.presenter = presenter;
        this.game = game;
    }

    public final void execute() {
        // fromCallable defers the database work until subscription; the thread it runs on is
        // chosen by MainPresenter.subscribeObservable.
        Observable<Unit> observable = Observable.fromCallable(() -> saveElements(game));

        MainPresenter.subscribeObservableFor(presenter, observable, new GameSavesNotifier(presenter));
    }

    @Override
    public Unit invoke() {
        execute();
        return Unit.INSTANCE;
    }
}
