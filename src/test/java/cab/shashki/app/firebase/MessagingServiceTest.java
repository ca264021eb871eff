package cab.shashki.app.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import androidx.startup.InitializationProvider;

import app.engine.Game;

import cab.shashki.app.db.GameDao;
import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.db.game.MoveRecord;
import cab.shashki.app.db.game.SessionInfo;
import cab.shashki.app.game.InviteManagerTest;
import cab.shashki.app.service.EngineRegistry;

import com.google.firebase.messaging.RemoteMessage;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    @Test
    public void pushedMoveIsStoredAndNotified() throws InterruptedException {
        // the system starts the manifest's providers (WorkManager's start among them); Robolectric leaves it to the test
        Robolectric.setupContentProvider(InitializationProvider.class, "cab.shashki.app.androidx-startup");
        int row = InviteManagerTest.joinGame(77);
        GameDao dao = ShashkiDatabase.Companion.getInstance().gameDao();
        SessionInfo saved = Single.fromCallable(() -> dao.getPosition(row)).subscribeOn(Schedulers.io()).blockingGet();
        List<String> moves = new ArrayList<>();
        moves.add(Single.fromCallable(() -> dao.getLines(row)).subscribeOn(Schedulers.io()).blockingGet().get(0).getNotation());
        Game game = EngineRegistry.INSTANCE.restoreGame(saved.getCount(), saved.getNote(), moves);
        String reply = game.getPossibleMoves()[0];

        Map<String, String> data = new HashMap<>();
        data.put("type", "move");
        data.put("id", "77");
        data.put("move", reply);
        data.put("number", "1");
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 500 && notifications.getActiveNotifications().length == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(row, notifications.getActiveNotifications()[0].getId());
        List<MoveRecord> lines = Single.fromCallable(() -> dao.getLines(row)).subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(reply, lines.get(1).getNotation());
    }
}
