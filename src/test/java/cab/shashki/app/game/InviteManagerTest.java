/*
 * Covers joining a game through an invite link and opening a plain game link in MainActivity.
 * joinGame is public and static so that other tests can create a joined game in the database. The
 * invite test rebuilds the same one-move game and compares it with what the import stored; the
 * link test drives the dialog through its looper until the game is saved.
 */
package cab.shashki.app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.engine.Game;

import cab.shashki.app.R;

import cab.shashki.app.db.GameDao;
import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.db.game.FireGameExtension;
import cab.shashki.app.db.game.MoveRecord;
import cab.shashki.app.db.game.SessionInfo;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.service.EngineRegistry.GameKind;
import cab.shashki.app.ui.main.MainActivity;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InviteManagerTest {
    // Room refuses queries on the main thread
    public static <T> T io(Callable<T> work) {
        // blockingGet waits for the result and rethrows any failure from the callable.
        return Single.fromCallable(work).subscribeOn(Schedulers.io()).blockingGet();
    }

    /** The joiner's copy of a game whose creator made the first move; returns its row. */
    public static int joinGame(int gameId) {
        Game game = EngineRegistry.INSTANCE.createGame(GameKind.Default.getId());
        // The creator's first move is the first legal one, so every call produces the same game.
        game.makeMove(game.getPossibleMoves()[0]);
        String link = InviteManager.INSTANCE.buildInviteLink("Default", game, "creator-token", true, gameId, 1000L);
        // The link has to carry the creator's token and the game id, since the import depends on
        // them.
        assertEquals(new Pair<>("creator-token", gameId), InviteManager.INSTANCE.parseTokenAndId(link));
        // The import writes to the database, so it runs off the main thread; its result is the new
        // local row.
        return io(() -> InviteManager.INSTANCE.importInviteGame(link, 7, false));
    }

    @Test
    public void inviteLinkIsImportedAsItsGame() {
        Game game = EngineRegistry.INSTANCE.createGame(GameKind.Default.getId());
        // Rebuilt the same way as in joinGame, so its history and position are what the import
        // should have stored.
        game.makeMove(game.getPossibleMoves()[0]);
        int row = joinGame(42);
        GameDao dao = ShashkiDatabase.Companion.getInstance().gameDao();
        SessionInfo saved = io(() -> dao.getPosition(row));
        List<String> moves = new ArrayList<>();
        for (MoveRecord line : io(() -> dao.getLines(row))) {
            moves.add(line.getNotation());
        }
        assertArrayEquals(game.getHistory(), moves.toArray());
        // Restoring from the saved type, note and moves must reach the same position, which shows
        // the note holds what restoreGame needs.
        assertEquals(game.getPosition(), EngineRegistry.INSTANCE.restoreGame(saved.getCount(), saved.getNote(), moves).getPosition());
        // The lookup uses the remote id 42, and its getGameId is the local row, so the extension
        // links the two ids.
        FireGameExtension fire = io(() -> dao.findByGameId(42));
        assertEquals("creator-token", fire.getToken());
        assertEquals("FIRE_CONNECT", fire.getState());
        assertEquals(row, fire.getGameId());
    }

    /** A game link opened with the program shows its game (no invite: saving is offered); saved, it keeps its moves. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void gameLinkOpenedShowsItsGameToSave() throws Exception {
        String link = "http://board.example/shashki?moves=c3-d4,f6-g5&e=0&player=0&diff=4";
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // Polls up to 500 times 20 ms until the latest dialog contains the preview view, which
        // shows the game has been loaded.
        for (int i = 0; i < 500 && (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.preview) == null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(dialog.getContext().getString(R.string.you_white), ((TextView) dialog.findViewById(R.id.name)).getText().toString());
        // The positive button saves the game shown in the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameDao dao = ShashkiDatabase.Companion.getInstance().gameDao();
        // Saving runs in the background, so this polls until some saved game's moves, joined by
        // commas, match the link.
        for (int i = 0; i < 500 && !savedMoves(dao).contains("c3-d4,f6-g5"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(savedMoves(dao).contains("c3-d4,f6-g5"));
    }

    private static List<String> savedMoves(GameDao dao) {
        List<String> games = new ArrayList<>();
        // Each saved position's moves are joined with commas, in the same form the link gives
        // them.
        for (SessionInfo game : io(() -> dao.observePositions().blockingFirst())) {
            List<String> moves = new ArrayList<>();
            for (MoveRecord line : io(() -> dao.getLines(game.getPlayerId()))) moves.add(line.getNotation());
            games.add(String.join(",", moves));
        }
        return games;
    }
}
