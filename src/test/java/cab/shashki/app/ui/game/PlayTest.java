package cab.shashki.app.ui.game;

import static org.junit.Assert.*;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import cab.shashki.app.R;
import cab.shashki.app.service.EngineManager;
import cab.shashki.app.service.GameEngine;
import cab.shashki.app.ui.custom.board.ShashkiBoardView;
import cab.shashki.app.ui.main.MainActivity;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayTest {
    private ShashkiBoardView board;

    /** Against the computer from the start: a tapped move is made and answered, the move list grows, an illegal target is refused. */
    @Test public void tappedMoveIsAnsweredAndAnIllegalOneRefused() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        board = activity.findViewById(R.id.boardView);
        TextView status = activity.findViewById(R.id.statusText);
        waitFor(() -> board.getPiece("c3") != null && status.getText().length() > 0);
        GameEngine engine = EngineManager.INSTANCE.acquire(this);
        waitFor(() -> engine.getHistory() != null);

        tap("c3");
        tap("b6"); // no move of the man on c3 lands there
        idle(50);
        assertEquals(0, engine.getHistory().length);
        assertNotNull(board.getPiece("c3"));

        tap("c3");
        tap("d4");
        waitFor(() -> engine.getHistory().length == 2);
        assertEquals("c3-d4", engine.getHistory()[0]);
        waitFor(() -> board.getPiece("d4") != null && board.getPiece("c3") == null);
        RecyclerView moves = activity.findViewById(R.id.moveList);
        waitFor(() -> moves.getAdapter() != null && moves.getAdapter().getItemCount() >= 2);
        EngineManager.INSTANCE.release(this);
    }

    private void tap(String square) {
        PointF p = board.cellCenter(square);
        board.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        board.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle(10);
    }

    private static void idle(int times) {
        for (int i = 0; i < times; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) idle(1);
        assertTrue(done.getAsBoolean());
    }
}
