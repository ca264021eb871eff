/*
 * Runs one move push end to end: a joined game is rebuilt, a legal reply goes through a local push
 * relay to this device's token, and the resulting service intent is run through MessagingService.
 * The test then waits for the notification and checks that the reply was stored. A second test
 * checks only how a 500 reply is mapped to a status code.
 */
package cab.shashki.app.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import androidx.startup.InitializationProvider;

import app.engine.Game;

import cab.shashki.app.db.GameDao;
import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.db.game.MoveRecord;
import cab.shashki.app.db.game.SessionInfo;
import cab.shashki.app.game.InviteManagerTest;
import cab.shashki.app.service.EngineRegistry;

import cab.shashki.stub.PushRelay;

import com.google.firebase.messaging.FirebaseMessaging;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    @Test
    public void movePushedThroughTheRelayIsStoredAndNotified() throws Exception {
        // the system starts the manifest's providers (WorkManager's start among them); Robolectric leaves it to the test
        Robolectric.setupContentProvider(InitializationProvider.class, "cab.shashki.app.androidx-startup");
        // Imports a game with remote id 77 and returns its local row, which later serves as the
        // notification id and as the key for the stored moves.
        int row = InviteManagerTest.joinGame(77);
        GameDao dao = ShashkiDatabase.Companion.getInstance().gameDao();
        SessionInfo saved = Single.fromCallable(() -> dao.getPosition(row)).subscribeOn(Schedulers.io()).blockingGet();
        List<String> moves = new ArrayList<>();
        moves.add(Single.fromCallable(() -> dao.getLines(row)).subscribeOn(Schedulers.io()).blockingGet().get(0).getNotation());
        // The game is rebuilt from the saved type, note and the creator's first move, so that the
        // reply below is legal in that position.
        Game game = EngineRegistry.INSTANCE.restoreGame(saved.getCount(), saved.getNote(), moves);
        String reply = game.getPossibleMoves()[0];

        // the opponent sends the move through the local push relay, which hands it to this device's token
        PushRelay relay = new PushRelay(0);
        // commit writes synchronously, so the relay URL is in place before sendMove reads the push
        // server setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("key_push_server", relay.getBaseUrl()).commit();
        String myToken = FirebaseMessaging.getInstance().getToken().getResult();
        // sendMove returns a status code; SEND_OK means the relay accepted the move for this
        // token.
        assertEquals(RetrofitService.SEND_OK, (int) RetrofitService.INSTANCE.sendMove(myToken, 77, reply, 1).blockingFirst());
        relay.stop();
        // Robolectric records the service start instead of running it, so the test builds
        // MessagingService with that intent and calls create and startCommand itself.
        Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(MessagingService.class, push).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so this polls up to 500 times 20 ms, idling
        // the main looper on each pass.
        for (int i = 0; i < 500 && notifications.getActiveNotifications().length == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The notification id is the local game row.
        assertEquals(row, notifications.getActiveNotifications()[0].getId());
        List<MoveRecord> lines = Single.fromCallable(() -> dao.getLines(row)).subscribeOn(Schedulers.io()).blockingGet();
        // The reply is stored as the second line, after the creator's opening move.
        assertEquals(reply, lines.get(1).getNotation());
    }

    @Test
    public void serverErrorReplyIsReportedAsSuch() {
        // An error response with an empty body and no media type is mapped to SEND_ERROR_500.
        assertEquals(RetrofitService.SEND_ERROR_500, (int) ResponseMapper.baseMap(Flowable.just(Response.<RetrofitService.SendResult>error(500, ResponseBody.create(null, "")))).blockingFirst());
    }
}
