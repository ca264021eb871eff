/*
 * Checks that piece sets and board images made in the builder screens reach the main screen's
 * board. Before each test the main screen is set up, its settings fragment, shadow and board are
 * kept in fields, and the test waits for the start position. One test builds a checkers set from
 * four red images, chooses it in the piece-set dialog and reads the board's pixels around a moved
 * man. The other builds a board from a blue image, chooses it in the board picker and checks that
 * an empty square is drawn blue.
 */
package cab.shashki.app.ui.imagebuilder;

import static cab.shashki.app.Screens.tap;
import static cab.shashki.app.Screens.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.pieces.NamedPieceMap;
import cab.shashki.app.pieces.PieceImageLoader;
import cab.shashki.app.pieces.PieceSets;
import cab.shashki.app.ui.boardcolors.SettingsFragment;
import cab.shashki.app.ui.custom.board.ShashkiBoardView;
import cab.shashki.app.ui.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PieceSetAndBoardImageTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private SettingsFragment settings;
    private ShadowActivity shadow;
    private ShashkiBoardView board;

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        main = controller.get();
        settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
        shadow = shadowOf(main);
        board = main.findViewById(R.id.boardView);
        // A piece on c3 shows the start position is on the board before any test taps it.
        waitFor(() -> board.getPiece("c3") != null);
    }

    /** From the settings of the start: a piece set is made, shown chosen in the settings, and the board draws with it, a man one cell high. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void madeSetIsChosenAndUsedByTheBoard() throws Exception {
        // the collection dialog's "add" opens the editor, which needs an image for each piece
        AlertDialog dialog = open(R.string.key_checkers_pieces);
        // The neutral button starts the checkers set editor, which is then built from that same
        // intent.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent edit = shadow.getNextStartedActivity();
        assertEquals(CheckersCollectionActivity.class.getName(), edit.getComponent().getClassName());
        Activity editor = Robolectric.buildActivity(CheckersCollectionActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.name)).setText("mine");
        ViewGroup pieces = editor.findViewById(R.id.pieces);
        assertEquals(4, pieces.getChildCount());
        editor.findViewById(R.id.save).performClick();
        assertFalse(editor.isFinishing()); // no images yet
        // One red 8 by 8 image serves for all four slots; each slot's click starts a pick for
        // result, answered with the image's uri.
        Uri red = image(editor, "red.png", Color.RED);
        for (int i = 0; i < pieces.getChildCount(); i++) {
            pieces.getChildAt(i).performClick();
            ShadowActivity editorShadow = shadowOf(editor);
            editorShadow.receiveResult(editorShadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(red));
        }
        editor.findViewById(R.id.save).performClick();
        assertTrue(editor.isFinishing());
        ShadowLooper.idleMainLooper();
        dialog = open(R.string.key_checkers_pieces);
        RecyclerView sets = dialog.findViewById(R.id.list);
        // The dialog lists the given king sets plus the one just made, which comes last.
        assertEquals(PieceSets.INSTANCE.getKingSets().size() + 1, sets.getAdapter().getItemCount());
        assertEquals(1f, bind(sets, sets.getAdapter().getItemCount() - 1).itemView.getAlpha(), 0f); // the made set, after the given ones, is the chosen one
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming applies the choice; the board picks up the set by its name asynchronously,
        // hence the wait.
        waitFor(() -> "mine_h1_".equals(((NamedPieceMap) board.getCollection()).getName()));
        List<Drawable> drawn = PieceImageLoader.INSTANCE.getDrawables(main, board.getCollection());
        // The board's set yields four drawables, one per slot filled in the editor.
        assertEquals(4, drawn.size());
        for (Drawable d : drawn) assertEquals(8, ((BitmapDrawable) d).getBitmap().getWidth()); // the picked images, not the given set's
        // a man moved is drawn red on its square, and the empty square above it stays clear
        tap(board, "a3");
        tap(board, "b4");
        waitFor(() -> board.getPiece("b4") != null);
        // Waiting on an empty task run by the board's executor lets that executor reach this point
        // before the board is drawn into a bitmap.
        board.getExecutor().submit(() -> { }).get();
        Bitmap shown = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(shown));
        PointF man = board.cellCenter("b4"), above = board.cellCenter("b5");
        // The man fills the centre of b4 in red, while the centre of b5 above it must not be red,
        // so the image stays within one cell.
        assertEquals(Color.RED, shown.getPixel((int) man.x, (int) man.y));
        assertNotEquals(Color.RED, shown.getPixel((int) above.x, (int) above.y));
    }

    /** From the settings of the start: a board image is made in the picker's builder, chosen, and drawn under the pieces. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void madeBoardIsChosenAndDrawn() throws Exception {
        // the picker's first tile opens the board builder, which takes a picked image
        AlertDialog dialog = open(R.string.key_board);
        RecyclerView boards = dialog.findViewById(R.id.list);
        // The first tile opens the board builder; its own image pick is answered with a blue PNG,
        // after which the builder must finish.
        bind(boards, 0).itemView.performClick();
        Activity builder = Robolectric.buildActivity(BoardBuilderActivity.class, shadow.getNextStartedActivity()).setup().get();
        shadowOf(builder).receiveResult(shadowOf(builder).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(image(builder, "blue.png", Color.BLUE)));
        assertTrue(builder.isFinishing());
        controller.pause().resume(); // back from the builder: the picker lists the new board
        waitFor(() -> boards.getAdapter().getItemCount() == 2);
        // The new board is the second tile, after the builder tile.
        bind(boards, 1).itemView.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The saved board is taken as the first file in the board folder, and the test waits until
        // the board reports that file as loaded.
        String file = new File(main.getFilesDir(), "board").list()[0];
        waitFor(() -> file.equals(board.getLoadedFile()));
        board.getExecutor().submit(() -> { }).get();
        Bitmap shown = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(shown));
        PointF empty = board.cellCenter("d4");
        // With no piece on d4, the square shows the board image, which is solid blue.
        assertEquals(Color.BLUE, shown.getPixel((int) empty.x, (int) empty.y));
    }

    /**
     * Clicks the preference for the given key and returns the dialog of the fragment that androidx
     * preference adds under its dialog tag; idling the looper first lets that fragment transaction
     * run.
     */
    private AlertDialog open(int key) {
        settings.findPreference(main.getString(key)).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
    }

    /**
     * Creates a holder with view type 0 and binds it to the position without the list being laid
     * out; the holder is never attached to the list.
     */
    private static RecyclerView.ViewHolder bind(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.getAdapter().onCreateViewHolder(list, 0);
        list.getAdapter().onBindViewHolder(holder, position);
        return holder;
    }

    /**
     * Writes an 8 by 8 bitmap filled with one colour as a PNG in the activity's cache and returns
     * its file uri, used to answer image picks.
     */
    private static Uri image(Activity activity, String name, int color) throws Exception {
        File png = new File(activity.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(png);
    }
}
