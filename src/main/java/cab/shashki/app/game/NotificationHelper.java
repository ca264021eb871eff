/*
 * Builds and posts the game notifications through one NotificationManager that is looked up once,
 * when the class is first loaded. Each game id serves as the notification id and as the request
 * code of its PendingIntents, so posting again with the same id replaces the earlier notification
 * and cancel(id) removes it. Tapping any notification opens MainActivity with the id under
 * "load_game". Reply actions send the text the user types, or a chosen move, to ReplyService under
 * "reply_key". Move and result notifications show the position as a 256x256 bitmap drawn by an
 * off-screen BoardPreview.
 */
package cab.shashki.app.game;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.firebase.ReplyService;
import cab.shashki.app.ui.custom.BoardPreview;
import cab.shashki.app.ui.main.MainActivity;

import app.engine.Game;

public final class NotificationHelper {

    /**
     * Single shared instance; the constructor is private and all state is static.
     */
    public static final NotificationHelper INSTANCE = new NotificationHelper();

    /**
     * From API 31 a PendingIntent must state its mutability, and it has to be mutable so the
     * system can add the RemoteInput reply to it; older versions get no extra flag.
     */
    private static final int pendingFlags;
    /**
     * Null when the service lookup returns something else; every method that posts or cancels
     * checks for this and then does nothing.
     */
    private static final NotificationManager manager;

    static {
        pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        Object service = ShashkiApp.Companion.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        manager = service instanceof NotificationManager ? (NotificationManager) service : null;
        // Channels exist only from API 26, and every builder below posts to channel "default", so
        // it has to be created before the first notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel("default",
                    ShashkiApp.Companion.getInstance().getString(R.string.tab_game),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    private NotificationHelper() {
    }

    public final void cancel(int id) {
        if (manager != null) {
            manager.cancel(id);
        }
    }

    private void addReplyAction(int id, Context context, NotificationCompat.Builder b) {
        // The request code is the game id, so each game gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
        PendingIntent pi = PendingIntent.getService(context, id,
                new Intent(context, ReplyService.class).putExtra("load_game", id),
                PendingIntent.FLAG_UPDATE_CURRENT | pendingFlags);
        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(R.drawable.ic_send, context.getString(R.string.reply), pi);
        // A RemoteInput with no choices lets the user type a free-text reply.
        actionBuilder.addRemoteInput(new RemoteInput.Builder("reply_key").build());
        NotificationCompat.Action action = actionBuilder.build();
        b.addAction(action);
    }

    // Reply action offering the possible moves as choices.
    private void addMovesReplyAction(int id, Context context, String[] moves, NotificationCompat.Builder b) {
        PendingIntent pi = PendingIntent.getService(context, id,
                new Intent(context, ReplyService.class).putExtra("load_game", id),
                PendingIntent.FLAG_UPDATE_CURRENT | pendingFlags);
        RemoteInput.Builder inputBuilder = new RemoteInput.Builder("reply_key");
        // The possible moves are offered as ready-made replies; the one the user picks arrives
        // under the same "reply_key".
        inputBuilder.setChoices(moves);
        RemoteInput ri = inputBuilder.build();
        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(R.drawable.ic_send, context.getString(R.string.reply), pi);
        actionBuilder.addRemoteInput(ri);
        NotificationCompat.Action action = actionBuilder.build();
        b.addAction(action);
    }

    private Bitmap renderBoard(int flip, Game game, boolean animate) {
        // The view is never attached to a window, so it is laid out by hand to the bitmap size
        // before the position is set and drawn.
        BoardPreview board = new BoardPreview(ShashkiApp.Companion.getInstance(), true);
        board.layout(0, 0, 256, 256);
        board.showPosition(flip, game.getPosition());
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // With animate set, the canvas is turned 180 degrees about its centre (128,128), so the
        // board is drawn upside down.
        if (animate) {
            canvas.rotate(180f, 128f, 128f);
        }
        board.draw(canvas);
        return bitmap;
    }

    private PendingIntent createContentIntent(Context context, int id) {
        Intent i = new Intent(context, MainActivity.class).putExtra("load_game", id);
        return PendingIntent.getActivity(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT | pendingFlags);
    }

    public final void showGameResult(int id, int flip, String title, String move, boolean animate, Game game) {
        Application context = ShashkiApp.Companion.getInstance();
        // For a finished game the result is added to the text: a move "c3-d4" with BLACK_WIN
        // becomes "c3-d4. " followed by the black_win string. Any non-PLAY state other than the
        // two wins is shown as a draw.
        if (game.getState() != Game.GameState.PLAY) {
            Game.GameState state = game.getState();
            int result;
            if (state == Game.GameState.WHITE_WIN) {
                result = R.string.white_win;
            } else if (state == Game.GameState.BLACK_WIN) {
                result = R.string.black_win;
            } else {
                result = R.string.draw;
            }
            move = move + ". " + context.getString(result);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
        builder.setSmallIcon(R.mipmap.ic_notification);
        builder.setLargeIcon(renderBoard(flip, game, animate));
        builder.setContentTitle(title);
        builder.setContentText(move);
        builder.setContentIntent(createContentIntent(context, id));
        // No default sound or vibration, visibility 1 (public) and priority -1 (low), so a result
        // is posted quietly.
        builder.setDefaults(0);
        builder.setVisibility(1);
        builder.setPriority(-1);
        if (manager != null) {
            manager.notify(id, builder.build());
        }
    }

    public final void showNotification(int id, String title, String message, long time) {
        ShashkiApp context = ShashkiApp.Companion.getInstance();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
        builder.setSmallIcon(R.mipmap.ic_notification);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(createContentIntent(context, id));
        builder.setVisibility(1);
        builder.setWhen(time);
        builder.setShowWhen(true);
        // Direct reply with RemoteInput needs API 24, so older devices get no reply action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            INSTANCE.addReplyAction(id, context, builder);
        }
        if (manager != null) {
            manager.notify(id, builder.build());
        }
    }

    public final void showMoveNotification(int id, int flip, String title, String move, boolean animate, Game game) {
        Application context = ShashkiApp.Companion.getInstance();
        String[] moves;
        // A finished game leaves moves null, which later skips the reply action because there is
        // nothing left to play.
        if (game.getState() != Game.GameState.PLAY) {
            Game.GameState state = game.getState();
            int result;
            if (state == Game.GameState.WHITE_WIN) {
                result = R.string.white_win;
            } else if (state == Game.GameState.BLACK_WIN) {
                result = R.string.black_win;
            } else {
                result = R.string.draw;
            }
            move = move + ". " + context.getString(result);
            moves = null;
        } else {
            moves = game.getPossibleMoves();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
        builder.setSmallIcon(R.mipmap.ic_notification);
        builder.setLargeIcon(renderBoard(flip, game, animate));
        builder.setContentTitle(title);
        builder.setContentText(move);
        builder.setContentIntent(createContentIntent(context, id));
        // Unlike showGameResult, defaults and priority are left unchanged, so a new move alerts
        // the user as the channel allows.
        builder.setVisibility(1);
        if (moves != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            INSTANCE.addMovesReplyAction(id, context, moves, builder);
        }
        if (manager != null) {
            manager.notify(id, builder.build());
        }
    }

    /**
     * Posted under the game id, so it replaces that game's move notification while a reply is
     * being sent.
     */
    public final void showSendingNotification(int id) {
        Application context = ShashkiApp.Companion.getInstance();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
        builder.setSmallIcon(R.mipmap.ic_notification);
        builder.setContentText(context.getString(R.string.sending));
        builder.setContentIntent(createContentIntent(context, id));
        builder.setVisibility(1);
        builder.setDefaults(0);
        builder.setPriority(-1);
        if (manager != null) {
            manager.notify(id, builder.build());
        }
    }

}
