/*
 * Opens the rules screen for Russian draughts and then switches the type spinner to its second
 * entry. Each time it reads the listed rule titles and the demo board's active squares, and checks
 * that each game's rules and first demo position appear.
 */
package cab.shashki.app.ui.help;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.ui.custom.board.PieceRules;
import cab.shashki.app.ui.custom.board.ShashkiBoardView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tall screen lets the details list lay out more of its rows, and shown reads only rows that
 * exist as children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class RulesActivityTest {
    private RulesActivity activity;

    private List<String> shown() throws Exception {
        // Runs the main looper for 100 ms and then waits on the board's executor, so both the list
        // and the demo pieces are current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShashkiBoardView board = activity.findViewById(R.id.board);
        board.getExecutor().submit(() -> { }).get();
        List<String> out = new ArrayList<>();
        RecyclerView details = activity.findViewById(R.id.details);
        // Rule titles are added in row order and active piece squares after them, so the result's
        // first entry is the heading and its last is a demo piece.
        for (int i = 0; i < details.getChildCount(); i++)
            out.add(((TextView) details.getChildAt(i).findViewById(R.id.title)).getText().toString());
        for (PieceRules.BoardPiece piece : board.getPieces())
            if (piece.isActive()) out.add(piece.getPosition());
        return out;
    }

    @Test
    public void rulesOfTwoGamesWithTheirDemos() throws Exception {
        // The game type is passed as a string resource id under the "type" extra.
        Intent intent = new Intent().putExtra("type", R.string.type_russian_draughts);
        activity = Robolectric.buildActivity(RulesActivity.class, intent).setup().get();
        List<String> russian = shown();
        assertEquals("Rules russian draughts", russian.get(0));
        assertTrue(russian.contains(activity.getString(R.string.rule_crown_in_capture)));
        assertFalse(russian.contains(activity.getString(R.string.rule_majority)));
        assertEquals("c3", russian.get(russian.size() - 1)); // the first demo's man

        ((Spinner) activity.findViewById(R.id.typeSpinner)).setSelection(1);
        // Selecting index 1 on the spinner must switch to international draughts, whose demo board
        // uses the INTERNATIONAL variant.
        List<String> international = shown();
        assertEquals("Rules international draughts", international.get(0));
        assertTrue(international.contains(activity.getString(R.string.rule_majority)));
        assertTrue(international.contains(activity.getString(R.string.rule_pass_crown)));
        assertEquals("e3", international.get(international.size() - 1));
        ShashkiBoardView board = activity.findViewById(R.id.board);
        assertEquals(PieceRules.BoardVariant.INTERNATIONAL, board.getMode());
    }
}
