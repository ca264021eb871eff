/*
 * Checks the makruk piece-set editor, which the test starts directly. A name is typed and every
 * piece slot is given the same small PNG through the image picker's result. Saving must then
 * finish the editor and leave twelve entries in a folder named after the set under
 * collections/makruk.
 */
package cab.shashki.app.ui.imagebuilder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import cab.shashki.app.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MakrukCollectionActivityTest {
    /** Nothing opens this editor (it is in the manifest): a set made in it is kept under the makruk folder. */
    @Test
    public void madeSetIsKeptUnderMakruk() throws Exception {
        Activity activity = Robolectric.buildActivity(MakrukCollectionActivity.class).setup().get();
        // An 8 by 8 PNG in the cache is the image returned for every slot.
        File png = new File(activity.getCacheDir(), "piece.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ((EditText) activity.findViewById(R.id.name)).setText("mine");
        ViewGroup pieces = activity.findViewById(R.id.pieces);
        ShadowActivity shadow = shadowOf(activity);
        for (int i = 0; i < pieces.getChildCount(); i++) {
            pieces.getChildAt(i).performClick();
            // Each click starts an image pick for result; answering it with the file's uri fills
            // that slot.
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        }
        activity.findViewById(R.id.save).performClick();
        assertTrue(activity.isFinishing());
        // The typed name mine becomes the folder mine_h1_, which must hold twelve entries.
        assertEquals(12, new File(activity.getFilesDir(), "collections/makruk/mine_h1_").list().length);
    }
}
