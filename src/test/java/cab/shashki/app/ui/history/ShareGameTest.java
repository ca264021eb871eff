/*
 * Checks the dialog that opens on a long press of a saved game. Its positive button starts a share
 * whose text is the link shown in the dialog, and its share view copies the game's PGN to the
 * clipboard. Its export view asks for a new document and writes the PGN there once a file is
 * picked. Each step is checked through Robolectric's shadows, with no real share sheet, clipboard
 * or file picker.
 */
package cab.shashki.app.ui.history;

import static cab.shashki.app.ui.history.GameHistoryActivityTest.await;
import static cab.shashki.app.ui.history.GameHistoryActivityTest.save;
import static cab.shashki.app.ui.history.HistoryActivityTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.service.EngineRegistry.GameKind;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareGameTest {
    /** Long pressed, a game's link dialog shares its link, copies its PGN, and writes the PGN to the file the user picks. */
    @Test
    public void longPressedGameIsSharedAsPgn() throws InterruptedException {
        save(GameKind.Default.getId(), "c3-d4", "f6-g5");
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().visible().get();
        list(activity, 1).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button starts an activity whose intent wraps another in EXTRA_INTENT, as a
        // chooser does; after the looper runs, that inner intent's text must equal the link shown
        // in the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String link = ((TextView) dialog.findViewById(R.id.invite_link)).getText().toString();
        assertEquals(link, shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT));
        dialog.findViewById(R.id.share).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Two moves make one PGN move pair, numbered 1.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("1. c3-d4 f6-g5"));
        dialog.findViewById(R.id.exportName).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        Uri file = Uri.parse("content://documents/game.pgn");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Registering an output stream for the chosen uri makes the content resolver write into
        // the in-memory stream, so the written PGN can be read back.
        shadowOf(ShashkiApp.getInstance().getContentResolver()).registerOutputStream(file, out);
        // Returning RESULT_OK with the uri to the pending request plays the user's pick of a file.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
        // The write is awaited, since it may finish after the result is handled.
        await(() -> out.toString().contains("1. c3-d4 f6-g5"));
    }
}
