package cab.shashki.app.multiplayer;

import static org.junit.Assert.*;

import android.content.Intent;

import app.engine.Game;
import cab.shashki.app.multiplayer.wifi.WifiConnection;

import io.reactivex.disposables.Disposable;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Two Wi-Fi games in one run, host and client on 127.0.0.1, each reporting through a ServerApi. */
@RunWith(RobolectricTestRunner.class)
public class WifiGameTest {
    static class Peer extends MultiPlayerGame {
        final BlockingQueue<Integer> ports = new LinkedBlockingQueue<>();

        Peer(ServerApi.BroadcastController side) {
            super(new ServerApi(side, engine -> Unit.INSTANCE), "Default");
        }

        @Override public boolean isHost() {
            attachConnection(new WifiConnection(new Listener(), getEngineId(), getInitMessage()));
            return true;
        }

        void join(int port) throws Exception {
            attachConnection(new WifiConnection(new ConnectionListener(), InetAddress.getByName("127.0.0.1"), port, getEngineId(), getInitMessage()));
        }

        class Listener extends ConnectionListener implements WifiConnection.WifiConnectionListener {
            @Override public void onPortReady(int port) {
                ports.add(port);
            }
        }
    }

    static class Side implements ServerApi.BroadcastController {
        final BlockingQueue<Intent> intents = new LinkedBlockingQueue<>();
        final BlockingQueue<String> moves = new LinkedBlockingQueue<>();
        final Peer game = new Peer(this);

        @Override public void sendBroadcast(Intent intent) {
            intents.add(intent);
        }

        @Override public void addDisposable(Disposable disposable) {
        }

        @Override public Game getState() {
            return game;
        }

        @Override public void makeMove(String move) {
            moves.add(move);
        }

        @Override public void onGameStarted() {
        }

        @Override public void onFireStarted() {
        }

        Intent next(String extra) throws InterruptedException {
            for (Intent intent; (intent = intents.poll(15, TimeUnit.SECONDS)) != null; ) {
                if (intent.hasExtra(extra)) return intent;
            }
            throw new AssertionError("no broadcast with " + extra);
        }

        void awaitState(String state) throws InterruptedException {
            while (!state.equals(next("state").getStringExtra("state"))) ;
        }
    }

    @Test
    public void hostAndClientPlayChatAndSeeTheLinkLost() throws Exception {
        Side host = new Side(), client = new Side();
        assertTrue(host.game.isHost());
        int port = host.game.ports.poll(5, TimeUnit.SECONDS);
        client.game.join(port);
        host.awaitState("MP_CONNECTED");
        client.awaitState("MP_CONNECTED");
        // The host's session id comes next; the client sets up that game and reports connected again.
        client.awaitState("MP_CONNECTED");

        // The host plays white, the client black; each move is played on the other side too.
        assertFalse(client.game.makeMove("c3-d4"));
        assertTrue(host.game.makeMove("c3-d4"));
        assertEquals("c3-d4", client.moves.poll(5, TimeUnit.SECONDS));
        assertTrue(client.game.makeMove("f6-g5"));
        assertEquals("f6-g5", host.moves.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(new String[]{"c3-d4", "f6-g5"}, host.game.getHistory());
        assertArrayEquals(host.game.getHistory(), client.game.getHistory());

        client.game.sendChat("{\"message\":\"hi\"}");
        assertEquals("{\"message\":\"hi\"}", host.next("request").getStringExtra("request"));
        // The broadcast goes out just before the message joins the list, on the link's thread.
        for (int i = 0; i < 50 && host.game.getMessages().isEmpty(); i++) Thread.sleep(100);
        assertEquals("hi", host.game.getMessages().get(0).getMessage());

        // The client leaves: its socket closes; the host, hearing no more pings, drops the link.
        client.game.stop();
        assertEquals(1, client.next("error").getIntExtra("error", 0));
        host.awaitState("MP_DISCONNECTED");
    }
}
