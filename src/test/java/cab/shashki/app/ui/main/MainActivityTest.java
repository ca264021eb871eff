/*
 * Checks that a game type stored in the preferences before the main screen starts is the one it
 * plays. The test writes the type, listens for move broadcasts, and starts the activity. It then
 * waits for the chess title and a running engine and sets an engine option. The first move
 * broadcast must equal the first entry of the engine's history.
 */
package cab.shashki.app.ui.main;

import static cab.shashki.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import cab.shashki.app.R;
import cab.shashki.app.service.EngineManager;
import cab.shashki.app.service.GameEngine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startPlaysTheStoredGameType() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the stored type is already there when the activity
        // reads its preferences during setup().
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.key_type), "Carballo").commit();
        List<String> moves = new ArrayList<>();
        // The receiver is registered before the activity is built, so a move broadcast during
        // startup is still collected into moves.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                moves.add(intent.getStringExtra("move"));
            }
        }, new IntentFilter("MainService.MOVE"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        TextView title = controller.get().findViewById(R.id.toolbar_title);
        // The stored value "Carballo" is expected to show the chess title.
        waitFor(() -> app.getString(R.string.type_chess).contentEquals(title.getText()));
        waitFor(() -> EngineManager.INSTANCE.acquire(this).isEngineRunning());
        GameEngine engine = EngineManager.INSTANCE.acquire(this);
        // waitFor above only checks that an engine is running; this call is made on the same
        // engine that acquire returns.
        engine.setEngineOption(true, 2);
        waitFor(() -> !moves.isEmpty()); // the game's own engine may answer it at once
        assertEquals(moves.get(0), engine.getHistory()[0]);
        // Pairs with the acquire calls on this test object before the activity is torn down.
        EngineManager.INSTANCE.release(this);
        controller.pause().stop().destroy();
    }
}
