package cab.shashki.app.bluetooth;

import static cab.shashki.app.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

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
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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

    /** Carries the bytes one socket writes to the other socket's input until the link is cut, counting them. */
    private static Thread carry(BluetoothSocket from, BluetoothSocket to, AtomicInteger carried) {
        Thread thread = new Thread(() -> {
            try {
                InputStream in = ((ShadowBluetoothSocket) Shadow.extract(from)).getOutputStreamSink();
                OutputStream out = ((ShadowBluetoothSocket) Shadow.extract(to)).getInputStreamFeeder();
                for (int b; (b = in.read()) >= 0; carried.incrementAndGet()) out.write(b);
            } catch (Exception cut) {
                // the thread ends: the reader on the other side finds the pipe broken, as a socket read fails when the link is lost
            }
        });
        thread.start();
        return thread;
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** The screen closes; the type posted last is handed to each new screen, so the next test starts from the stored type again. */
    @After
    public void close() {
        controller.pause().stop().destroy();
        MainPresenter.postType(-1);
    }

    /** From the start: the Bluetooth game, its disconnected screen shown. */
    private void startBluetoothGame() {
        Radio.servers.clear();
        Remote.sockets.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
        waitFor(() -> engine(activity) != null && engine(activity).isReady());
        MainPresenter.postType(EngineRegistry.INSTANCE.bluetoothMode(0));
        waitFor(() -> shown(activity, R.id.disconnectedLayout) && engine(activity) != null && engine(activity).getGameId() == 100000);
    }

    @Test
    public void hostsJoinedPlaysAMoveEachWayAndSeesTheLinkLost() throws Exception {
        startBluetoothGame();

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
        AtomicInteger fromHost = new AtomicInteger();
        Thread up = carry(joined, accepted, new AtomicInteger()), down = carry(accepted, joined, fromHost);
        // the host's link is up once its first packet has come down: a move sent before that is not sent
        waitFor(() -> shown(activity, R.id.mainLayout) && "PLAY".equals(engine(activity).getState()) && !presenter(activity).getPossibleMoves().isEmpty()
                && fromHost.get() > 0);
        ShashkiBoardView board = activity.findViewById(R.id.boardView);
        waitFor(() -> shownLow(board, "c3")); // the host's white men at the bottom

        // The host plays white: a tapped move reaches the peer (tapped again while the screen still sets up the game),
        // the peer's answer comes onto the board.
        tapMoveUntil(activity, "c3", "d4", () -> !peer.moves.isEmpty());
        assertEquals("c3-d4", peer.moves.poll());
        assertTrue(peer.game.makeMove("f6-g5"));
        waitFor(() -> engine(activity).getHistory().length == 2 && board.getPiece("g5") != null);

        // The link is lost: both sides' reads fail; this screen goes back to the disconnected one, the peer reports error 1.
        up.interrupt();
        down.interrupt();
        waitFor(() -> shown(activity, R.id.disconnectedLayout));
        while (peer.intents.poll(5, TimeUnit.SECONDS).getIntExtra("error", 0) != 1) ;
    }

    /** Join with the radio off: the user lets it be switched on (the answer has no data) and the search for games starts. */
    @Test
    public void joinSwitchesTheRadioOnAndSearches() {
        startBluetoothGame();
        ShadowBluetoothAdapter radio = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        radio.setEnabled(false);
        activity.findViewById(R.id.joinButton).performClick();
        Intent enable = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE", enable.getAction());
        radio.setEnabled(true); // the system switches it on and answers
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        waitFor(() -> shown(activity, R.id.searchLayout) && "MP_SEARCH".equals(engine(activity).getState()));
    }

    /** This device joins a game the search found (the other device hosts it); when the link is lost this screen goes back to the disconnected one. */
    @Test
    public void joinsAFoundGameAndSeesTheLinkLost() throws Exception {
        startBluetoothGame();
        ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(true);
        activity.findViewById(R.id.joinButton).performClick();
        waitFor(() -> shown(activity, R.id.searchLayout));
        Peer peer = new Peer();
        assertTrue(peer.game.isHost());
        BluetoothServerSocket server = Radio.servers.poll(5, TimeUnit.SECONDS);

        // The search finds the other device; a tap on it in the list connects.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        ListView devices = activity.findViewById(R.id.deviceList);
        waitFor(() -> { // found again while the screen still sets up the search (a late state change empties the list)
            if (devices.getCount() == 0) activity.sendBroadcast(found);
            return devices.getCount() == 1;
        });
        devices.performItemClick(null, 0, 0);
        BluetoothSocket joined = Remote.sockets.poll(5, TimeUnit.SECONDS);
        BluetoothSocket accepted = shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"));
        AtomicInteger fromHost = new AtomicInteger();
        Thread up = carry(joined, accepted, new AtomicInteger()), down = carry(accepted, joined, fromHost);
        ShashkiBoardView board = activity.findViewById(R.id.boardView);
        waitFor(() -> shown(activity, R.id.mainLayout) && "PLAY".equals(engine(activity).getState()) && shownLow(board, "f6") // black's men at the bottom
                && fromHost.get() > 0); // the host's link is up: its first packet has come down
        // the host's move comes onto the board
        assertTrue(peer.game.makeMove("c3-d4"));
        waitFor(() -> board.getPiece("d4") != null);
        idle(25);

        up.interrupt();
        down.interrupt();
        waitFor(() -> shown(activity, R.id.disconnectedLayout));
    }
}
