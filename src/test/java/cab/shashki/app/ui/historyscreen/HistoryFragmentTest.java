/*
 * Checks the current game's move list on the main screen. After one move and the computer's reply
 * it holds two rows, and tapping the first opens a preview that steps forward and back between the
 * two plies. Tapping the preview board closes it, and the history menu action starts the
 * saved-games list. The engine is acquired with the test as owner to read its history and is
 * released before the menu check.
 */
package cab.shashki.app.ui.historyscreen;

import static cab.shashki.app.ui.history.HistoryActivityTest.play;
import static cab.shashki.app.ui.history.GameHistoryActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.service.EngineManager;
import cab.shashki.app.service.GameEngine;
import cab.shashki.app.ui.history.HistoryActivity;
import cab.shashki.app.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryFragmentTest {
    /** The current game's moves; a chosen one is previewed and stepped from; the menu opens the saved games. */
    @Test
    public void currentMovesArePreviewedStepByStep() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        play(main, "c3", "d4");
        GameEngine engine = EngineManager.INSTANCE.acquire(this);
        View history = main.findViewById(R.id.history);
        RecyclerView moves = history.findViewById(R.id.moveList);
        await(() -> moves.getAdapter().getItemCount() == 2);

        moves.findViewHolderForAdapterPosition(0).itemView.performClick();
        TextView move = history.findViewById(R.id.preview_move);
        await(() -> "1. c3-d4".contentEquals(move.getText()));
        // On the first ply there is nothing before it, so previous is hidden; after stepping to
        // the second and last ply, next is hidden instead.
        assertEquals(View.INVISIBLE, history.findViewById(R.id.previous).getVisibility());
        history.findViewById(R.id.next).performClick();
        // The computer's reply is not fixed, so the expected text takes it from the engine's
        // history; both plies share move number 1.
        await(() -> ("1. " + engine.getHistory()[1]).contentEquals(move.getText()));
        assertEquals(View.INVISIBLE, history.findViewById(R.id.next).getVisibility());
        history.findViewById(R.id.previous).performClick();
        await(() -> "1. c3-d4".contentEquals(move.getText()));
        // Tapping the preview board must close the preview.
        history.findViewById(R.id.history_board).performClick();
        await(() -> history.findViewById(R.id.preview_root).getVisibility() == View.GONE);
        EngineManager.INSTANCE.release(this);

        shadowOf(main).clickMenuItem(R.id.action_history);
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), list.getComponent().getClassName());
    }
}
