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
	 * Views are cached by resource id and filled lazily by findViewCached.
	 */
	public Map<Integer, View> viewCache = new LinkedHashMap<>();
	/**
	 * The short date format is created once and uses the default locale at construction time.
	 */
	private final DateFormat dateFormat;

	public FilterActivity() {
		dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	}

	@Override
	protected HistoryPresenter2 createPresenter() {
		final Intent intent = getIntent();
		// When the launching intent has no "id" extra, -1 is passed to the presenter.
		final int index = intent.getIntExtra("id", -1);
		return new HistoryPresenter2(index);
	}

	@Override
	public void showTitle(String name) {
		((TextInputEditText) findViewCached(ResourceIds.nameInput)).setText(name);
	}

	@Override
	public void showMessage(String moves) {
		((TextInputEditText) findViewCached(ResourceIds.movesInput)).setText(moves);
	}

	/**
	 * Each type switch is matched by its own mask, not by call order. For example, flags 0x0A
	 * checks typeBit1 (2) and typeBit3 (8). Flags 1 checks every switch, whatever the other bits
	 * are.
	 */
	@Override
	public void showCount(int flags) {
		// Bit 0 checks every type switch
		final int all = flags & 1;
		((SwitchCompat) findViewCached(ResourceIds.allTypesSwitch)).setChecked(all != 0);
		((SwitchCompat) findViewCached(ResourceIds.typeBit1Switch)).setChecked((flags & 2 | all) != 0);
		((SwitchCompat) findViewCached(ResourceIds.typeBit2Switch)).setChecked((flags & 4 | all) != 0);
		((SwitchCompat) findViewCached(ResourceIds.typeBit3Switch)).setChecked((flags & 8 | all) != 0);
		((SwitchCompat) findViewCached(ResourceIds.typeBit4Switch)).setChecked((flags & 0x10 | all) != 0);
		((SwitchCompat) findViewCached(ResourceIds.typeBit5Switch)).setChecked((flags & 0x20 | all) != 0);
		((SwitchCompat) findViewCached(ResourceIds.typeBit6Switch)).setChecked((flags & 0x40 | all) != 0);
		((SwitchCompat) findViewCached(ResourceIds.typeBit7Switch)).setChecked((flags & 0x80 | all) != 0);
		((SwitchCompat) findViewCached(ResourceIds.typeBit13Switch)).setChecked((flags & 0x2000 | all) != 0);
		((SwitchCompat) findViewCached(ResourceIds.typeBit10Switch)).setChecked((flags & 0x400 | all) != 0);
		((SwitchCompat) findViewCached(ResourceIds.typeBit11Switch)).setChecked((flags & 0x800 | all) != 0);
		((SwitchCompat) findViewCached(ResourceIds.typeBit12Switch)).setChecked((flags & 0x1000 | all) != 0);
		((SwitchCompat) findViewCached(ResourceIds.typeBit8Switch)).setChecked((flags & 0x100 | all) != 0);
		((SwitchCompat) findViewCached(ResourceIds.typeBit9Switch)).setChecked((flags & 0x200 | all) != 0);
	}

	/**
	 * Bits 0 to 3 map one to one onto the four filter switches. For example, flags 5 checks
	 * filterBit0 and filterBit2.
	 */
	@Override
	public void setFilter(int flags) {
		((SwitchCompat) findViewCached(ResourceIds.filterBit0Switch)).setChecked((flags & 1) != 0);
		((SwitchCompat) findViewCached(ResourceIds.filterBit1Switch)).setChecked((flags & 2) != 0);
		((SwitchCompat) findViewCached(ResourceIds.filterBit3Switch)).setChecked((flags & 8) != 0);
		((SwitchCompat) findViewCached(ResourceIds.filterBit2Switch)).setChecked((flags & 4) != 0);
	}

	/**
	 * A null bound shows the "missing" text. Otherwise the bound is shown as a short date in the
	 * default locale.
	 */
	@Override
	public void showDateRange(Long startTime, Long endTime) {
		((TextView) findViewCached(ResourceIds.startDateText)).setText(startTime == null ? getString(R.string.missing) : dateFormat.format(new Date(startTime)));
		((TextView) findViewCached(ResourceIds.endDateText)).setText(endTime == null ? getString(R.string.missing) : dateFormat.format(new Date(endTime)));
	}

	/**
	 * The presenter's value becomes the activity result, and the screen closes at once.
	 */
	@Override
	public void showProgress(int i) {
		setResult(i);
		finish();
	}

	@Override
	public void setFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
		((SwitchCompat) findViewCached(ResourceIds.firstFlagSwitch)).setChecked(firstFlag);
		((SwitchCompat) findViewCached(ResourceIds.secondFlagSwitch)).setChecked(secondFlag);
		((SwitchCompat) findViewCached(ResourceIds.thirdFlagSwitch)).setChecked(thirdFlag);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before any findViewCached call, since lookups find nothing until the
		// layout is inflated.
		setContentView(R.layout.filter_history);

		// Kotlin default-argument bridge: the boolean argument takes its default value
		ThemedActivity.initDefaultToolbar$default(this, R.string.filter, false, 2, null);

		// The result defaults to 0, which is RESULT_CANCELED, so leaving without applying reports
		// a cancel. showProgress replaces it.
		setResult(0);

		((AppCompatButton) findViewCached(ResourceIds.applyButton)).setOnClickListener(v -> {
			getPresenter().saveGame(String.valueOf(((TextInputEditText) findViewCached(ResourceIds.nameInput)).getText()),
					String.valueOf(((TextInputEditText) findViewCached(ResourceIds.movesInput)).getText()));
		});

		// The listener goes on the icon's parent, so the whole header row toggles. If the parent
		// is not a View, no toggle is installed.
		final ViewParent toggleParent = ((ImageView) findViewCached(ResourceIds.typesExpandIcon)).getParent();
		final View visibilityToggle = toggleParent instanceof View ? (View) toggleParent : null;
		if (visibilityToggle != null) {
			// The icon's selected state is the only record of whether the section is open. The
			// click inverts it.
			visibilityToggle.setOnClickListener(v -> setDetailsVisible(!((ImageView) findViewCached(ResourceIds.typesExpandIcon)).isSelected()));
		}

		final ViewParent expandParent = ((ImageView) findViewCached(ResourceIds.filtersExpandIcon)).getParent();
		final View expandIntroduction = expandParent instanceof View ? (View) expandParent : null;
		if (expandIntroduction != null) {
			expandIntroduction.setOnClickListener(v -> setSubDetailsVisible(!((ImageView) findViewCached(ResourceIds.filtersExpandIcon)).isSelected()));
		}

		setupSwitchClicks();
		setupDateClicks();
	}

	private void setupDateClicks() {
		((TextView) findViewCached(ResourceIds.startDateText)).setOnClickListener(v -> {
			final Calendar calendar = Calendar.getInstance();
			final Long startTime = getPresenter().getStartTime();
			// Without a stored start time, the picker opens on today.
			if (startTime != null) {
				calendar.setTimeInMillis(startTime);
			}
			new DatePickerDialog(FilterActivity.this,
					(v1, y, m, d) -> {
						// Hour, minute and second are set to 00:00:00 in the device time zone, so
						// the range begins at the start of the chosen day.
						calendar.set(y, m, d, 0, 0, 0);
						getPresenter().setStartTime(calendar.getTimeInMillis());
					},
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
		});
		((TextView) findViewCached(ResourceIds.endDateText)).setOnClickListener(v -> {
			final Calendar calendar = Calendar.getInstance();
			final Long endTime = getPresenter().getEndTime();
			if (endTime != null) {
				calendar.setTimeInMillis(endTime);
			}
			new DatePickerDialog(FilterActivity.this,
					(v1, y, m, d) -> {
						// Hour, minute and second are set to 23:59:59, so the chosen end day is
						// included in the range.
						calendar.set(y, m, d, 23, 59, 59);
						getPresenter().setEndTime(calendar.getTimeInMillis());
					},
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
		});
	}

	/**
	 * Click listeners fire only on user clicks, not on setChecked, so the presenter's own updates
	 * in showCount and setFilter never echo back. By the time the listener runs, the click has
	 * already toggled the switch, so isChecked is the new state.
	 */
	private void setupSwitchClicks() {
		((SwitchCompat) findViewCached(ResourceIds.allTypesSwitch)).setOnClickListener(v -> getPresenter().setAllTypes(((SwitchCompat) findViewCached(ResourceIds.allTypesSwitch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.typeBit1Switch)).setOnClickListener(v -> getPresenter().setTypeBit1(((SwitchCompat) findViewCached(ResourceIds.typeBit1Switch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.typeBit2Switch)).setOnClickListener(v -> getPresenter().setTypeBit2(((SwitchCompat) findViewCached(ResourceIds.typeBit2Switch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.typeBit3Switch)).setOnClickListener(v -> getPresenter().setTypeBit3(((SwitchCompat) findViewCached(ResourceIds.typeBit3Switch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.typeBit4Switch)).setOnClickListener(v -> getPresenter().setTypeBit4(((SwitchCompat) findViewCached(ResourceIds.typeBit4Switch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.typeBit5Switch)).setOnClickListener(v -> getPresenter().setTypeBit5(((SwitchCompat) findViewCached(ResourceIds.typeBit5Switch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.typeBit6Switch)).setOnClickListener(v -> getPresenter().setTypeBit6(((SwitchCompat) findViewCached(ResourceIds.typeBit6Switch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.typeBit7Switch)).setOnClickListener(v -> getPresenter().setTypeBit7(((SwitchCompat) findViewCached(ResourceIds.typeBit7Switch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.typeBit13Switch)).setOnClickListener(v -> getPresenter().setTypeBit13(((SwitchCompat) findViewCached(ResourceIds.typeBit13Switch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.typeBit10Switch)).setOnClickListener(v -> getPresenter().setTypeBit10(((SwitchCompat) findViewCached(ResourceIds.typeBit10Switch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.typeBit11Switch)).setOnClickListener(v -> getPresenter().setTypeBit11(((SwitchCompat) findViewCached(ResourceIds.typeBit11Switch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.typeBit12Switch)).setOnClickListener(v -> getPresenter().setTypeBit12(((SwitchCompat) findViewCached(ResourceIds.typeBit12Switch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.typeBit8Switch)).setOnClickListener(v -> getPresenter().setTypeBit8(((SwitchCompat) findViewCached(ResourceIds.typeBit8Switch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.typeBit9Switch)).setOnClickListener(v -> getPresenter().setTypeBit9(((SwitchCompat) findViewCached(ResourceIds.typeBit9Switch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.filterBit0Switch)).setOnClickListener(v -> getPresenter().setFilterBit0(((SwitchCompat) findViewCached(ResourceIds.filterBit0Switch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.filterBit1Switch)).setOnClickListener(v -> getPresenter().setFilterBit1(((SwitchCompat) findViewCached(ResourceIds.filterBit1Switch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.filterBit3Switch)).setOnClickListener(v -> getPresenter().setFilterBit3(((SwitchCompat) findViewCached(ResourceIds.filterBit3Switch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.filterBit2Switch)).setOnClickListener(v -> getPresenter().setFilterBit2(((SwitchCompat) findViewCached(ResourceIds.filterBit2Switch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.firstFlagSwitch)).setOnClickListener(v -> getPresenter().setFirstFlag(((SwitchCompat) findViewCached(ResourceIds.firstFlagSwitch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.secondFlagSwitch)).setOnClickListener(v -> getPresenter().setSecondFlag(((SwitchCompat) findViewCached(ResourceIds.secondFlagSwitch)).isChecked()));
		((SwitchCompat) findViewCached(ResourceIds.thirdFlagSwitch)).setOnClickListener(v -> getPresenter().setThirdFlag(((SwitchCompat) findViewCached(ResourceIds.thirdFlagSwitch)).isChecked()));
	}

	/**
	 * GONE rather than INVISIBLE is used, so hidden switches take no space in the layout.
	 */
	private void setDetailsVisible(boolean visible) {
		((ImageView) findViewCached(ResourceIds.typesExpandIcon)).setSelected(visible);
		final int visibility = visible ? View.VISIBLE : View.GONE;
		((SwitchCompat) findViewCached(ResourceIds.allTypesSwitch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(ResourceIds.typeBit1Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(ResourceIds.typeBit2Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(ResourceIds.typeBit3Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(ResourceIds.typeBit4Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(ResourceIds.typeBit5Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(ResourceIds.typeBit6Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(ResourceIds.typeBit7Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(ResourceIds.typeBit13Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(ResourceIds.typeBit10Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(ResourceIds.typeBit11Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(ResourceIds.typeBit12Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(ResourceIds.typeBit8Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(ResourceIds.typeBit9Switch)).setVisibility(visibility);
	}

	private void setSubDetailsVisible(boolean visible) {
		((ImageView) findViewCached(ResourceIds.filtersExpandIcon)).setSelected(visible);
		final int visibility = visible ? View.VISIBLE : View.GONE;
		((SwitchCompat) findViewCached(ResourceIds.filterBit0Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(ResourceIds.filterBit1Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(ResourceIds.filterBit3Switch)).setVisibility(visibility);
		((SwitchCompat) findViewCached(ResourceIds.filterBit2Switch)).setVisibility(visibility);
	}

	/**
	 * The presenter talks to this screen only while it is resumed. It is attached here and
	 * detached in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getPresenter().attachView(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPresenter().detachView(this);
	}

	/**
	 * Only successful lookups are cached, so an id missing from the layout returns null and is
	 * looked up again on every call.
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
