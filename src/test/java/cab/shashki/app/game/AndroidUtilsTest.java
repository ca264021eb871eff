/*
 * Downloads through AndroidUtils.startDownload from a local HTTP server, once with a dead first
 * link before a working one and once with no working link. Each test checks the progress values
 * the stream emits and what is left in the temp and result files.
 */
package cab.shashki.app.game;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void downloadFallsBackToNextLinkAndRenames() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the links are built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of -1 sends the 404 with no body.
        server.createContext("/missing", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        server.createContext("/net", ex -> { ex.sendResponseHeaders(200, 10000); ex.getResponseBody().write(new byte[10000]); ex.close(); });
        server.start();
        File tmp = new File(dir.getRoot(), "net.tmp"), result = new File(dir.getRoot(), "net.bin");
        try {
            // The first link fails with 404, so the whole 10000-byte file has to come from the
            // second one. Progress runs from 0 to 100, and the temp file ends up renamed to the
            // result file.
            List<Integer> progress = AndroidUtils.INSTANCE.startDownload(List.of("http://127.0.0.1:" + server.getAddress().getPort() + "/missing", "http://127.0.0.1:" + server.getAddress().getPort() + "/net"), tmp, result, 0).toList().blockingGet();
            assertEquals(0, (int) progress.get(0));
            assertEquals(100, (int) progress.get(progress.size() - 1));
            assertEquals(10000, result.length());
            assertFalse(tmp.exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadWithNoAnsweringLinkFails() {
        File result = new File(dir.getRoot(), "net.bin");
        // Nothing listens on port 1, so the stream emits 0 and then fails with an IOException,
        // leaving no result file.
        AndroidUtils.INSTANCE.startDownload(List.of("http://127.0.0.1:1/net"), new File(dir.getRoot(), "net.tmp"), result, 100).test().assertValues(0).assertError(java.io.IOException.class);
        assertFalse(result.exists());
    }
}
