/*
 * Serves a folder holding a network file and an eval file through LocalFileServer set as the
 * download host, then downloads the network directly and the eval through the loader dialog.
 * StorageActivity must then list only the network, at the path the net manager stores, and
 * deleting it from the row's menu empties the list.
 */
package cab.shashki.app.ui.chess.uci_storage;

import static cab.shashki.app.Screens.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.service.EvalManager;
import cab.shashki.app.service.NetManager;
import cab.shashki.app.ui.boardcolors.ZebraLoaderDialog;
import cab.shashki.stub.LocalFileServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** Nets and eval files downloaded from the download host (a local file server here), listed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class EngineFilesDownloadTest {
    private LocalFileServer server;

    @Before
    public void serve() throws Exception {
        // The network sits under api/nn with 3000 bytes; the other file is named by the literal
        // request the eval download makes and holds 5000 bytes, the length the wait checks.
        File folder = Files.createTempDirectory("host").toFile();
        new File(folder, "api/nn").mkdirs();
        Files.write(new File(folder, "api/nn/nn-6877cd24400e.nnue").toPath(), new byte[3000]);
        Files.write(new File(folder, "uc?export=download&id=1Jw-nZ7uu2GezLBvw3sxvYB9I0u4EVPNI").toPath(), new byte[5000]);
        server = new LocalFileServer(folder, 0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_download_host", server.getBaseUrl()).commit();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void downloadListAndDelete() throws Exception {
        // Downloaded before the screen opens, so the list already includes it.
        assertTrue(NetManager.instance.downloadNet());
        StorageActivity activity = Robolectric.buildActivity(StorageActivity.class).setup().get();

        // Shown under the tag zebra, which the later lookup and the dismissal wait both use.
        ZebraLoaderDialog.FACTORY.newInstance("International").show(activity.getSupportFragmentManager(), "zebra");
        shadowOf(Looper.getMainLooper()).idle();
        ZebraLoaderDialog dialog = (ZebraLoaderDialog) activity.getSupportFragmentManager().findFragmentByTag("zebra");
        dialog.requireView().findViewById(R.id.download).performClick();
        File eval = EvalManager.INSTANCE.getInternationalFile();
        waitFor(() -> eval.length() == 5000 && activity.getSupportFragmentManager().findFragmentByTag("zebra") == null);

        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The eval file does not join this list, so one row remains.
        assertEquals(1, list.getAdapter().getItemCount());
        TextView name = list.getChildAt(0).findViewById(R.id.name);
        assertEquals("nn-6877cd24400e.nnue", name.getText().toString());
        assertEquals(new File(FileStoragePresenter.Companion.getStorageDir(), "nn-6877cd24400e.nnue").getPath(), NetManager.instance.getStoredNetPath());

        list.getChildAt(0).findViewById(R.id.iv_menu).performClick();
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        // The menu listener is called with the delete item directly, because the shadow popup is
        // not clicked through.
        popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_delete));
        waitFor(() -> list.getAdapter().getItemCount() == 0);
    }
}
