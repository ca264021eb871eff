/*
 * Covers the halma sets screen and its path into a game. The first test builds a 6x6 set page by
 * page: it places three pieces, mirrors them into the other camp and checks the stored position.
 * The second test plays a stored 8x8 set against the computer. It then picks a 16x16 set, which
 * must restart the game on a board of that size. Both tests reach the board through tap and
 * waitFor from Screens.
 */
package cab.shashki.app.ui.variants;

import static cab.shashki.app.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.db.entities.HalmaParams;
import cab.shashki.app.service.EngineManager;
import cab.shashki.app.service.GameEngine;
import cab.shashki.app.ui.main.MainActivity;
import cab.shashki.app.ui.custom.board.ShashkiBoardView;
import cab.shashki.app.ui.halma.BuilderActivity;
import cab.shashki.app.ui.halma.HalmaSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HalmaBuilderTest {
    @Test
    public void setMadeThroughThePages() {
        ActivityController<HalmaSettingsActivity> list = Robolectric.buildActivity(HalmaSettingsActivity.class).setup();
        list.get().findViewById(R.id.builderButton).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(BuilderActivity.class.getName(), intent.getComponent().getClassName());

        // visible() attaches the builder's views to a window, so the board gets a size for the
        // taps below.
        BuilderActivity builder = Robolectric.buildActivity(BuilderActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        ((EditText) builder.findViewById(R.id.name)).setText("Corners");
        ((SeekBar) builder.findViewById(R.id.size)).setProgress(2); // 6x6
        builder.findViewById(R.id.nextButton).performClick();
        ShadowLooper.idleMainLooper();
        ShashkiBoardView board = builder.findViewById(R.id.board);
        // no pieces yet: the page stays
        builder.findViewById(R.id.nextButton).performClick();
        // taps on empty squares place the first side's pieces; a long press on its icon mirrors its camp
        waitFor(() -> board.getWidth() > 0);
        // the chosen side's icon stands on a frame that shows
        View second = builder.findViewById(R.id.secondIcon);
        // getCurrent() is the state drawable now shown. The selected state must show another one,
        // which is checked below.
        Drawable unchosen = second.getBackground().getCurrent();
        second.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(second.isSelected());
        assertNotSame(unchosen, second.getBackground().getCurrent());
        // Choosing the first side again means the taps below place its pieces.
        builder.findViewById(R.id.firstIcon).performClick();
        ShadowLooper.idleMainLooper();
        for (String square : new String[]{"a1", "b1", "a2"}) tap(board, square);
        // Rows run from 6 down to 1. a1, b1 and a2 give "ww4" and "w5", and the mirror puts them
        // on f6, e6 and f5, giving "4bb" and "5b".
        builder.findViewById(R.id.firstIcon).performLongClick();
        builder.findViewById(R.id.nextButton).performClick();
        ShadowLooper.idleMainLooper();
        // Two further pages end the builder, whose save makes it finish.
        builder.findViewById(R.id.nextButton).performClick();
        assertTrue(builder.isFinishing());

        HalmaParams set = HalmaParams.store.list().get(0);
        assertEquals("Corners", set.getName());
        assertEquals("4bb/5b/6/6/w5/ww4", set.getPosition());
        // The out-moves value was never set in the builder; 50 is what the saved set holds.
        assertEquals(50, set.getOutMoves());
        list.pause().resume();
        assertEquals(1, ((RecyclerView) list.get().findViewById(R.id.list)).getAdapter().getItemCount());
    }

    /** A set chosen in the list is the game of the main screen: its start position, and the computer answering a step; then another set. */
    @Test
    public void chosenSetIsPlayed() {
        // White stands on a1, b1, c1, a2, b2 and a3, and black in the opposite corner. The wait
        // below checks a3 and h8 are filled and b3 is empty.
        HalmaParams.store.add(new HalmaParams(0, "Corners", 8, "5bbb/6bb/7b/8/8/w7/ww6/www5", false, 40, false));
        HalmaSettingsActivity list = Robolectric.buildActivity(HalmaSettingsActivity.class).setup().get();
        row(list, 0).findViewById(R.id.name).performClick();
        list.finish();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShashkiBoardView board = main.findViewById(R.id.boardView);
        waitFor(() -> board.getPiece("a3") != null && board.getPiece("h8") != null && board.getPiece("b3") == null);
        GameEngine engine = EngineManager.INSTANCE.acquire(this);
        waitFor(() -> engine.getHistory() != null);
        tap(board, "a3");
        tap(board, "b4");
        waitFor(() -> engine.getHistory().length == 2);
        // Halma moves are written with a dash between the from and to squares.
        assertEquals("a3-b4", engine.getHistory()[0]);
        // the computer's answer is on the board
        String answer = engine.getHistory()[1];
        // The last two characters are the answer's target square, which holds on this 8x8 board
        // where squares take two characters.
        waitFor(() -> board.getPiece("b4") != null && board.getPiece(answer.substring(answer.length() - 2)) != null);

        // another set chosen while this one is played starts a game of its own, on the board of its size
        HalmaParams.store.add(new HalmaParams(0, "Rows", 16, "b".repeat(16) + "/16".repeat(14) + "/" + "w".repeat(16), false, 40, false));
        list = Robolectric.buildActivity(HalmaSettingsActivity.class).setup().get();
        row(list, 1).findViewById(R.id.name).performClick();
        // The new set clears the history and the old pieces, and its black rank appears.
        waitFor(() -> engine.getHistory().length == 0 && board.getPiece("p16") != null && board.getPiece("b4") == null);
        assertEquals(16, board.getMode().getSize());
        tap(board, "p1");
        tap(board, "p2");
        waitFor(() -> engine.getHistory().length == 2 && board.getPiece("p2") != null);
        // Pairs with the acquire on this test object above.
        EngineManager.INSTANCE.release(this);
    }
}
