package cab.shashki.app.bluetooth;

import static cab.shashki.app.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import app.engine.Game;
import cab.shashki.app.R;
import cab.shashki.app.multiplayer.ServerApi;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.ui.custom.board.ShashkiBoardView;
import cab.shashki.app.ui.main.MainActivity;
import cab.shashki.app.ui.main.MainPresenter;

import io.reactivex.disposables.Disposable;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** This device hosts a Bluetooth game from the start; a BluetoothEngine in the same run joins it, the test is the radio. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothGameTest.Radio.class, BluetoothGameTest.Remote.class})
public class BluetoothGameTest {
    /** The local adapter: hands the test the server socket the host listens on. */
    @Implements(BluetoothAdapter.class)
    public static class Radio extends ShadowBluetoothAdapter {
        static final BlockingQueue<BluetoothServerSocket> servers = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
            BluetoothServerSocket server = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
            servers.add(server);
            return server;
        }
    }

    /** A device to connect to: hands the test the socket the joining side opens. */
    @Implements(BluetoothDevice.class)
    public static class Remote extends ShadowBluetoothDevice {
        static final BlockingQueue<BluetoothSocket> sockets = new LinkedBlockingQueue<>();

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            sockets.add(socket);
            return socket;
        }
    }

    /** The joining side's screen: what its game reports. */
    static class Peer implements ServerApi.BroadcastController {
        final BlockingQueue<Intent> intents = new LinkedBlockingQueue<>();
        final BlockingQueue<String> moves = new LinkedBlockingQueue<>();
        final BluetoothEngine game = new BluetoothEngine(new ServerApi(this, engine -> Unit.INSTANCE), "Default@bluetooth");

        @Override public void sendBroadcast(Intent intent) { intents.add(intent); }
        @Override public void addDisposable(Disposable disposable) { }
        @Override public Game getState() { return game; }
        @Override public void makeMove(String move) { moves.add(move); }
        @Override public void onGameStarted() { }
        @Override public void onFireStarted() { }
    }

    /** Carries the bytes one socket writes to the other socket's input until the link is cut. */
    private static Thread carry(BluetoothSocket from, BluetoothSocket to) {
        Thread thread = new Thread(() -> {
            try {
                InputStream in = ((ShadowBluetoothSocket) Shadow.extract(from)).getOutputStreamSink();
                OutputStream out = ((ShadowBluetoothSocket) Shadow.extract(to)).getInputStreamFeeder();
                for (int b; (b = in.read()) >= 0; ) out.write(b);
            } catch (Exception cut) {
                // the thread ends: the reader on the other side finds the pipe broken, as a socket read fails when the link is lost
            }
        });
        thread.start();
        return thread;
    }

    private MainActivity activity;

    @Test
    public void hostsJoinedPlaysAMoveEachWayAndSeesTheLinkLost() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        waitFor(() -> engine(activity) != null && engine(activity).isReady());
        MainPresenter.postType(EngineRegistry.INSTANCE.bluetoothMode(0));
        waitFor(() -> shown(activity, R.id.disconnectedLayout) && engine(activity) != null && engine(activity).getGameId() == 100000);

        // Create: the user lets the device be discoverable, the host listens.
        activity.findViewById(R.id.createButton).performClick();
        Intent discoverable = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE", discoverable.getAction());
        shadowOf(activity).receiveResult(discoverable, 120, null);
        BluetoothServerSocket server = Radio.servers.poll(5, TimeUnit.SECONDS);

        // The other device joins: its socket reaches the host's, the radio carries the bytes both ways.
        Peer peer = new Peer();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        peer.game.connect(device);
        BluetoothSocket joined = Remote.sockets.poll(5, TimeUnit.SECONDS);
        BluetoothSocket accepted = shadowOf(server).deviceConnected(device);
        Thread up = carry(joined, accepted), down = carry(accepted, joined);
        waitFor(() -> shown(activity, R.id.mainLayout) && "PLAY".equals(engine(activity).getState()) && !presenter(activity).getPossibleMoves().isEmpty());

        // The host plays white: a tapped move reaches the peer (tapped again while the screen still sets up the game),
        // the peer's answer comes onto the board.
        tapMoveUntil(activity, "c3", "d4", () -> !peer.moves.isEmpty());
        assertEquals("c3-d4", peer.moves.poll());
        assertTrue(peer.game.makeMove("f6-g5"));
        ShashkiBoardView board = activity.findViewById(R.id.boardView);
        waitFor(() -> engine(activity).getHistory().length == 2 && board.getPiece("g5") != null);

        // The link is lost: both sides' reads fail; this screen goes back to the disconnected one, the peer reports error 1.
        up.interrupt();
        down.interrupt();
        waitFor(() -> shown(activity, R.id.disconnectedLayout));
        while (peer.intents.poll(5, TimeUnit.SECONDS).getIntExtra("error", 0) != 1) ;
    }
}
