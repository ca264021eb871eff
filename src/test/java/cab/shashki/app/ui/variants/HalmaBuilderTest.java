package cab.shashki.app.ui.variants;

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
import cab.shashki.app.ui.custom.board.ShashkiBoardView;
import cab.shashki.app.ui.halma.BuilderActivity;
import cab.shashki.app.ui.halma.HalmaSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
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
}
