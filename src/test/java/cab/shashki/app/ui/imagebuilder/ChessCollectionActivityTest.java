package cab.shashki.app.ui.imagebuilder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import cab.shashki.app.R;
import cab.shashki.app.pieces.DraughtsStandard;
import cab.shashki.app.pieces.PieceImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ChessCollectionActivityTest {
    @Test
    public void madeSetIsReadWhereTheSettingsLookForIt() throws Exception {
        Intent start = new Intent().putExtra("preference", "checkers_pieces");
        Activity activity = Robolectric.buildActivity(CheckersCollectionActivity.class, start).setup().get();
        File png = new File(activity.getCacheDir(), "piece.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ((EditText) activity.findViewById(R.id.name)).setText("mine");
        ViewGroup pieces = activity.findViewById(R.id.pieces);
        assertEquals(4, pieces.getChildCount());
        activity.findViewById(R.id.save).performClick();
        assertFalse(activity.isFinishing()); // no images yet
        ShadowActivity shadow = shadowOf(activity);
        for (int i = 0; i < pieces.getChildCount(); i++) {
            pieces.getChildAt(i).performClick();
            Intent pick = shadow.getNextStartedActivityForResult().intent;
            shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        }
        activity.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        File dir = new File(activity.getFilesDir(), "collections/checkers/mine_h");
        assertTrue(new File(dir, "bk.png").isFile());
        assertEquals("mine_h", PreferenceManager.getDefaultSharedPreferences(activity).getString("checkers_pieces", null));
        List<Drawable> drawables = PieceImageLoader.INSTANCE.getDrawables(activity, new DraughtsStandard("mine_h"));
        assertEquals(4, drawables.size());
        for (Drawable d : drawables) assertNotNull(((BitmapDrawable) d).getBitmap());
    }
}
