/*
 * Gathers every named piece set from the seven groups in PieceSets and checks that
 * PieceImageLoader yields one drawable for each character of a set's piece string, plus exactly
 * four drawables for the registry set.
 */
package cab.shashki.app.pieces;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PieceImageLoaderTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void everySetGetsOneDrawablePerPiece() {
        PieceSets sets = PieceSets.INSTANCE;
        List<NamedPieceMap> all = new ArrayList<>();
        all.addAll(sets.getPairSets());
        all.addAll(sets.getKingSets());
        all.addAll(sets.getChessSets());
        all.addAll(sets.getXiangqiSets());
        all.addAll(sets.getOctoSets());
        all.addAll(sets.getMakrukSets());
        all.addAll(sets.getFairyChessSets());
        // The total over all seven groups, so adding or removing any set changes this count.
        assertEquals(34, all.size());
        for (NamedPieceMap set : all)
            assertEquals(set.getName(), set.getPieces().length(), PieceImageLoader.INSTANCE.getDrawables(ctx, set).size());
        assertEquals(4, PieceImageLoader.INSTANCE.getDrawables(ctx, sets.getRegistry()).size());
    }
}
