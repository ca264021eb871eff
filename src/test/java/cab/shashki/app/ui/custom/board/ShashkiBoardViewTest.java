/*
 * Checks the board view under Robolectric with native graphics. Each test sets a position string
 * and waits on the view's executor. It then checks pieces and their kinds in the current piece
 * set, drawn pixels, or the calls a recording listener got. Touches go to the view's first child
 * at square centres taken from cellCenter. Each touch and position change is followed by flush
 * before anything is asserted. The listener returns the mutable set field, which
 * chessStartPosition replaces and then calls syncCollection before giving a chess position.
 */
package cab.shashki.app.ui.custom.board;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cab.shashki.app.game.DeviceInfoFormatter;
import cab.shashki.app.pieces.NamedPieceMap;
import cab.shashki.app.pieces.PieceSets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShashkiBoardViewTest {
    private ShashkiBoardView board;
    /**
     * Listener callbacks are recorded here in order as short strings, and tests compare the whole
     * list, so both extra calls and missing calls fail.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Not final because chessStartPosition replaces it; getPieceSet returns whatever the field
     * holds at the time of the call.
     */
    private NamedPieceMap set = PieceSets.INSTANCE.getKingSets().get(0);

    private final BoardInputListener listener = new BoardInputListener() {
        @Override public NamedPieceMap getPieceSet() { return set; }
        @Override public void onSquareSelected(ShashkiBoardView b, String p) { calls.add("selected " + p); }
        @Override public void onSquareReleased(ShashkiBoardView b, String p) { calls.add("released " + p); }
        // Every attempted move is recorded as "from-to", but only a target of d4 is accepted, so
        // drags and taps to any other square are refused.
        @Override public boolean tryMove(ShashkiBoardView b, String from, String to) { calls.add(from + "-" + to); return to.equals("d4"); }
        @Override public void onBoardReset(ShashkiBoardView b) { calls.add("reset"); }
    };

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        board = new ShashkiBoardView(activity, Robolectric.buildAttributeSet().build());
        // The board gets a fixed 800 by 800 size, measured and laid out before use, so that
        // cellCenter and the bitmap pixel lookups land on real squares.
        activity.setContentView(board, new ViewGroup.LayoutParams(800, 800));
        board.measure(800 | 0x40000000, 800 | 0x40000000);
        board.layout(0, 0, 800, 800);
        board.setListener(listener);
        // Waits for work the view queued during setup before any test runs.
        flush();
    }

    private void flush() throws Exception {
        // Blocks until an empty task submitted to the board's executor has completed, so tests
        // wait on the board's background work before asserting.
        board.getExecutor().submit(() -> { }).get();
    }

    private void touch(int action, String square) throws Exception {
        PointF p = board.cellCenter(square);
        // Each event is built with down time and event time 0 at the square's centre and
        // dispatched to the board's first child.
        board.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0));
        flush();
    }

    private int activePieces() {
        int n = 0;
        // The piece list can hold inactive entries, so only pieces flagged active are counted
        // rather than taking the list's size.
        for (PieceRules.BoardPiece p : board.getPieces()) if (p.isActive()) n++;
        return n;
    }

    @Test
    public void draughtsStartPosition() throws Exception {
        board.setPosition("bbbbbbbbbbbb........wwwwwwwwwwwww");
        flush();
        assertEquals(24, activePieces());
        // Kinds are compared against indexOfPiece of the same set, so the assertions hold for
        // whichever king set comes first.
        assertEquals(set.indexOfPiece('b'), board.getPiece("b8").getKind());
        assertEquals(set.indexOfPiece('w'), board.getPiece("a1").getKind());
        assertEquals(set.indexOfPiece('w'), board.getPiece("h2").getKind());
        assertNull(board.getPiece("c5"));
        // A placed piece's x and y must equal its square's centre.
        assertEquals(board.cellCenter("a1"), new PointF(board.getPiece("a1").x, board.getPiece("a1").y));
        Bitmap image = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(image));
        // The board is drawn into a bitmap and sampled at the centres of an occupied black square,
        // an occupied white square and an empty square; the expected values are fixed ARGB
        // colours.
        assertEquals(0xFF1A237E, pixelAt(image, "b8"));
        assertEquals(0xFFBBDEFB, pixelAt(image, "a1"));
        assertEquals(0xFF8B5A2B, pixelAt(image, "c5"));
    }

    private int pixelAt(Bitmap image, String square) {
        PointF p = board.cellCenter(square);
        // The float centre is truncated to a whole pixel.
        return image.getPixel((int) p.x, (int) p.y);
    }

    @Test
    public void chessStartPosition() throws Exception {
        set = PieceSets.INSTANCE.getChessSets().get(0);
        board.syncCollection();
        // A full FEN, including castling, en passant and move counters, must still give 32 pieces
        // with upper-case letters for white on rank 1.
        board.setPosition("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
        flush();
        assertEquals(32, activePieces());
        assertEquals(set.indexOfPiece('K'), board.getPiece("e1").getKind());
        assertEquals(set.indexOfPiece('q'), board.getPiece("d8").getKind());
        assertEquals(set.indexOfPiece('P'), board.getPiece("h2").getKind());
        assertNull(board.getPiece("e4"));
    }

    @Test
    public void tapsReachTheListenerWithTheSquare() throws Exception {
        board.setPosition("bbbbbbbbbbbb........wwwwwwwwwwwww");
        flush();
        // A tap on the empty c5 produces only "released c5" and no selection. A tap on c3 gives
        // "selected c3", then on release tryMove("c3", "c3"), which is refused because the target
        // is not d4.
        touch(MotionEvent.ACTION_DOWN, "c5");
        touch(MotionEvent.ACTION_UP, "c5");
        touch(MotionEvent.ACTION_DOWN, "c3");
        touch(MotionEvent.ACTION_UP, "c3");
        assertEquals(List.of("released c5", "selected c3", "c3-c3"), calls);
    }

    @Test
    public void draggedMoveIsKeptOnlyWhenTheListenerAcceptsIt() throws Exception {
        board.setPosition("bbbbbbbbbbbb........wwwwwwwwwwwww");
        flush();
        touch(MotionEvent.ACTION_DOWN, "c3");
        // Dragging from c3 to b4 is refused by the listener, so the piece stays on c3. The second
        // drag, to d4, is accepted, leaving c3 empty and the piece on d4's centre.
        touch(MotionEvent.ACTION_UP, "b4");
        assertNotNull(board.getPiece("c3"));
        touch(MotionEvent.ACTION_DOWN, "c3");
        touch(MotionEvent.ACTION_UP, "d4");
        assertNull(board.getPiece("c3"));
        assertEquals(board.cellCenter("d4"), new PointF(board.getPiece("d4").x, board.getPiece("d4").y));
        assertEquals(List.of("selected c3", "c3-b4", "selected c3", "c3-d4"), calls);
    }

    @Test
    public void engineCaptureMovesThePieceAndTakesTheCaptured() throws Exception {
        board.setPosition("..........b......b...w..........w");
        flush();
        // The engine move follows the path c3:e5:g7 and passes d4 and f6 as the captured squares.
        // Afterwards the origin and a captured square are empty, g7 holds a white piece, and only
        // that one piece is active.
        board.applyMove(new DeviceInfoFormatter.Move("c3:e5:g7", 0, true), List.of("d4", "f6"));
        flush();
        assertNull(board.getPiece("c3"));
        assertNull(board.getPiece("f6"));
        assertEquals(set.indexOfPiece('w'), board.getPiece("g7").getKind());
        assertEquals(1, activePieces());
    }
}
