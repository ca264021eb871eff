package cab.shashki.app.ui.boardcolors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.service.UpdateEventBus;
import cab.shashki.app.ui.help.HelpActivity;

import io.reactivex.observers.TestObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private AppCompatActivity activity;
    private SettingsFragment fragment;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new SettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /** Clicks the preference and returns the dialog the fragment opened for it. */
    private AlertDialog open(int key) {
        fragment.findPreference(activity.getString(key)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment d = (DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        return (AlertDialog) d.getDialog();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void difficultyFromSeekDialogIsStored() {
        AlertDialog dialog = open(R.string.key_diff);
        SeekBar seek = dialog.findViewById(R.id.seek);
        assertEquals(10, seek.getMax());
        seek.setProgress(3);
        ok(dialog);
        assertEquals(3, prefs.getInt(activity.getString(R.string.key_diff), -1));
    }

    @Test
    public void modeFromModeDialogIsStored() {
        AlertDialog dialog = open(R.string.key_state);
        dialog.findViewById(R.id.mode_layout_love).performClick();
        ok(dialog);
        assertEquals("3", prefs.getString(activity.getString(R.string.key_state), null));
    }

    @Test
    public void boardColoursDialogStoresBothColours() {
        AlertDialog dialog = open(R.string.key_board_colors);
        ((EditText) dialog.findViewById(R.id.brdclrs_front_input)).setText("112233");
        ((EditText) dialog.findViewById(R.id.brdclrs_back_input)).setText("445566");
        ok(dialog);
        assertEquals(0xFF112233L << 32 | 0xFF445566L, prefs.getLong(activity.getString(R.string.key_board_colors), 0));
    }

    @Test
    public void timeIsEditableOnlyWithTimeControlAndStored() {
        assertFalse(fragment.findPreference(activity.getString(R.string.key_time)).isEnabled());
        fragment.findPreference(activity.getString(R.string.key_time_control)).performClick();
        assertFalse(fragment.findPreference(activity.getString(R.string.key_diff)).isEnabled());
        AlertDialog dialog = open(R.string.key_time);
        ((EditText) dialog.findViewById(R.id.time_input)).setText("2.5");
        ok(dialog);
        assertEquals(2500, prefs.getInt(activity.getString(R.string.key_time), -1));
    }

    @Test
    public void typeChosenInSheetIsStoredAndAnnounced() {
        TestObserver<UpdateEventBus.UpdateEvent> events = UpdateEventBus.INSTANCE.getEvents().test();
        TypeSelectionSheet sheet = new TypeSelectionSheet();
        sheet.show(activity.getSupportFragmentManager(), "type");
        shadowOf(Looper.getMainLooper()).idle();
        sheet.requireView().findViewById(R.id.russianGroup).performClick();
        RecyclerView list = sheet.requireView().findViewById(R.id.typeList);
        assertEquals(View.VISIBLE, list.getVisibility());
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, 0);
        holder.itemView.performClick();
        assertEquals(activity.getString(R.string.pref_ai_type_default), prefs.getString(activity.getString(R.string.key_type), null));
        assertEquals(1, events.valueCount());
    }

    @Test
    public void typeChangeShowsItsPiecesAndTurnsTheBoard() {
        assertFalse(fragment.findPreference(activity.getString(R.string.key_type)).callChangeListener("Nonsense"));
        prefs.edit().putString(activity.getString(R.string.key_type), "Chess").apply();
        assertTrue(fragment.findPreference(activity.getString(R.string.key_chess_pieces)).isVisible());
        assertFalse(fragment.findPreference(activity.getString(R.string.key_checkers_pieces)).isVisible());
        androidx.preference.CheckBoxPreference rotate = fragment.findPreference(activity.getString(R.string.key_rotate));
        assertTrue(rotate.isChecked());
        prefs.edit().putString(activity.getString(R.string.key_type), "Checkers").apply();
        assertFalse(rotate.isChecked());
        assertTrue(fragment.findPreference(activity.getString(R.string.key_checkers_pieces)).isVisible());
    }

    @Test
    public void helpOpens() {
        fragment.findPreference(activity.getString(R.string.key_help)).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(activity.getString(R.string.help), ((android.widget.TextView) help.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
