package cab.shashki.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.service.GameEngine;
import cab.shashki.app.ui.custom.board.ShashkiBoardView;
import cab.shashki.app.ui.game.GamePresenter;
import cab.shashki.app.ui.game.ShashkiFragment;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** What the screen tests share: letting the main looper run while other threads work, tapping the board. */
public final class Screens {
    private Screens() {
    }

    /** Runs the main looper's due work the given number of times, 20 ms apart. */
    public static void idle(int times) {
        for (int i = 0; i < times; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Runs the main looper until done holds (at most 1500 times, 20 ms apart) and asserts that it does. */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) idle(1);
        assertTrue(done.getAsBoolean());
    }

    /** Taps the square on the board (down and up at its centre), then runs the main looper 10 times. */
    public static void tap(ShashkiBoardView board, String square) {
        PointF p = board.cellCenter(square);
        board.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        board.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle(10);
    }

    /** Taps the square where the screen's board shows it: a turned board shows it at the other end. */
    private static void tapShown(Activity activity, String square) {
        ShashkiBoardView board = activity.findViewById(R.id.boardView);
        tap(board, board.isRotated() ? (char) ('a' + 'h' - square.charAt(0)) + "" + (9 - (square.charAt(1) - '0')) : square);
    }

    /** Whether the board shows the square in its lower half (a turned board shows it at the other end). */
    public static boolean shownLow(ShashkiBoardView board, String square) {
        return board.cellCenter(square).y > board.getSize() / 2f != board.isRotated();
    }

    /** Taps from and to on the screen's board until sent holds, again while its engine has no move yet (the screen still sets up). */
    public static void tapMoveUntil(FragmentActivity activity, String from, String to, BooleanSupplier sent) {
        waitFor(() -> {
            if (engine(activity).getHistory().length == 0) {
                tapShown(activity, from);
                tapShown(activity, to);
            }
            return sent.getAsBoolean();
        });
    }

    /** The row at the position of the activity's list (R.id.list), the list laid out so that it has its rows. */
    public static View row(Activity activity, int position) {
        RecyclerView rows = activity.findViewById(R.id.list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Whether the activity has the view and shows it. */
    public static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** The presenter of the game screen the activity holds. */
    public static GamePresenter presenter(FragmentActivity activity) {
        return ((ShashkiFragment) activity.getSupportFragmentManager().findFragmentByTag("ShashkiFragment")).getPresenter();
    }

    /** The game screen's engine (a change of mode starts another). */
    public static GameEngine engine(FragmentActivity activity) {
        return presenter(activity).getEngine().getOwner();
    }
}
