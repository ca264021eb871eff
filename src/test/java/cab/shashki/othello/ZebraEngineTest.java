/*
 * Makes the native zebra program a symbolic link to /bin/true, which exits at once and prints
 * nothing. The test then expects ZebraEngine to fall back to its built-in search, and that move
 * must be legal and recorded as the first history entry.
 */
package cab.shashki.othello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cab.shashki.app.ShashkiApp;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZebraEngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void withoutAMoveFromZebraTheBuiltInSearchAnswers() throws Exception {
        // a zebra program that answers nothing
        File dir = folder.newFolder("lib");
        // The folder is set before the engine is built, and the library is linked into it, so the
        // engine looks for zebra here.
        ShashkiApp.getInstance().getApplicationInfo().nativeLibraryDir = dir.getPath();
        // Creating the link needs a file system that supports symbolic links.
        Files.createSymbolicLink(new File(dir, "libvedroidzebra.so").toPath(), Paths.get("/bin/true"));

        ZebraEngine engine = new ZebraEngine(null);
        List<String> moves = Arrays.asList(engine.getPossibleMoves());
        String move = engine.artificialIntelligence(1);
        assertTrue(moves.contains(move));
        // No move was played before, so the engine's move is history entry 0.
        assertEquals(move, engine.getHistory()[0]);
    }
}
