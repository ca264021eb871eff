/*
 * Tests the screen that replays one saved game and its analysis, and holds helpers the other
 * history tests share. save writes a game the way the app stores one, open starts the replay
 * screen and waits until its move list is filled, and click lays out the list before tapping a
 * row. The tests cover showing a picked move, running an analysis, and how a stored analysis turns
 * into the change shown for a move. They also run the whole-game analysis twice and open a
 * connection game as its plain type.
 */
package cab.shashki.app.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.db.GameDao;
import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.db.game.MoveRecord;
import cab.shashki.app.db.game.ScoredResult;
import cab.shashki.app.db.game.SearchResult;
import cab.shashki.app.db.game.SessionInfo;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.service.EngineRegistry.GameKind;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameHistoryActivityTest {
    /**
     * Runs the work on RxJava's io scheduler and blocks the calling thread until it returns, so
     * database calls stay off the main thread; an error from the work is thrown here.
     */
    static <T> T io(Callable<T> work) {
        return Single.fromCallable(work).subscribeOn(Schedulers.io()).blockingGet();
    }

    /**
     * Polls the condition up to 600 times, 100 ms apart, about a minute, running the main looper's
     * pending tasks each round so that posted UI work happens; if the condition is still false at
     * the end, the assertion fails the test.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Saved as GameSaver.saveGameRecord saves: the game, then one line per move. */
    static int save(int kind, String... moves) {
        GameDao dao = ShashkiDatabase.Companion.getInstance().gameDao();
        SessionInfo game = new SessionInfo();
        // The game's count field takes the kind id, which the list and filter tests later compare
        // against GameKind ids.
        game.setCount(kind);
        game.setBonus(2);
        // insertPositions returns the new rows' ids; the first is this game's id, used as the key
        // of each move line.
        int id = io(() -> dao.insertPositions(game)[0].intValue());
        for (int i = 0; i < moves.length; i++) {
            // A copy of the index, since the lambda below can only capture an effectively final
            // variable; moves are numbered from 0 in the order given.
            int n = i;
            io(() -> {
                dao.insertLines(new MoveRecord(id, n, moves[n]));
                return 0;
            });
        }
        return id;
    }

    /** The saved game's screen, once its moves are listed. */
    static GameHistoryActivity open(int id, int moves) throws InterruptedException {
        Intent intent = new Intent(ShashkiApp.getInstance(), GameHistoryActivity.class).putExtra("id", id);
        GameHistoryActivity activity = Robolectric.buildActivity(GameHistoryActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.analiseList);
        // Waits for exactly the expected number of rows, so a caller passing the wrong move count
        // times out.
        await(() -> list.getAdapter().getItemCount() == moves);
        return activity;
    }

    static void click(RecyclerView list, int position) {
        // The list is not laid out by itself here; without this measure and a 1000 by 1000 layout
        // no view holder exists, and the lookup below returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void savedGameReplaysAndOneMoveIsAnalysed() throws InterruptedException {
        int id = save(GameKind.Default.getId(), "c3-d4", "f6-g5", "d4-c5");
        GameHistoryActivity activity = open(id, 3);
        RecyclerView list = activity.findViewById(R.id.analiseList);

        click(list, 1);
        assertEquals("f6-g5", ((TextView) activity.findViewById(R.id.move)).getText().toString());

        // Picks the first option of the analysis dialog, then waits until analysis rows for this
        // game reach the database; tapping the row again must then show the evaluation panel.
        activity.findViewById(R.id.gameAnalise).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 0, 0);
        await(() -> !io(() -> ShashkiDatabase.Companion.getInstance().analiseDao().getAnalise(id)).isEmpty());
        click(list, 1);
        await(() -> activity.findViewById(R.id.evaluationLayout).getVisibility() == View.VISIBLE);
    }

    /** A move is judged by the ply its analysis names next: past a forced reply the same side's score, else the other's turned. */
    @Test
    public void moveBeforeAForcedReplyShowsItsChange() throws InterruptedException {
        int id = save(GameKind.Default.getId(), "c3-d4", "f6-e5", "d4:f6", "g7:e5");
        io(() -> {
            // as AnalysisPool stores them: ply, next analysed ply, score for the side to move; d4:f6 is forced
            ShashkiDatabase.Companion.getInstance().analiseDao().insertAnalise(new ScoredResult(id, 0, 1, new SearchResult(10, 6, 0, "")));
            ShashkiDatabase.Companion.getInstance().analiseDao().insertAnalise(new ScoredResult(id, 1, 3, new SearchResult(0, 6, 0, "")));
            ShashkiDatabase.Companion.getInstance().analiseDao().insertAnalise(new ScoredResult(id, 3, 4, new SearchResult(-200, 6, 0, "")));
            return 0;
        });
        GameHistoryActivity activity = open(id, 4);
        RecyclerView list = activity.findViewById(R.id.analiseList);
        TextView change = activity.findViewById(R.id.score);
        // The expected values work out as the next analysed ply's score, seen from the side that
        // moved, less this ply's score. Row 1 (f6-e5) names ply 3, the same side after the forced
        // capture, so -200 - 0 = -200. Row 0 (c3-d4) names ply 1, the other side, so its 0 turned
        // gives 0 - 10 = -10.
        click(list, 1);
        await(() -> activity.getString(R.string.analise_total_fmt, -200).contentEquals(change.getText()));
        click(list, 0);
        await(() -> activity.getString(R.string.analise_total_fmt, -10).contentEquals(change.getText()));
    }

    /** The whole game analysed again at the same depth: every ply is scored already, so the analysis ends at once. */
    @Test
    public void gameAnalysedTwiceFinishes() throws InterruptedException {
        int id = save(GameKind.Default.getId(), "c3-d4", "f6-g5", "d4-c5");
        GameHistoryActivity activity = open(id, 3);
        View progress = activity.findViewById(R.id.progress);
        for (int i = 0; i < 2; i++) {
            // Each round picks the second option of the dialog, confirms it and waits for the
            // progress view to hide; in the second round every ply is already scored, and the view
            // must still hide.
            activity.findViewById(R.id.gameAnalise).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            await(() -> progress.getVisibility() == View.GONE);
        }
    }

    /** A finished connection game opened on the game screen sets the type it was played as, without the connection. */
    @Test
    public void connectionGameOpensAsItsType() throws InterruptedException {
        // bluetoothMode maps the International kind to its connection kind, which is what the
        // saved game's count holds.
        int id = save(EngineRegistry.INSTANCE.bluetoothMode(GameKind.International.getId()), "32-28", "19-23", "28x19");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ShashkiApp.getInstance());
        String type = ShashkiApp.getInstance().getString(R.string.key_type);
        // The type is set to Chess first, so the final check shows that the menu item with id 1
        // rewrote it rather than a prior value being left.
        prefs.edit().putString(type, "Chess").commit();
        GameHistoryActivity activity = open(id, 3);
        shadowOf(activity).clickMenuItem(1);
        assertEquals("International", prefs.getString(type, null));
    }
}
