/*
 * Drives the main screen and the saved-games list end to end, and shares helpers with the other
 * history tests. play makes one move by touch on the board and waits for the computer's reply, and
 * saved counts the stored games. list waits for the list to show a given number of laid-out rows,
 * and swipe drags the first row sideways. The test saves a draughts game and a chess game from the
 * main screen's menu, checks both are listed, and reads pixels of the chess row's preview,
 * rendered with native graphics, to check how bishops are drawn.
 */
package cab.shashki.app.ui.history;

import static cab.shashki.app.ui.history.GameHistoryActivityTest.await;
import static cab.shashki.app.ui.history.GameHistoryActivityTest.io;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.engine.EngineLinks;
import cab.shashki.app.R;
import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.service.EngineManager;
import cab.shashki.app.service.EngineRegistry.GameKind;
import cab.shashki.app.service.GameEngine;
import cab.shashki.app.ui.adapters.HistoryAdapter2;
import cab.shashki.app.ui.custom.BoardPreview;
import cab.shashki.app.ui.custom.board.ShashkiBoardView;
import cab.shashki.app.ui.main.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryActivityTest {
    /** On the start: the user's move, tapped on the board, and the computer's answer. */
    public static void play(MainActivity main, String from, String to) throws InterruptedException {
        ShashkiBoardView board = main.findViewById(R.id.boardView);
        // The board is passed as the owner of the engine, and the same object releases it at the
        // end.
        GameEngine engine = EngineManager.INSTANCE.acquire(board);
        // Waits until the start position is on the board and the engine runs and has a history, so
        // the move count below is taken before the user's move.
        await(() -> board.getPiece(from) != null && engine.isEngineRunning() && engine.getHistory() != null);
        int made = engine.getHistory().length;
        for (String square : new String[]{from, to}) {
            PointF p = board.cellCenter(square);
            // Each square gets a down and then an up event at its centre, sent to the board's
            // first child; the two taps, from and then to, make the move.
            board.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
            board.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, p.x, p.y, 0));
            await(() -> true);
        }
        // Two more plies: the user's move and the computer's answer.
        await(() -> engine.getHistory().length == made + 2);
        EngineManager.INSTANCE.release(board);
    }

    static int saved() {
        // Takes the first value of the observed list of saved games on the io scheduler; its size
        // is the number of stored games.
        return io(() -> ShashkiDatabase.Companion.getInstance().gameDao().observePositions().blockingFirst().size());
    }

    static RecyclerView list(Activity activity, int games) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.historyList);
        // Checking the last row's view holder as well as the count makes sure the rows are laid
        // out and can be tapped.
        await(() -> list.getAdapter().getItemCount() == games && list.findViewHolderForAdapterPosition(games - 1) != null);
        return list;
    }

    /** A row dragged sideways by half the list's width. */
    static void swipe(RecyclerView list, int direction) {
        // The drag starts at the middle of the first row and moves in ten steps of a tenth of half
        // the width. With a 1000 px wide list, x is 500 and a right swipe passes 550, 600 and on
        // up to 1000; a left swipe goes down to 0.
        float y = list.findViewHolderForAdapterPosition(0).itemView.getHeight() / 2f, x = list.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + direction * x * i / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + direction * x, y, 0));
        // Running the main looper for a second lets the swipe's animation and its callback finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** From the start: a draughts and a chess game played and saved from the menu, then listed (nothing on the start opens the list). */
    @Test
    public void gamesOfTwoTypesSavedOnTheStartAreListed() throws Exception {
        EngineLinks.install();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        play(main, "c3", "d4");
        shadowOf(main).clickMenuItem(R.id.action_save);
        await(() -> saved() == 1);
        // Setting the type to Chess in the preferences and refreshing makes the main screen start
        // a chess game, which its title then confirms.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString(main.getString(R.string.key_type), "Chess").commit();
        main.refreshSettings();
        TextView title = main.findViewById(R.id.toolbar_title);
        await(() -> main.getString(R.string.type_chess).contentEquals(title.getText()));
        GameEngine engine = EngineManager.INSTANCE.acquire(this);
        engine.setEngineOption(true, 2); // the computer plays white
        // The computer moving first gives the chess game at least one move before it is saved.
        await(() -> engine.getHistory().length > 0);
        EngineManager.INSTANCE.release(this);
        shadowOf(main).clickMenuItem(R.id.action_save);
        await(() -> saved() == 2);

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        HistoryAdapter2 games = (HistoryAdapter2) list(activity, 2).getAdapter();
        // The order of the rows is not asserted, so the two kinds are checked through the sum of
        // their ids.
        assertEquals(GameKind.Chess.getId() + GameKind.Default.getId(), games.getItem(0).getGame().getCount() + games.getItem(1).getGame().getCount());

        // the chess preview draws the white bishops (B) white and rings the black ones (b); in draughts B stays a black king
        int chess = games.getItem(0).getGame().getCount() == GameKind.Chess.getId() ? 0 : 1;
        BoardPreview preview = (BoardPreview) ((ViewGroup) list(activity, 2).findViewHolderForAdapterPosition(chess).itemView).getChildAt(0);
        // Rows count from the top. Column 5 of row 7 holds a white bishop, drawn white at its
        // centre. Column 5 of row 0 holds a black bishop, black at its centre but not black a
        // quarter square to the right, where its ring is.
        assertEquals(Color.WHITE, centre(preview, 5, 7));
        assertEquals(Color.BLACK, centre(preview, 5, 0));
        assertNotEquals(Color.BLACK, centre(preview, 5.25f, 0));
        // Shows a draughts position whose first character is B; the expected black at column 1 of
        // row 0 is where that piece is drawn.
        preview.showTypePosition(0, "B" + "e".repeat(31));
        assertEquals(Color.BLACK, centre(preview, 1, 0));
    }

    /** The colour drawn at the centre of the preview's square (column, row from the top), or a fraction of a square right of it. */
    private static int centre(BoardPreview preview, float column, int row) {
        // Draws the whole preview into a fresh bitmap on each call; the cell is an eighth of the
        // shorter side, so in a 320 px wide preview column 5 is sampled at x = 5.5 * 40 = 220.
        Bitmap bitmap = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(bitmap));
        float cell = Math.min(preview.getWidth(), preview.getHeight()) / 8f;
        return bitmap.getPixel((int) ((column + 0.5f) * cell), (int) ((row + 0.5f) * cell));
    }

}
