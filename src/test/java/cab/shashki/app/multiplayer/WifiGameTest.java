package cab.shashki.app.multiplayer;

import static cab.shashki.app.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.engine.Game;
import cab.shashki.app.R;
import cab.shashki.app.game.InviteManager;
import cab.shashki.app.multiplayer.wifi.WifiConnection;

import io.reactivex.disposables.Disposable;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cab.shashki.app.ui.custom.board.ShashkiBoardView;
import cab.shashki.app.ui.game.MultiplayerTypeAdapter;
import cab.shashki.app.ui.main.MainActivity;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;

/** Two Wi-Fi games in one run, host and client on 127.0.0.1, each reporting through a ServerApi. */
@RunWith(RobolectricTestRunner.class)
public class WifiGameTest {
    static class Peer extends MultiPlayerGame {
        final BlockingQueue<Integer> ports = new LinkedBlockingQueue<>();

        Peer(ServerApi.BroadcastController side, String caption) {
            super(new ServerApi(side, engine -> Unit.INSTANCE), caption);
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
        final Peer game;

        Side(String caption) {
            game = new Peer(this, caption);
        }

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
            // The main looper's clock moves on here, as a device's does; a dropped link is heard after 10 s without pings.
            for (int i = 0; i < 1500; i++) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                Intent intent = intents.poll(20, TimeUnit.MILLISECONDS);
                if (intent != null && intent.hasExtra(extra)) return intent;
            }
            throw new AssertionError("no broadcast with " + extra);
        }

        void awaitState(String state) throws InterruptedException {
            while (!state.equals(next("state").getStringExtra("state"))) ;
        }
    }

    @Test
    public void hostAndClientPlayChatAndSeeTheLinkLost() throws Exception {
        Side host = new Side("Default"), client = new Side("Default");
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

    /** Looper threads that are alive and were not in the given set. */
    private static long newLoopers(Set<Thread> before) {
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> !before.contains(e.getKey())
                && Arrays.stream(e.getValue()).anyMatch(frame -> frame.getClassName().equals("android.os.Looper"))).count();
    }

    @Test
    public void aDroppedConnectionLeavesNoThreadBehind() throws Exception {
        // A client whose peer is gone: the link fails, and then nothing holds the connection.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        Side client = new Side("Default");
        client.game.join(gone.getLocalPort());
        assertEquals(1, client.next("error").getIntExtra("error", 0));
        assertEquals(1, newLoopers(before));
        client = null;
        for (int i = 0; i < 50 && newLoopers(before) > 0; i++) {
            System.gc();
            System.runFinalization();
            Thread.sleep(100);
        }
        assertEquals(0, newLoopers(before));
    }

    private MainActivity activity;

    /** From the start: the Wi-Fi mode of the game menu, and this device hosts the game (NSD stands in for the LAN). */
    private void hostOverWifi() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.wifi", true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        waitFor(() -> engine(activity) != null && engine(activity).isReady());
        shadowOf(activity).clickMenuItem(R.id.action_multiplayer);
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < types.getCount(); i++) {
            if (((MultiplayerTypeAdapter) types.getAdapter()).getTypeAt(i) == MultiplayerTypeAdapter.OpponentType.WIFI) types.performItemClick(null, i, i);
        }
        waitFor(() -> shown(activity, R.id.disconnectedLayout) && engine(activity) != null && engine(activity).getGameId() == 200000);
    }

    /** The port the host registered its game under, as a peer on the LAN would resolve it. */
    private static int registeredPort() {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(InviteManager.INSTANCE.getTypePath(R.string.type_russian_draughts));
        info.setServiceType("_chess_and_draughts._tcp.");
        ShadowNsdManager nsd = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
        waitFor(() -> nsd.getRegistrationListener(info) != null);
        return nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(info)).getPort();
    }

    @Test
    public void hostsFromTheMenuPlaysAsksForNewGamesSeesThePeerLeaveThenJoinsAndChats() throws Exception {
        hostOverWifi();
        activity.findViewById(R.id.createButton).performClick();
        Side peer = new Side("Default@wifi");
        peer.game.join(registeredPort());
        peer.awaitState("MP_CONNECTED");
        waitFor(() -> shown(activity, R.id.mainLayout) && presenter(activity).isAwaitingAnswer() && presenter(activity).getGameMode() == 2 && !presenter(activity).getPossibleMoves().isEmpty());

        // This side plays white: a tapped move goes to the peer, the peer's answer comes onto the board.
        // (tapped again while the screen is still setting up the new game)
        tapMoveUntil(activity, "c3", "d4", () -> !peer.moves.isEmpty());
        assertEquals("c3-d4", peer.moves.poll());
        assertTrue(peer.game.makeMove("f6-g5"));
        ShashkiBoardView board = activity.findViewById(R.id.boardView);
        waitFor(() -> engine(activity).getHistory().length == 2 && board.getPiece("g5") != null);

        // A new game asked from the menu and refused by the peer: the game goes on.
        shadowOf(activity).clickMenuItem(R.id.action_new_game);
        peer.game.setProgress(peer.next("request").getIntExtra("id", -1));
        idle(20);
        assertEquals(2, engine(activity).getHistory().length);
        // The peer asks, this side accepts in the dialog: both start again.
        peer.game.resetGame();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE) != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(5);
        assertTrue(peer.next("response").getBooleanExtra("accept", false));
        waitFor(() -> engine(activity).getHistory().length == 0 && peer.game.getHistory().length == 0 && board.getPiece("g5") == null);

        // The peer leaves: this side shows the disconnected screen again.
        peer.game.stop();
        waitFor(() -> shown(activity, R.id.disconnectedLayout));

        // Now the other device hosts a game and this one joins it.
        Side host = new Side("Default@wifi");
        assertTrue(host.game.isHost());
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName("russian");
        service.setServiceType("_chess_and_draughts._tcp.");
        service.setHost(InetAddress.getByName("127.0.0.1"));
        service.setPort(host.game.ports.poll(5, TimeUnit.SECONDS));

        // Join: the search finds the peer's game on the LAN, a tap on it in the list connects.
        activity.findViewById(R.id.joinButton).performClick();
        ShadowNsdManager nsd = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
        waitFor(() -> shown(activity, R.id.searchLayout) && !nsd.getDiscoveryListeners("_chess_and_draughts._tcp.").isEmpty());
        nsd.getDiscoveryListeners("_chess_and_draughts._tcp.").get(0).onServiceFound(service);
        // Meanwhile the help icon tells of Wi-Fi: its links open the Wi-Fi settings and the hotspot's.
        activity.findViewById(R.id.wifiHelpIcon).performClick();
        TextView help = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        for (ClickableSpan link : ((Spanned) help.getText()).getSpans(0, help.length(), ClickableSpan.class)) link.onClick(help);
        assertEquals(new HashSet<>(Arrays.asList("android.settings.WIFI_SETTINGS", "android.intent.action.VIEW")), new HashSet<>(Arrays.asList(
                shadowOf(activity).getNextStartedActivity().getAction(), shadowOf(activity).getNextStartedActivity().getAction())));
        ShadowDialog.getLatestDialog().dismiss();
        ListView devices = activity.findViewById(R.id.deviceList);
        // The list is emptied whenever the screen reloads the game: the service is announced again.
        waitFor(() -> {
            if (devices.getCount() == 0) nsd.getResolveListeners(service).get(0).onServiceResolved(service);
            return devices.getCount() == 1;
        });
        devices.performItemClick(null, 0, 0);
        host.awaitState("MP_CONNECTED");
        waitFor(() -> shown(activity, R.id.mainLayout) && "PLAY".equals(engine(activity).getState()) && engine(activity).getGameId() == 200000);

        // Chat: the move list's message button opens it; a line sent reaches the peer, the peer's answer is listed.
        RecyclerView moves = activity.findViewById(R.id.moveList);
        waitFor(() -> moves.getChildCount() > 0);
        moves.getChildAt(0).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("messages") != null);
        View chat = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("messages")).requireDialog().findViewById(R.id.messageList).getRootView();
        ((EditText) chat.findViewById(R.id.messageInput)).setText("hi");
        chat.findViewById(R.id.sendMessage).performClick();
        assertEquals("{\"message\":\"hi\"}", host.next("request").getStringExtra("request"));
        host.game.sendChat("{\"message\":\"hello\"}");
        RecyclerView list = chat.findViewById(R.id.messageList);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        host.game.stop();
    }
}
