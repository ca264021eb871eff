package cab.shashki.app.ui.variants;

import static cab.shashki.app.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import builder.BuilderPresenter;

import cab.shashki.app.PresenterViewModel;
import cab.shashki.app.R;
import cab.shashki.app.db.entities.HalmaParams;
import cab.shashki.app.service.EngineManager;
import cab.shashki.app.service.GameEngine;
import cab.shashki.app.ui.main.MainActivity;
import cab.shashki.app.ui.custom.board.ShashkiBoardView;
import cab.shashki.app.ui.halma.BuilderActivity;
import cab.shashki.app.ui.halma.HalmaSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HalmaBuilderTest {
    @Test
    public void setMadeThroughThePages() {
        ActivityController<HalmaSettingsActivity> list = Robolectric.buildActivity(HalmaSettingsActivity.class).setup();
        list.get().findViewById(R.id.builderButton).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(BuilderActivity.class.getName(), intent.getComponent().getClassName());

        BuilderActivity builder = Robolectric.buildActivity(BuilderActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) builder.findViewById(R.id.name)).setText("Corners");
        builder.findViewById(R.id.nextButton).performClick();
        ShadowLooper.idleMainLooper();
        BuilderPresenter presenter = (BuilderPresenter) new ViewModelProvider(builder).get(PresenterViewModel.class).getPresenterLiveData().getValue();
        ShashkiBoardView board = builder.findViewById(R.id.board);
        // no pieces yet: the page stays
        builder.findViewById(R.id.nextButton).performClick();
        // taps on the board as the board reports them; a long press on the first side's icon mirrors its camp
        presenter.onSquareSelected(board, "a1");
        presenter.onSquareSelected(board, "b1");
        builder.findViewById(R.id.firstIcon).performLongClick();
        builder.findViewById(R.id.nextButton).performClick();
        ShadowLooper.idleMainLooper();
        builder.findViewById(R.id.nextButton).performClick();
        assertTrue(builder.isFinishing());

        HalmaParams set = HalmaParams.store.list().get(0);
        assertEquals("Corners", set.getName());
        assertEquals("6bb/8/8/8/8/8/8/ww6", set.getPosition());
        assertEquals(50, set.getOutMoves());
        list.pause().resume();
        assertEquals(1, ((RecyclerView) list.get().findViewById(R.id.list)).getAdapter().getItemCount());
    }

    /** A set chosen in the list is the game of the main screen: its start position, and the computer answering a step; then another set. */
    @Test
    public void chosenSetIsPlayed() {
        HalmaParams.store.add(new HalmaParams(0, "Corners", 8, "5bbb/6bb/7b/8/8/w7/ww6/www5", false, 40, false));
        HalmaSettingsActivity list = Robolectric.buildActivity(HalmaSettingsActivity.class).setup().get();
        row(list, 0).findViewById(R.id.name).performClick();
        list.finish();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShashkiBoardView board = main.findViewById(R.id.boardView);
        waitFor(() -> board.getPiece("a3") != null && board.getPiece("h8") != null && board.getPiece("b3") == null);
        GameEngine engine = EngineManager.INSTANCE.acquire(this);
        waitFor(() -> engine.getHistory() != null);
        tap(board, "a3");
        tap(board, "b4");
        waitFor(() -> engine.getHistory().length == 2);
        assertEquals("a3-b4", engine.getHistory()[0]);
        // the computer's answer is on the board
        String answer = engine.getHistory()[1];
        waitFor(() -> board.getPiece("b4") != null && board.getPiece(answer.substring(answer.length() - 2)) != null);

        // another set chosen while this one is played starts a game of its own
        HalmaParams.store.add(new HalmaParams(0, "Rows", 8, "bbbbbbbb/8/8/8/8/8/8/wwwwwwww", false, 40, false));
        list = Robolectric.buildActivity(HalmaSettingsActivity.class).setup().get();
        row(list, 1).findViewById(R.id.name).performClick();
        waitFor(() -> engine.getHistory().length == 0 && board.getPiece("h1") != null && board.getPiece("b4") == null);
        EngineManager.INSTANCE.release(this);
    }
}
