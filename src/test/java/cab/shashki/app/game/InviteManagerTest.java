package cab.shashki.app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.engine.Game;

import cab.shashki.app.db.GameDao;
import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.db.game.FireGameExtension;
import cab.shashki.app.db.game.MoveRecord;
import cab.shashki.app.db.game.SessionInfo;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.service.EngineRegistry.GameKind;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InviteManagerTest {
    // Room refuses queries on the main thread
    public static <T> T io(Callable<T> work) {
        return Single.fromCallable(work).subscribeOn(Schedulers.io()).blockingGet();
    }

    /** The joiner's copy of a game whose creator made the first move; returns its row. */
    public static int joinGame(int gameId) {
        Game game = EngineRegistry.INSTANCE.createGame(GameKind.Default.getId());
        game.makeMove(game.getPossibleMoves()[0]);
        String link = InviteManager.INSTANCE.buildInviteLink("Default", game, "creator-token", true, gameId, 1000L);
        assertEquals(new Pair<>("creator-token", gameId), InviteManager.INSTANCE.parseTokenAndId(link));
        return io(() -> InviteManager.INSTANCE.importInviteGame(link, 7, false));
    }

    @Test
    public void inviteLinkIsImportedAsItsGame() {
        Game game = EngineRegistry.INSTANCE.createGame(GameKind.Default.getId());
        game.makeMove(game.getPossibleMoves()[0]);
        int row = joinGame(42);
        GameDao dao = ShashkiDatabase.Companion.getInstance().gameDao();
        SessionInfo saved = io(() -> dao.getPosition(row));
        List<String> moves = new ArrayList<>();
        for (MoveRecord line : io(() -> dao.getLines(row))) {
            moves.add(line.getNotation());
        }
        assertArrayEquals(game.getHistory(), moves.toArray());
        assertEquals(game.getPosition(), EngineRegistry.INSTANCE.restoreGame(saved.getCount(), saved.getNote(), moves).getPosition());
        FireGameExtension fire = io(() -> dao.findByGameId(42));
        assertEquals("creator-token", fire.getToken());
        assertEquals("FIRE_CONNECT", fire.getState());
        assertEquals(row, fire.getGameId());
    }
}
