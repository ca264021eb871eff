package cab.shashki.app.multiplayer2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.startup.InitializationProvider;

import cab.shashki.app.R;
import cab.shashki.app.Screens;
import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.db.game.FireGameExtension;
import cab.shashki.app.firebase.MessagingService;
import cab.shashki.app.firebase.ReplyService;
import cab.shashki.app.game.InviteManagerTest;
import cab.shashki.app.service.GameEngine;
import cab.shashki.app.ui.custom.board.ShashkiBoardView;
import cab.shashki.app.ui.game.GamePresenter;
import cab.shashki.app.ui.game.MultiplayerTypeAdapter;
import cab.shashki.app.ui.game.ShashkiFragment;
import cab.shashki.app.ui.main.MainActivity;
import cab.shashki.stub.PushRelay;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Two instances of the program, each with its own token, data and push relay: this test creates
 * the online game and starts the second instance (this class again, in its own JVM, as the joiner).
 * Each instance sends to the other's relay; they tell each other only the relay and the link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnlineGameTest {
    private static final boolean JOINER = Boolean.getBoolean("online.joiner");
    private final BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
    private PrintStream outbox;
    private ActivityController<MainActivity> controller;
    private ShashkiBoardView board;

    @Test
    public void inviteIsSharedJoinedByItsLinkAndAMoveCrosses() throws Exception {
        // the system starts the manifest's providers (WorkManager's start among them); Robolectric leaves it to the test
        Robolectric.setupContentProvider(InitializationProvider.class, "cab.shashki.app.androidx-startup");
        PushRelay relay = new PushRelay(0);
        Process joiner = null;
        if (JOINER) {
            outbox = System.out;
            listen(System.in);
        } else {
            joiner = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Donline.joiner=true",
                    "-Drobolectric.usePreinstrumentedJars=false", "-cp", System.getProperty("java.class.path"),
                    "org.junit.runner.JUnitCore", getClass().getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            outbox = new PrintStream(joiner.getOutputStream(), true);
            listen(joiner.getInputStream());
        }
        say("relay " + relay.getBaseUrl());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_push_server", await("relay ")).commit();
        if (JOINER) {
            join();
        } else {
            try {
                create();
            } finally {
                joiner.destroy();
            }
        }
        relay.stop();
    }

    private void create() throws Exception {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        shadowOf(controller.get()).clickMenuItem(R.id.action_multiplayer);
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        MultiplayerTypeAdapter adapter = (MultiplayerTypeAdapter) types.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getTypeAt(i) == MultiplayerTypeAdapter.OpponentType.FIRE) types.performItemClick(null, i, i);
        }
        // the invite: its link, a QR code of it, and sharing it
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.invite_link) != null);
        AlertDialog invite = (AlertDialog) ShadowDialog.getLatestDialog();
        String link = ((TextView) invite.findViewById(R.id.invite_link)).getText().toString();
        assertTrue(link, link.startsWith("http://match.example/shashki?"));
        assertNotNull(((ImageView) invite.findViewById(R.id.qr)).getDrawable());
        invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump();
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(link, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        say("link " + link);
        waitFor(() -> "FIRE_STARTED".equals(fireState())); // the joiner connected: the game started

        // the creator plays the dark side unless its board is turned (setting key_rotate): the joiner starts
        waitFor(() -> engine().getHistory().length == 1 && board.getPiece(engine().getHistory()[0].split("[-:]")[1]) != null);
        assertTrue(Screens.shownLow(board, "h8")); // its own, black, men at the bottom
        play(1); // a move back; the joiner's reply comes while this program is in the background
        controller.pause();
        say("paused");
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        waitFor(() -> engine().getHistory().length == 3 && shadowOf(notifications).getAllNotifications().size() == 1);
        Notification.Action reply = shadowOf(notifications).getAllNotifications().get(0).actions[0];
        Intent answer = new Intent(shadowOf(reply.actionIntent).getSavedIntent());
        Bundle choice = new Bundle();
        choice.putCharSequence("reply_key", reply.getRemoteInputs()[0].getChoices()[0]); // the notification's first move
        android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, choice);
        Robolectric.buildService(ReplyService.class, answer).create().startCommand(0, 1);
        controller.resume();
        waitFor(() -> engine().getHistory().length == 4 && presenter().getPlayer() == engine().getPlayer());
        say("replied");
        waitFor(() -> "good game".equals(ShadowToast.getTextOfLatestToast())); // the joiner's chat message
        shadowOf(controller.get()).clickMenuItem(R.id.action_new_game); // asks the joiner for a new game
        waitFor(() -> engine().getHistory().length == 0); // the joiner agreed: both boards start again
        say("done");
    }

    private void join() throws Exception {
        String link = await("link ");
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> "FIRE_STARTED".equals(fireState()));
        play(0);
        assertTrue(Screens.shownLow(board, "a1")); // the joiner's white men at the bottom
        await("paused");
        play(2);
        await("replied");
        waitFor(() -> engine().getHistory().length == 4); // the reply from the creator's notification
        presenter().sendMessage(); // the move list's message button opens the chat
        pump();
        Dialog chat = ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("messages")).getDialog();
        ((EditText) chat.findViewById(R.id.messageInput)).setText("good game");
        chat.findViewById(R.id.sendMessage).performClick();
        waitFor(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .equals(controller.get().getString(R.string.new_game_question)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> engine().getHistory().length == 0);
        await("done");
    }

    private static String fireState() {
        return InviteManagerTest.io(() -> {
            FireGameExtension game = ShashkiDatabase.Companion.getInstance().gameDao().getGameById(FireGamePresenter.store.getFireId());
            return String.valueOf(game == null ? null : game.getState());
        });
    }

    /** The engine of the current game: a new one after each restart. */
    private GameEngine engine() {
        return presenter().getEngine().getOwner();
    }

    private GamePresenter presenter() {
        return ((ShashkiFragment) controller.get().getSupportFragmentManager().findFragmentByTag("ShashkiFragment")).getPresenter();
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
        board = controller.get().findViewById(R.id.boardView);
        waitFor(() -> engine() != null && engine().isReady());
    }

    /** Plays the first legal move when the game holds the given number of moves and the screen has caught up with them. */
    private void play(int ply) {
        waitFor(() -> engine().getHistory().length == ply && board.getPiece(engine().getPossibleMoves()[0].split("[-:]")[0]) != null
                && presenter().getPlayer() == engine().getPlayer() && board.getTouchControl());
        String[] squares = engine().getPossibleMoves()[0].split("[-:]");
        tapMove(squares);
        // the first move is tapped again, half a second apart, while the screen still sets up the game (a late reload drops a selection)
        int[] checks = {0};
        waitFor(() -> {
            if (ply == 0 && engine().getHistory().length == 0 && ++checks[0] % 25 == 0) tapMove(squares);
            return engine().getHistory().length == ply + 1;
        });
    }

    /** Taps the first and the last square of the move where the board shows them. */
    private void tapMove(String[] squares) {
        for (String square : new String[]{squares[0], squares[squares.length - 1]}) {
            PointF p = board.cellCenter(square);
            if (board.getRotateAll()) p.set(board.getSize() - p.x, board.getSize() - p.y); // a turned board mirrors the touch
            board.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
            board.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, p.x, p.y, 0));
            pump();
        }
    }

    /** The system's part: the main looper, and the pushes the relay handed to this device. */
    private static void pump() {
        ShadowLooper.idleMainLooper();
        for (Intent push; (push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if ("com.google.firebase.MESSAGING_EVENT".equals(push.getAction())) {
                Robolectric.buildService(MessagingService.class, push).create().startCommand(0, 1);
            }
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for a result of other threads and of the other instance; a game being replaced counts as not yet. */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 3000 && !holds(done); i++) pump();
        assertTrue("online game " + fireState() + ", last dialog " + ShadowDialog.getLatestDialog(), done.getAsBoolean());
    }

    private static boolean holds(BooleanSupplier done) {
        try {
            return done.getAsBoolean();
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) { // no game yet, or one with no moves yet
            return false;
        }
    }

    private void say(String line) {
        outbox.println("ONLINE " + line);
    }

    private String await(String prefix) {
        waitFor(() -> inbox.peek() != null);
        String line = inbox.poll();
        assertTrue(line, line.startsWith(prefix));
        return line.substring(prefix.length());
    }

    private void listen(InputStream in) {
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(in)).lines().forEach(line -> {
            if (line.contains("ONLINE ")) inbox.add(line.substring(line.indexOf("ONLINE ") + 7));
            else if (!JOINER) System.out.println("joiner: " + line);
        }));
        reader.setDaemon(true);
        reader.start();
    }
}
