package cab.shashki.app.ui.game;

import static cab.shashki.app.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import app.engine.EngineLinks;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import cab.shashki.app.R;
import cab.shashki.app.game.SoundPlayer;
import cab.shashki.app.service.EngineManager;
import cab.shashki.app.service.GameEngine;
import cab.shashki.app.service.UpdateEventBus;
import cab.shashki.app.ui.boardcolors.SettingsFragment;
import cab.shashki.app.ui.boardcolors.TypeSelectionSheet;
import cab.shashki.app.ui.custom.board.PieceRules;
import cab.shashki.app.ui.custom.board.ShashkiBoardView;
import cab.shashki.app.ui.main.MainActivity;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShashkiBoardView board;
    private TextView status;
    private GameEngine engine;

    /** Against the computer from the start: a tapped move is made and answered, the move list grows, an illegal target is refused. */
    @Test public void tappedMoveIsAnsweredAndAnIllegalOneRefused() throws Exception {
        start();
        tap(board, "c3");
        tap(board, "b6"); // no move of the man on c3 lands there
        idle(50);
        assertEquals(0, engine.getHistory().length);
        assertNotNull(board.getPiece("c3"));

        moveUntil("c3", "d4", 2);
        assertEquals("c3-d4", engine.getHistory()[0]);
        waitFor(() -> board.getPiece("d4") != null && board.getPiece("c3") == null);
        RecyclerView moves = activity.findViewById(R.id.moveList);
        waitFor(() -> moves.getAdapter() != null && moves.getAdapter().getItemCount() >= 2);
    }

    /** The mode setting's "two players": both sides are moved by taps, the engine doesn't answer; set back to a mode with the engine, it moves at once. */
    @Test public void twoPlayersOnOneDeviceThenTheEngineAgain() throws Exception {
        start();
        chooseMode(R.id.mode_layout_0);
        moveUntil("c3", "d4", 1);
        idle(50);
        assertEquals(1, engine.getHistory().length);
        move("f6", "g5");
        waitFor(() -> engine.getHistory().length == 2 && board.getPiece("g5") != null);
        assertEquals("f6-g5", engine.getHistory()[1]);
        chooseMode(R.id.mode_layout_1); // the engine plays white, which is to move
        waitFor(() -> engine.getHistory().length == 3);
    }

    /** New game from the menu, then undo from the move list: the answered move pair is taken back. */
    @Test public void newGameAndUndo() throws Exception {
        start();
        moveUntil("c3", "d4", 2);
        shadowOf(activity).clickMenuItem(R.id.action_new_game);
        waitFor(() -> engine.getHistory().length == 0 && board.getPiece("d4") == null && board.getPiece("c3") != null);

        move("e3", "f4");
        waitFor(() -> engine.getHistory().length == 2);
        RecyclerView moves = activity.findViewById(R.id.moveList);
        RecyclerView.ViewHolder undo = moves.getAdapter().onCreateViewHolder(moves, 0);
        moves.getAdapter().onBindViewHolder(undo, 0);
        undo.itemView.performClick();
        waitFor(() -> engine.getHistory().length == 0 && board.getPiece("f4") == null && board.getPiece("e3") != null);
        assertTrue(engine.getPlayer());
    }

    /** "Change sides" in the new game dialog: the engine takes white and moves first. */
    @Test public void changeSides() throws Exception {
        prefs().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.key_approve_new), true).commit();
        start();
        shadowOf(activity).clickMenuItem(R.id.action_new_game);
        idle(5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> engine.getHistory().length == 1);
        assertFalse(engine.getPlayer());
        waitFor(() -> activity.getString(R.string.black_move).contentEquals(status.getText()));
    }

    /** A position set up on the board (the user's white to move on the unturned board) is played to its end, shown in the status line. */
    @Test public void setUpPositionIsPlayedToItsResult() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_setup);
        idle(5);
        RecyclerView pieces = activity.findViewById(R.id.moveList);
        pickItem(pieces, 0, true); // a long press on the bin clears the board
        pickItem(pieces, 1, false); // white man
        tap(board, "e3");
        pickItem(pieces, 3, false); // black man
        tap(board, "h6");
        shadowOf(activity).clickMenuItem(R.id.action_setup);
        tapMoveUntil(activity, "e3", "f4", () -> board.getPiece("g5") != null); // the engine's only answer
        move("f4", "h6");
        waitFor(() -> activity.getString(R.string.white_win).contentEquals(status.getText()));
        assertArrayEquals(new String[]{"e3-f4", "h6-g5", "f4:h6"}, engine.getHistory());
    }

    /** The user's side is drawn at the bottom: white's men, with "Play black" black's, and so in chess. */
    @Test public void theUsersSideIsAtTheBottom() throws Exception {
        start();
        assertTrue(shownLow(board, "c3"));
        chooseMode(R.id.mode_layout_1); // the engine plays white
        waitFor(() -> shownLow(board, "f6"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(activity.getString(R.string.key_type), "Carballo").apply();
        UpdateEventBus.INSTANCE.emitUpdateSettings(); // as the type sheet does
        TextView title = activity.findViewById(R.id.toolbar_title);
        waitFor(() -> activity.getString(R.string.type_chess).contentEquals(title.getText()) && board.getPiece("e8") != null && shownLow(board, "e8"));
    }

    /** At 360x640 dp the status line, the move list's undo button and the set-up palette show below the board and take taps. */
    @Test public void statusUndoAndPaletteShowBelowTheBoard() throws Exception {
        start();
        moveUntil("c3", "d4", 2);
        RecyclerView moves = activity.findViewById(R.id.moveList);
        waitFor(() -> moves.getChildCount() > 1);
        assertTrue(onScreen(status) && onScreen(moves.getChildAt(0)));
        moves.getChildAt(0).performClick(); // undo
        waitFor(() -> engine.getHistory().length == 0);
        shadowOf(activity).clickMenuItem(R.id.action_setup);
        waitFor(() -> moves.getChildCount() == 5 && onScreen(moves.getChildAt(4)));
        moves.getChildAt(3).performClick(); // black man
        idle(5);
        tap(board, "e5");
        waitFor(() -> board.getPiece("e5") != null);
    }

    /** Whether the view is laid out whole inside the window. */
    private static boolean onScreen(View view) {
        Rect shown = new Rect();
        return view.getHeight() > 0 && view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight();
    }

    /** Analysis from the menu: the engine's line is shown over the board. */
    @Test public void analysisShowsTheEnginesLine() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_analise);
        TextView line = activity.findViewById(R.id.subtitle);
        waitFor(() -> line.getText().toString().contains("depth"));
        shadowOf(activity).clickMenuItem(R.id.action_stop_analise);
    }

    /** With time control the engine thinks for the set time, and the clocks count; the move makes a sound. */
    @Test public void clocksCountAndMovesSound() throws Exception {
        prefs().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.key_time_control), true).commit();
        start();
        moveUntil("c3", "d4", 2);
        TextView black = activity.findViewById(R.id.blackTime);
        waitFor(() -> black.getText().toString().matches("00:0[1-9]")); // the engine's second of thought
        Field pool = SoundPlayer.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        int[] sounds = {R.raw.m0, R.raw.m1, R.raw.m2, R.raw.m3, R.raw.m4, R.raw.m5};
        boolean played = false;
        for (int s : sounds) played |= shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(s);
        assertTrue(played);
    }

    /** Xiangqi as the stored type: a tapped cannon capture and the computer's answer both show on the board. */
    @Test public void xiangqiMovesShowOnTheBoard() throws Exception {
        start("type_xiangqi", "h3"); // h3 is empty on a draughts board that the screen may show before
        moveUntil("h3", "h10", 2);
        assertEquals("h3h10", engine.getHistory()[0]);
        String[] answer = engine.getHistory()[1].split("(?<=\\d)(?=[a-i])");
        int men = engine.getPosition().split(" ")[0].replaceAll("[^A-Za-z]", "").length();
        waitFor(() -> board.getPiece("h3") == null && board.getPiece(answer[1]) != null && board.getPiece(answer[0]) == null
                && board.getPieces().stream().filter(PieceRules.BoardPiece::isActive).count() == men);
    }

    /** Reversi: the discs a move turns over are turned on the board, as in the game. */
    @Test public void reversiDiscsAreTurnedOnTheBoard() throws Exception {
        EngineLinks.install();
        start("Reversi", "d4");
        // black, the computer's side, starts
        waitFor(() -> engine.getHistory().length == 1 && activity.getString(R.string.white_move).contentEquals(status.getText()));
        tapShown(engine.getPossibleMoves()[0]);
        waitFor(() -> engine.getHistory().length == 3);
        String position = engine.getPosition();
        waitFor(() -> shows(position));
    }

    /** Canadian, played by the stand-in on the Russian 8x8 rules: the material line counts its men. */
    @Test public void canadianShowsItsMaterial() throws Exception {
        start("Canadian", "c3");
        TextView line = activity.findViewById(R.id.subtitle);
        waitFor(() -> line.getText().toString().startsWith("12 "));
    }

    /** The type sheet's Ugolki category lists its five types; the first chosen, it is played from its start against the computer. */
    @Test public void ugolkiIsChosenFromTheSheetAndPlayed() throws Exception {
        start();
        TextView title = activity.findViewById(R.id.toolbar_title);
        title.performClick();
        idle(5);
        TypeSelectionSheet sheet = (TypeSelectionSheet) activity.getSupportFragmentManager().findFragmentByTag("TypeSelectionSheet");
        sheet.requireView().findViewById(R.id.ugolkiGroup).performClick();
        RecyclerView types = sheet.requireView().findViewById(R.id.typeList);
        assertEquals(5, types.getAdapter().getItemCount());
        pickItem(types, 0, false);
        waitFor(() -> activity.getString(R.string.type_ugolki_3x4).contentEquals(title.getText()) && board.getPiece("d3") != null);
        moveUntil("d3", "d4", 2);
        assertEquals("d3-d4", engine(activity).getHistory()[0]);
        String position = engine(activity).getPosition();
        waitFor(() -> shows(position));
    }

    @After public void end() {
        EngineManager.INSTANCE.release(this);
        controller.pause().stop().destroy();
    }

    private static android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** Two players in chess: e4 d5 exd5 takes the black pawn off the board, as a piece moved onto it does. */
    @Test public void chessCaptureTakesThePieceOff() throws Exception {
        prefs().putString(RuntimeEnvironment.getApplication().getString(R.string.key_type), "Carballo").commit();
        start(null, "e2");
        chooseMode(R.id.mode_layout_0);
        moveUntil("e2", "e4", 1);
        tapShown("d7");
        tapShown("d5");
        waitFor(() -> engine.getHistory().length == 2 && board.getPiece("d5") != null);
        tapShown("e4");
        tapShown("d5");
        waitFor(() -> engine.getHistory().length == 3 && board.getPiece("e4") == null);
        waitFor(() -> board.getPieces().stream().filter(PieceRules.BoardPiece::isActive).count() == 31);
    }

    private void start() {
        start(null, "c3");
    }

    /** Starts on the stored type (its caption; null keeps the default) once the square shows a piece. */
    private void start(String type, String square) {
        if (type != null) prefs().putString(RuntimeEnvironment.getApplication().getString(R.string.key_type), type).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
        board = activity.findViewById(R.id.boardView);
        status = activity.findViewById(R.id.statusText);
        waitFor(() -> board.getPiece(square) != null && status.getText().length() > 0);
        engine = EngineManager.INSTANCE.acquire(this);
        waitFor(() -> engine.getHistory() != null);
    }

    private void chooseMode(int row) {
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
        settings.findPreference(activity.getString(R.string.key_state)).performClick();
        idle(5);
        DialogFragment mode = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        mode.getDialog().findViewById(row).performClick();
        ((AlertDialog) mode.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(5);
    }

    private static void pickItem(RecyclerView list, int position, boolean longPress) {
        RecyclerView.ViewHolder holder = list.getAdapter().onCreateViewHolder(list, 0);
        list.getAdapter().onBindViewHolder(holder, position);
        if (longPress) holder.itemView.performLongClick(); else holder.itemView.performClick();
        idle(5);
    }

    /** Taps the square where the board shows it: a turned board shows it at the other end. */
    private void tapShown(String square) {
        PointF p = board.cellCenter(square);
        if (board.isRotated()) p.set(board.getSize() - p.x, board.getSize() - p.y);
        board.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        board.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle(10);
    }

    /** Taps from and to where the board shows them until the game has the moves, again while it has none (the screen still sets up). */
    private void moveUntil(String from, String to, int moves) {
        waitFor(() -> {
            if (engine(activity).getHistory().length == 0) {
                tapShown(from);
                tapShown(to);
            }
            return engine(activity).getHistory().length == moves;
        });
    }

    /** Whether the 8x8 board shows the position's discs or men ('w', 'b'; FEN ranks or one character a square), each side in a kind of its own. */
    private boolean shows(String position) {
        String cells = position.split(" ")[0].replace("/", "");
        for (int n = 8; n > 0; n--) cells = cells.replace(String.valueOf(n), ".".repeat(n));
        Map<Character, Integer> kinds = new HashMap<>();
        for (int i = 0; i < 64; i++) {
            char c = cells.charAt(i);
            PieceRules.BoardPiece piece = board.getPiece((char) ('a' + i % 8) + "" + (8 - i / 8));
            if ((c == '.') != (piece == null) || piece != null && kinds.computeIfAbsent(c, k -> piece.getKind()) != piece.getKind()) return false;
        }
        return kinds.size() == 2 && !kinds.get('w').equals(kinds.get('b'));
    }

    private void move(String from, String to) {
        tap(board, from);
        tap(board, to);
    }
}
