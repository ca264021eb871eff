/*
 * A filter editor for the history list: it copies presenter state into text fields, switches and
 * date labels, and sends each user edit back to the presenter. The presenter is built from the
 * "id" intent extra. It is attached to this screen in onResume and detached in onPause. Views are
 * found through findViewCached, which stores findViewById results in viewCache. The apply button
 * hands the name and moves text to the presenter's saveGame. The screen closes when showProgress
 * is called, and the integer it receives becomes the activity result.
 */
package cab.shashki.app.ui.history;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;

import cab.shashki.app.BaseActivity;
import cab.shashki.app.R;
import cab.shashki.app.ResourceIds;
import cab.shashki.app.ThemedActivity;

import com.google.android.material.textfield.TextInputEditText;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FilterActivity extends BaseActivity<HistoryPresenter2> implements HistoryScreen {

	/**
	 * Maps layout ids to views already found. The code here only adds entries, filled lazily by
	 * findViewCached.
	 */
	public Map<Integer, View> viewCache = new LinkedHashMap<>();
	/**
	 * The default locale's short date style, built once per instance and shared by both date
	 * labels.
	 */
	private final DateFormat dateFormat;

	public FilterActivity() {
		dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	}

	@Override
	protected HistoryPresenter2 createPresenter() {
		final Intent intent = getIntent();
		// Falls back to -1 when the launching intent carries no "id" extra.
		final int index = intent.getIntExtra("id", -1);
		return new HistoryPresenter2(index);
	}

	@Override
	public void showTitle(String name) {
		((TextInputEditText) findViewCached(R.id.nameInput)).setText(name);
	}

	@Override
	public void showMessage(String moves) {
		((TextInputEditText) findViewCached(R.id.movesInput)).setText(moves);
	}

	/**
	 * Each type switch follows one bit from 1 to 13. For example, 0x14 (bits 2 and 4) checks only
	 * typeBit2Switch and typeBit4Switch, and 1 checks all fourteen switches. setChecked does not
	 * fire the OnClickListeners from setupSwitchClicks, so this mirroring sends nothing back to
	 * the presenter.
	 */
	@Override
	public void showCount(int flags) {
		// Bit 0 checks every type switch
		final int all = flags & 1;
		((SwitchCompat) findViewCached(R.id.allTypesSwitch)).setChecked(all != 0);
		((SwitchCompat) findViewCached(R.id.typeBit1Switch)).setChecked((flags & 2 | all) != 0);
		((SwitchCompat) findViewCached(R.id.typeBit2Switch)).setChecked((flags & 4 | all) != 0);
		((SwitchCompat) findViewCached(R.id.typeBit3Switch)).setChecked((flags & 8 | all) != 0);
		((SwitchCompat) findViewCached(R.id.typeBit4Switch)).setChecked((flags & 0x10 | all) != 0);
		((SwitchCompat) findViewCached(R.id.typeBit5Switch)).setChecked((flags & 0x20 | all) != 0);
		((SwitchCompat) findViewCached(R.id.typeBit6Switch)).setChecked((flags & 0x40 | all) != 0);
		((SwitchCompat) findViewCached(R.id.typeBit7Switch)).setChecked((flags & 0x80 | all) != 0);
		((SwitchCompat) findViewCached(R.id.typeBit13Switch)).setChecked((flags & 0x2000 | all) != 0);
		((SwitchCompat) findViewCached(R.id.typeBit10Switch)).setChecked((flags & 0x400 | all) != 0);
		((SwitchCompat) findViewCached(R.id.typeBit11Switch)).setChecked((flags & 0x800 | all) != 0);
		((SwitchCompat) findViewCached(R.id.typeBit12Switch)).setChecked((flags & 0x1000 | all) != 0);
		((SwitchCompat) findViewCached(R.id.typeBit8Switch)).setChecked((flags & 0x100 | all) != 0);
		((SwitchCompat) findViewCached(R.id.typeBit9Switch)).setChecked((flags & 0x200 | all) != 0);
	}

	/**
	 * Bits 0 to 3 map one to one onto the four filter switches, and higher bits are ignored. For
	 * example, 5 checks filterBit0Switch and filterBit2Switch.
	 */
	@Override
	public void setFilter(int flags) {
		((SwitchCompat) findViewCached(R.id.filterBit0Switch)).setChecked((flags & 1) != 0);
		((SwitchCompat) findViewCached(R.id.filterBit1Switch)).setChecked((flags & 2) != 0);
		((SwitchCompat) findViewCached(R.id.filterBit3Switch)).setChecked((flags & 8) != 0);
		((SwitchCompat) findViewCached(R.id.filterBit2Switch)).setChecked((flags & 4) != 0);
	}

	/**
	 * A null bound shows the missing string. Otherwise the epoch-millisecond value is formatted in
	 * the short date style.
	 */
	@Override
	public void showDateRange(Long startTime, Long endTime) {
		((TextView) findViewCached(R.id.startDateText)).setText(startTime == null ? getString(R.string.missing) : dateFormat.format(new Date(startTime)));
		((TextView) findViewCached(R.id.endDateText)).setText(endTime == null ? getString(R.string.missing) : dateFormat.format(new Date(endTime)));
	}

	@Override
	public void showProgress(int i) {
		// The presenter's value becomes the result the caller receives, and the screen then closes
		// itself.
		setResult(i);
		finish();
	}

	@Override
	public void setFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
		((SwitchCompat) findViewCached(R.id.firstFlagSwitch)).setChecked(firstFlag);
		((SwitchCompat) findViewCached(R.id.secondFlagSwitch)).setChecked(secondFlag);
		((SwitchCompat) findViewCached(R.id.thirdFlagSwitch)).setChecked(thirdFlag);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_history);

		// Kotlin default-argument bridge: the boolean argument takes its default value
		ThemedActivity.initDefaultToolbar$default(this, R.string.filter, false, 2, null);

		// Defaults the result to 0, Activity.RESULT_CANCELED, so leaving by back or the toolbar
		// before showProgress runs reports 0.
		setResult(0);

		((AppCompatButton) findViewCached(R.id.applyButton)).setOnClickListener(v -> {
			// Both fields are read when the button is clicked, not cached earlier.
			getPresenter().saveGame(String.valueOf(((TextInputEditText) findViewCached(R.id.nameInput)).getText()),
					String.valueOf(((TextInputEditText) findViewCached(R.id.movesInput)).getText()));
		});

		// The click target is the icon's parent rather than the icon. If that parent is not a
		// View, such as the window root, no toggle listener is set.
		final ViewParent toggleParent = ((ImageView) findViewCached(R.id.typesExpandIcon)).getParent();
		final View visibilityToggle = toggleParent instanceof View ? (View) toggleParent : null;
		if (visibilityToggle != null) {
			// The icon's selected flag holds whether the type switches are shown, so each click
			// passes its inverse.
			visibilityToggle.setOnClickListener(v -> setDetailsVisible(!((ImageView) findViewCached(R.id.typesExpandIcon)).isSelected()));
		}

		final ViewParent expandParent = ((ImageView) findViewCached(R.id.filtersExpandIcon)).getParent();
		final View expandIntroduction = expandParent instanceof View ? (View) expandParent : null;
		if (expandIntroduction != null) {
			// Same pattern as the type section, but for the four filter switches.
			expandIntroduction.setOnClickListener(v -> setSubDetailsVisible(!((ImageView) findViewCached(R.id.filtersExpandIcon)).isSelected()));
		}

		setupSwitchClicks();
		setupDateClicks();
	}

	/**
	 * Each label opens a date picker seeded from the presenter's current bound, or from the
	 * current date when that bound is null. Each click gets a fresh Calendar, which its callback
	 * mutates.
	 */
	private void setupDateClicks() {
		((TextView) findViewCached(R.id.startDateText)).setOnClickListener(v -> {
			final Calendar calendar = Calendar.getInstance();
			final Long startTime = getPresenter().getStartTime();
			if (startTime != null) {
				calendar.setTimeInMillis(startTime);
			}
			new DatePickerDialog(FilterActivity.this,
					(v1, y, m, d) -> {
						// DatePickerDialog and Calendar both count months from 0, so the picked
						// month passes straight through. The start bound is midnight at the start
						// of the chosen day in the default time zone.
						calendar.set(y, m, d, 0, 0, 0);
						// The six-field Calendar.set leaves the milliseconds from getInstance
						// untouched, so they are zeroed separately.
						calendar.set(Calendar.MILLISECOND, 0);
						getPresenter().setStartTime(calendar.getTimeInMillis());
					},
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
		});
		((TextView) findViewCached(R.id.endDateText)).setOnClickListener(v -> {
			final Calendar calendar = Calendar.getInstance();
			final Long endTime = getPresenter().getEndTime();
			if (endTime != null) {
				calendar.setTimeInMillis(endTime);
			}
			new DatePickerDialog(FilterActivity.this,
					(v1, y, m, d) -> {
						// The end bound is the chosen day's last second, 23:59:59, so records from
						// that day fall inside the range.
						calendar.set(y, m, d, 23, 59, 59);
						calendar.set(Calendar.MILLISECOND, 0);
						getPresenter().setEndTime(calendar.getTimeInMillis());
					},
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
		});
	}

	/**
	 * A switch toggles itself before its click listener runs, so each listener forwards the new
	 * checked state. The setter is named for the bit's value, so typeBit3Switch (bit 3) calls
	 * setTypeBit8 because 1 << 3 is 8. Listing order does not follow bit order.
	 */
	private void setupSwitchClicks() {
		((SwitchCompat) findViewCached(R.id.allTypesSwitch)).setOnClickListener(v -> getPresenter().setAnyType(((SwitchCompat) findViewCached(R.id.allTypesSwitch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.typeBit1Switch)).setOnClickListener(v -> getPresenter().setTypeBit2(((SwitchCompat) findViewCached(R.id.typeBit1Switch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.typeBit2Switch)).setOnClickListener(v -> getPresenter().setTypeBit4(((SwitchCompat) findViewCached(R.id.typeBit2Switch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.typeBit3Switch)).setOnClickListener(v -> getPresenter().setTypeBit8(((SwitchCompat) findViewCached(R.id.typeBit3Switch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.typeBit4Switch)).setOnClickListener(v -> getPresenter().setTypeBit16(((SwitchCompat) findViewCached(R.id.typeBit4Switch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.typeBit5Switch)).setOnClickListener(v -> getPresenter().setTypeBit32(((SwitchCompat) findViewCached(R.id.typeBit5Switch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.typeBit6Switch)).setOnClickListener(v -> getPresenter().setTypeBit64(((SwitchCompat) findViewCached(R.id.typeBit6Switch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.typeBit7Switch)).setOnClickListener(v -> getPresenter().setTypeBit128(((SwitchCompat) findViewCached(R.id.typeBit7Switch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.typeBit13Switch)).setOnClickListener(v -> getPresenter().setTypeBit8192(((SwitchCompat) findViewCached(R.id.typeBit13Switch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.typeBit10Switch)).setOnClickListener(v -> getPresenter().setTypeBit1024(((SwitchCompat) findViewCached(R.id.typeBit10Switch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.typeBit11Switch)).setOnClickListener(v -> getPresenter().setTypeBit2048(((SwitchCompat) findViewCached(R.id.typeBit11Switch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.typeBit12Switch)).setOnClickListener(v -> getPresenter().setTypeBit4096(((SwitchCompat) findViewCached(R.id.typeBit12Switch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.typeBit8Switch)).setOnClickListener(v -> getPresenter().setTypeBit256(((SwitchCompat) findViewCached(R.id.typeBit8Switch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.typeBit9Switch)).setOnClickListener(v -> getPresenter().setTypeBit512(((SwitchCompat) findViewCached(R.id.typeBit9Switch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.filterBit0Switch)).setOnClickListener(v -> getPresenter().setAiBit1(((SwitchCompat) findViewCached(R.id.filterBit0Switch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.filterBit1Switch)).setOnClickListener(v -> getPresenter().setAiBit2(((SwitchCompat) findViewCached(R.id.filterBit1Switch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.filterBit3Switch)).setOnClickListener(v -> getPresenter().setAiBit8(((SwitchCompat) findViewCached(R.id.filterBit3Switch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.filterBit2Switch)).setOnClickListener(v -> getPresenter().setAiBit4(((SwitchCompat) findViewCached(R.id.filterBit2Switch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.firstFlagSwitch)).setOnClickListener(v -> getPresenter().setMultiplayer(((SwitchCompat) findViewCached(R.id.firstFlagSwitch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.secondFlagSwitch)).setOnClickListener(v -> getPresenter().setCustomPosition(((SwitchCompat) findViewCached(R.id.secondFlagSwitch)).isChecked()));
		((SwitchCompat) findViewCached(R.id.thirdFlagSwitch)).setOnClickListener(v -> getPresenter().setInverse(((SwitchCompat) findViewCached(R.id.thirdFlagSwitch)).isChecked()));
	}

	/**
	 * Stores the state in the icon's selected flag first, which the header listener reads for the
	 * next toggle. GONE also frees the hidden switches' layout space.
	 */
	private void setDetailsVisible(boolean visible) {
		((ImageView) findViewCached(R.id.typesExpandIcon)).setSelected(visible);
		final int visibility = visible ? View.VISIBLE : View.GONE;
		((SwitchCompat) findViewCached(R.id.allTypesSwitch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(R.id.typeBit1Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(R.id.typeBit2Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(R.id.typeBit3Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(R.id.typeBit4Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(R.id.typeBit5Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(R.id.typeBit6Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(R.id.typeBit7Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(R.id.typeBit13Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(R.id.typeBit10Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(R.id.typeBit11Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(R.id.typeBit12Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(R.id.typeBit8Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(R.id.typeBit9Switch)).setVisibility(visibility);
	}

	/**
	 * Same scheme as setDetailsVisible, for the filters section and its expand icon.
	 */
	private void setSubDetailsVisible(boolean visible) {
		((ImageView) findViewCached(R.id.filtersExpandIcon)).setSelected(visible);
		final int visibility = visible ? View.VISIBLE : View.GONE;
		((SwitchCompat) findViewCached(R.id.filterBit0Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(R.id.filterBit1Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(R.id.filterBit3Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(R.id.filterBit2Switch)).setVisibility(visibility);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Attach here pairs with detach in onPause, so the presenter holds this view only while
		// the screen is resumed.
		getPresenter().attachView(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPresenter().detachView(this);
	}

	/**
	 * Checks the cache first, then falls back to findViewById. A null result is not stored, so an
	 * absent id is searched again on every call. Callers cast the result directly, so the id must
	 * name a view of the expected type.
	 */
	public View findViewCached(int id) {
		View view = viewCache.get(id);
		if (view == null) {
			view = findViewById(id);
			if (view != null) {
				viewCache.put(id, view);
			}
		}
		return view;
	}
}
