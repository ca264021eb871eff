/*
 * Drives the settings screen inside MainActivity under Robolectric, with native graphics so the
 * board can be drawn into a bitmap and its pixels read. Each test builds and shows the activity,
 * binds its settings fragment, board view and default preferences, and waits until the board holds
 * pieces. Changes go through preference clicks and the dialogs they open, then are checked on the
 * board, the toolbar or the preferences. Many tests then call restart, which destroys the activity
 * and builds a new one, so the values must be read back from storage.
 */
package cab.shashki.app.ui.boardcolors;

import static cab.shashki.app.Screens.idle;
import static cab.shashki.app.Screens.shown;
import static cab.shashki.app.Screens.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.pieces.NamedPieceMap;
import cab.shashki.app.pieces.PieceSets;
import cab.shashki.app.service.EngineManager;
import cab.shashki.app.service.GameEngine;
import cab.shashki.app.service.SettingsStore;
import cab.shashki.app.ui.checkers.CheckersSettingsActivity;
import cab.shashki.app.ui.custom.board.ShashkiBoardView;
import cab.shashki.app.ui.help.HelpActivity;
import cab.shashki.app.ui.main.MainActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Settings as a user reaches them: from the start's bottom sheet; each change shows on the board or in the game and stays after a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsFragmentTest {
    /**
     * Kept so close and restart can tear down whichever activity is current; each restart replaces
     * it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SettingsFragment fragment;
    private ShashkiBoardView board;
    private SharedPreferences prefs;

    @Before
    public void start() {
        // setup runs create, start and resume; visible attaches the window so views are measured
        // and can be drawn, which pixel needs.
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        bind(controller.get());
    }

    /**
     * Must run again for every new activity, since the fragment, board and preferences it stores
     * belong to one instance; the fragment is found by its tag, and the wait lets the starting
     * position load before a test touches the board.
     */
    private void bind(MainActivity main) {
        activity = main;
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
        board = activity.findViewById(R.id.boardView);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        waitFor(() -> !board.getPieces().isEmpty());
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** The program closed and started again: a new start reads the stored settings back. */
    private void restart() {
        // Destroys first so only one activity is alive; preferences written by the old one stay in
        // the test's environment for the new start to read.
        controller.pause().stop().destroy();
        start();
    }

    /** Clicks the preference and returns the dialog the settings opened for it. */
    private AlertDialog open(int key) {
        fragment.findPreference(activity.getString(key)).performClick();
        // Lets the click's queued work run so the dialog fragment exists before the lookup.
        idle(1);
        // The androidx preference fragment shows its preference dialogs under this tag, so the
        // custom dialogs are expected there too; the cast assumes an AlertDialog.
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        return (AlertDialog) d.getDialog();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
    }

    private String summary(int key) {
        return fragment.findPreference(activity.getString(key)).getSummary().toString();
    }

    private static void choose(RecyclerView list, int position) {
        // Builds and binds a fresh holder for the position instead of using laid-out children, so
        // it works on a list that was never laid out; the view type is asked for so a position
        // whose row differs, such as the last one, gets its own layout.
        RecyclerView.ViewHolder holder = list.getAdapter().onCreateViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().onBindViewHolder(holder, position);
        holder.itemView.performClick();
    }

    /** The colour the board shows in the middle of the square. */
    private int pixel(String square) {
        // Child 0 is the surface the board paints on; drawing it into a bitmap of its current size
        // needs a non-zero size, which the visible activity gives.
        View surface = board.getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        surface.draw(new Canvas(bitmap));
        PointF p = board.cellCenter(square);
        // The casts truncate the square's centre to whole pixels.
        return bitmap.getPixel((int) p.x, (int) p.y);
    }

    /** Two neighbouring empty squares show the two board colours. */
    private boolean squaresShow(int one, int other) {
        // d4 and e4 share a rank, so they show different colours; either order is accepted, and
        // which square is dark is checked by menStandOnTheDarkSquares.
        int d4 = pixel("d4"), e4 = pixel("e4");
        return d4 == one && e4 == other || d4 == other && e4 == one;
    }

    /** The men stand on the board's dark squares (d4 is on their diagonals, e4 is not), as the rules screen shows them. */
    @Test
    public void menStandOnTheDarkSquares() {
        assertNotNull(board.getPiece("c3"));
        // Waited for rather than asserted at once, because the pieces can be in place before the
        // board is drawn.
        waitFor(() -> brightness(pixel("d4")) < brightness(pixel("e4")));
    }

    private static int brightness(int color) {
        // Sums the red, green and blue bytes and ignores alpha, giving 0 to 765; 0xFF112233 gives
        // 0x11 + 0x22 + 0x33 = 102, 0xFF445566 gives 255.
        return (color >> 16 & 0xff) + (color >> 8 & 0xff) + (color & 0xff);
    }

    @Test
    public void sheetOpensAndDifficultyStays() {
        assertFalse(activity.getSharedPreferences("UPDATE", 0).getBoolean("MinMem", true)); // the start ran the migration
        View sheet = activity.findViewById(R.id.settings);
        sheet.performClick();
        // A second of main-looper time lets the sheet settle before its state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, BottomSheetBehavior.from(sheet).getState());

        AlertDialog dialog = open(R.string.key_diff);
        SeekBar seek = dialog.findViewById(R.id.seek);
        // The scale runs from 0 to 10; 3 is stored and shown as the summary text.
        assertEquals(10, seek.getMax());
        seek.setProgress(3);
        ok(dialog);
        assertEquals("3", summary(R.string.key_diff));
        // After the restart both the summary and the dialog's seek bar show 3, so the dialog reads
        // the stored value rather than a default.
        restart();
        assertEquals("3", summary(R.string.key_diff));
        assertEquals(3, ((SeekBar) open(R.string.key_diff).findViewById(R.id.seek)).getProgress());
    }

    @Test
    public void timeControlStays() {
        // Time and difficulty exclude each other: the time field starts disabled, and ticking time
        // control disables difficulty and enables time.
        assertFalse(fragment.findPreference(activity.getString(R.string.key_time)).isEnabled());
        fragment.findPreference(activity.getString(R.string.key_time_control)).performClick();
        assertFalse(fragment.findPreference(activity.getString(R.string.key_diff)).isEnabled());
        AlertDialog dialog = open(R.string.key_time);
        ((EditText) dialog.findViewById(R.id.time_input)).setText("1.5");
        ok(dialog);

        restart();
        // The entered 1.5 comes back with two decimals and a seconds unit, and the time field
        // stays enabled because the time control tick was stored too.
        assertEquals("1.50 s", summary(R.string.key_time));
        assertTrue(fragment.findPreference(activity.getString(R.string.key_time)).isEnabled());
    }

    @Test
    public void clocksHideAtOnceWhenUnticked() {
        waitFor(() -> shown(activity, R.id.times));
        // Unticking hides the clocks view without a restart.
        fragment.findPreference(activity.getString(R.string.key_show_time)).performClick();
        waitFor(() -> !shown(activity, R.id.times));
    }

    @Test
    public void computerAgainstComputerPlaysAtOnceAndStays() {
        AlertDialog dialog = open(R.string.key_state);
        // Selecting the computer-against-computer mode should start play at once: the engine's
        // history reaches two moves with no user move.
        dialog.findViewById(R.id.mode_layout_love).performClick();
        ok(dialog);
        // acquire and release take the same owner object, pairing the two calls.
        GameEngine engine = EngineManager.INSTANCE.acquire(this);
        waitFor(() -> engine.getHistory() != null && engine.getHistory().length >= 2);
        EngineManager.INSTANCE.release(this);

        restart();
        assertTrue(((RadioButton) open(R.string.key_state).findViewById(R.id.rb_love)).isChecked());
    }

    @Test
    public void piecesColoursAndBoardShowOnTheBoardAndStay() throws Exception {
        // An empty folder under collections/checkers adds the user's own set as an extra row,
        // which the count checks.
        new File(activity.getFilesDir(), "collections/checkers/mine_h").mkdirs();
        AlertDialog dialog = open(R.string.key_checkers_pieces);
        RecyclerView list = dialog.findViewById(R.id.list);
        assertEquals(PieceSets.INSTANCE.getKingSets().size() + 1, list.getAdapter().getItemCount()); // the user's own set is listed last
        // Position 1 is the second built-in set; the board's collection must take its name.
        choose(list, 1);
        ok(dialog);
        String pieces = PieceSets.INSTANCE.getKingSets().get(1).getName();
        waitFor(() -> pieces.equals(((NamedPieceMap) board.getCollection()).getName()));

        // Colours are typed as six hex digits and the board shows them opaque, with 0xFF alpha, so
        // 112233 reads as 0xFF112233.
        dialog = open(R.string.key_board_colors);
        ((EditText) dialog.findViewById(R.id.brdclrs_front_input)).setText("112233");
        ((EditText) dialog.findViewById(R.id.brdclrs_back_input)).setText("445566");
        ok(dialog);
        waitFor(() -> squaresShow(0xFF112233, 0xFF445566));
        // Setting the dark theme's colours while the day theme is active leaves the board on the
        // day colours.
        colours(R.string.key_dark_board_colors, "778899", "AABBCC"); // the dark theme's, not this one's
        assertTrue(squaresShow(0xFF112233, 0xFF445566));

        File dir = new File(activity.getFilesDir(), "board");
        dir.mkdirs();
        // An 8 by 8 pure red PNG saved as files/board/wood.png becomes a board image choice; the
        // list loads it, hence the wait for a second row.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFFF0000);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "wood.png"))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        dialog = open(R.string.key_board);
        RecyclerView boards = dialog.findViewById(R.id.list);
        waitFor(() -> boards.getAdapter().getItemCount() >= 2);
        choose(boards, 1);
        ok(dialog);
        // With the image chosen, the centre of d4 reads pure red.
        waitFor(() -> pixel("d4") == 0xFFFF0000);

        restart();
        // After a restart both the chosen piece set and the image return.
        waitFor(() -> pieces.equals(((NamedPieceMap) board.getCollection()).getName()) && pixel("d4") == 0xFFFF0000);
        dialog = open(R.string.key_board);
        // Switching back to plain colours restores the stored day colours, which survived the
        // restart.
        dialog.findViewById(R.id.r_simple).performClick();
        ok(dialog);
        waitFor(() -> squaresShow(0xFF112233, 0xFF445566));
    }

    @Test
    @Config(qualifiers = "+night")
    public void darkThemeBoardTakesOnlyTheDarkColours() {
        colours(R.string.key_dark_board_colors, "112233", "445566");
        waitFor(() -> squaresShow(0xFF112233, 0xFF445566));
        colours(R.string.key_board_colors, "778899", "AABBCC");
        assertTrue(squaresShow(0xFF112233, 0xFF445566));
    }

    /**
     * Opens the colour dialog of the given preference, types the two hex values and confirms.
     */
    private void colours(int key, String front, String back) {
        AlertDialog dialog = open(key);
        ((EditText) dialog.findViewById(R.id.brdclrs_front_input)).setText(front);
        ((EditText) dialog.findViewById(R.id.brdclrs_back_input)).setText(back);
        ok(dialog);
    }

    @Test
    public void themeChoiceRestartsTheStartAndStays() {
        // offered only where the system has no day/night mode of its own (this host has one): chosen as there
        fragment.findPreference(activity.getString(R.string.key_theme)).performClick();
        idle(1);
        // The theme list is found as the latest dialog rather than through open; item 0 is the
        // dark entry, stored as "0".
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0); // Dark
        // Choosing a theme recreates the activity, so the controller now holds a new instance and
        // the references are bound again.
        idle(5);
        assertNotSame(activity, controller.get());
        bind(controller.get());
        assertEquals("0", ((ListPreference) fragment.findPreference(activity.getString(R.string.key_theme))).getValue());
        restart();
        assertEquals("0", ((ListPreference) fragment.findPreference(activity.getString(R.string.key_theme))).getValue());
    }

    @Test
    public void typeChosenInTheSettingsListBecomesTheGame() {
        fragment.findPreference(activity.getString(R.string.key_type)).performClick();
        idle(1);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row index is where Brazil sits in the type array, so it follows that array's order;
        // the toolbar title then changes to the Brazil name.
        int brazil = java.util.Arrays.asList(activity.getResources().getStringArray(R.array.pref_ai_types)).indexOf("Brazil");
        items.performItemClick(items.getAdapter().getView(brazil, null, items), brazil, brazil);
        TextView title = activity.findViewById(R.id.toolbar_title);
        waitFor(() -> activity.getString(R.string.type_brazil).contentEquals(title.getText()));
    }

    @Test
    public void typeChangeShowsItsPiecesAndPlayBlackTurnsTheBoard() {
        // The change listener refuses an unknown type.
        assertFalse(fragment.findPreference(activity.getString(R.string.key_type)).callChangeListener("Nonsense"));
        // Preferences are written directly, and the fragment reacts to those writes: the chess
        // piece choice appears and the checkers one hides.
        prefs.edit().putString(activity.getString(R.string.key_type), "Chess").apply();
        assertTrue(fragment.findPreference(activity.getString(R.string.key_chess_pieces)).isVisible());
        assertFalse(fragment.findPreference(activity.getString(R.string.key_checkers_pieces)).isVisible());
        androidx.preference.CheckBoxPreference rotate = fragment.findPreference(activity.getString(R.string.key_rotate));
        assertFalse(rotate.isChecked()); // the user plays white, which starts at the bottom
        // State "1" means playing black, which ticks rotate; changing the type back to checkers
        // keeps it ticked.
        prefs.edit().putString(activity.getString(R.string.key_state), "1").apply(); // Play black
        assertTrue(rotate.isChecked());
        prefs.edit().putString(activity.getString(R.string.key_type), "Checkers").apply();
        assertTrue(rotate.isChecked());
        assertTrue(fragment.findPreference(activity.getString(R.string.key_checkers_pieces)).isVisible());
    }

    @Test
    public void helpAboutAndPrivacyOpen() {
        fragment.findPreference(activity.getString(R.string.key_help)).performClick();
        // Robolectric only records started activities, so HelpActivity is built separately to
        // check its title.
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(activity.getString(R.string.help), ((TextView) help.findViewById(R.id.toolbar_title)).getText().toString());

        assertTrue(open(R.string.key_about).isShowing());
        // The privacy dialog is found as the latest dialog rather than by tag, and must carry some
        // message text.
        fragment.findPreference(activity.getString(R.string.key_privacy)).performClick();
        idle(1);
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        assertTrue(((TextView) privacy.findViewById(android.R.id.message)).getText().length() > 0);
    }

    @Test
    public void draughtsEngineOptionsFromTheTypeSheetAreKept() {
        // The title opens the type sheet; the Russian group's gear opens the checkers settings
        // screen, whose alpha switch starts on.
        activity.findViewById(R.id.toolbar_title).performClick();
        idle(1);
        TypeSelectionSheet sheet = (TypeSelectionSheet) activity.getSupportFragmentManager().findFragmentByTag("TypeSelectionSheet");
        sheet.requireView().findViewById(R.id.russianGroup).performClick();
        sheet.requireView().findViewById(R.id.settingsButton).performClick();
        assertEquals(CheckersSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        CompoundButton alpha = Robolectric.buildActivity(CheckersSettingsActivity.class).setup().get().findViewById(R.id.brasil_alpha);
        assertTrue(alpha.isChecked());
        alpha.performClick();
        // One click stores false at once, and a new screen reads it back unticked.
        assertFalse(SettingsStore.instance.getBrasilAlpha());
        assertFalse(((CompoundButton) Robolectric.buildActivity(CheckersSettingsActivity.class).setup().get().findViewById(R.id.brasil_alpha)).isChecked());
    }
}
