package cab.shashki.app.ui.history;

import static cab.shashki.app.ui.history.GameHistoryActivityTest.await;
import static cab.shashki.app.ui.history.GameHistoryActivityTest.save;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.ShashkiApp;
import cab.shashki.app.R;
import cab.shashki.app.service.EngineRegistry.GameKind;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    @Test
    public void savedGamesOfTwoTypesAreListed() throws InterruptedException {
        save(GameKind.Default.getId(), "c3-d4", "f6-g5");
        save(GameKind.Chess.getId(), "e2e4");
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class, new Intent(ShashkiApp.getInstance(), HistoryActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.historyList);
        await(() -> list.getAdapter().getItemCount() == 2);
    }
}
