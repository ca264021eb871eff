package cab.shashki.app.ui.boardcolors;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;
import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.ResourceIds;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.ui.UiUtils;
import cab.shashki.app.ui.imagebuilder.BoardBuilderActivity;

import com.caverock.androidsvg.SVG;

import h.a.a0.Schedulers;
import h.a.f_2;
import h.a.t.b.AndroidSchedulers;
import h.a.u.CompositeDisposable;
import h.a.u.Disposable;
import h.a.z.DisposableKt;

import j.d0.StringsKt;
import j.t.CollectionsKt;
import j.u.ComparisonsKt;
import j.y.c.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Preference dialog for picking a board. The keys "0" and "1" belong to the two radio buttons; any
 * other key is the file name of a board image in filesDir/board.
 */
public final class BoardPickerDialog extends PreferenceDialogFragmentCompat {
	public static final Factory FACTORY = new Factory(null);
	private final List<BoardItem> items = new ArrayList<>();
	private final CompositeDisposable disposables = new CompositeDisposable();
	private RecyclerView recyclerView;
	private BoardAdapter adapter;
	private RadioButton defaultRadio;
	private RadioButton simpleRadio;
	private boolean colorsEnabled = true;
	/**
	 * Starts as "1", the value this dialog falls back to whenever custom boards are unavailable or
	 * the selected board is deleted.
	 */
	private String selectedKey = "1";
	public Map<Integer, View> viewCache = new LinkedHashMap<>();

	private static final void onDefaultClicked(final BoardPickerDialog dialog, final View view) {
		dialog.selectBoard("0");
	}

	private static final void onSimpleClicked(final BoardPickerDialog dialog, final View view) {
		dialog.selectBoard("1");
	}

	private static final void onColorsClicked(final BoardPickerDialog dialog, final View view) {
		dialog.showColorsDialog();
	}

	private final void showColorsDialog() {
		final UiUtils uiUtils = UiUtils.INSTANCE;
		final Context context = G0();
		final Bundle arguments = E0();
		final String key = g1(uiUtils.isDarkTheme(context, arguments == null ? null : arguments.getString("theme"))
				? R.string.key_dark_board_colors : R.string.key_board_colors);
		final BoardColorsDialog colorsDialog = BoardColorsDialog.FACTORY.newInstance(key);
		final Fragment target = i1();
		if (target != null) {
			colorsDialog.c3(target, 0);
		}
		colorsDialog.y3(U0(), "COLOR_TAG");
	}

	/**
	 * Returns early without clearing items when there is no files dir or no board folder.
	 * Otherwise items is emptied first, so repeated calls don't duplicate entries.
	 */
	private final void loadBoards() {
		final Context context = G0();
		final File filesDir;
		if (context == null) {
			filesDir = null;
		} else {
			filesDir = context.getFilesDir();
		}
		if (filesDir == null) {
			return;
		}
		final File boardDir = new File(filesDir, "board");
		if (!boardDir.exists()) {
			return;
		}
		items.clear();
		final File[] files = boardDir.listFiles((dir, name) -> isBoardFile(dir, name));
		if (files != null) {
			for (final File file : files) {
				final BoardPickerDialog dialog = this;
				// Each file is decoded off the main thread, and the result is added to items on
				// the main thread. Results arrive in any order, so onBoardLoaded re-sorts the
				// list.
				final Disposable disposable = f_2.J(file).Y(Schedulers.c()).K(it -> loadBoardItem(dialog, file, it)).L(AndroidSchedulers.a())
						.U(item -> onBoardLoaded(dialog, item), Throwable::printStackTrace);
				DisposableKt.a(disposable, disposables);
			}
		}
	}

	private static final boolean isBoardFile(final File dir, final String name) {
		return StringsKt.m(name, ".png", false, 2, null) || StringsKt.m(name, ".svg", false, 2, null);
	}

	/**
	 * Exceptions are rethrown unchecked so they reach the subscriber's error handler, which only
	 * prints them. A board that fails to decode is simply left out of the list.
	 */
	private static final BoardItem loadBoardItem(final BoardPickerDialog dialog, final File file, final File it) {
		try {
			final String name = it.getName();
			if (StringsKt.m(name, ".svg", false, 2, null)) {
				// Vector boards are rendered into a 128x128 preview bitmap
				final Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
				final Canvas canvas = new Canvas(bitmap);
				canvas.drawARGB(0, 0, 0, 0);
				canvas.drawPicture(SVG.h(new FileInputStream(it)).n(), new Rect(0, 0, 128, 128));
				final Resources resources = dialog.a1();
				final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
				return new BoardItem(drawable, file.getName());
			}
			final Drawable drawable;
			// ImageDecoder exists only from API 28; older devices use BitmapFactory.
			if (Build.VERSION.SDK_INT >= 28) {
				final ImageDecoder.Source source = ImageDecoder.createSource(file);
				drawable = ImageDecoder.decodeDrawable(source);
			} else {
				final Resources resources = dialog.a1();
				final String absolutePath = file.getAbsolutePath();
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.outWidth = 128;
				options.outHeight = 128;
				final Bitmap bitmap = BitmapFactory.decodeFile(absolutePath, options);
				drawable = new BitmapDrawable(resources, bitmap);
			}
			return new BoardItem(drawable, file.getName());
		} catch (final Throwable thrown) {
			// The return value is never used; rethrow always throws.
			throw rethrow(thrown);
		}
	}

	/**
	 * Items are sorted by name after every arrival so the list order doesn't depend on which
	 * decode finished first. Adapter position n always maps to items[n - 1].
	 */
	private static final void onBoardLoaded(final BoardPickerDialog dialog, final BoardItem item) {
		final List<BoardItem> boards = dialog.items;
		boards.add(item);
		if (boards.size() > 1) {
			CollectionsKt.l(boards, new Comparator<BoardItem>() {
				@Override
				public final int compare(final BoardItem first, final BoardItem second) {
					return ComparisonsKt.c(first.getName(), second.getName());
				}
			});
		}
		// Full refresh: positions and the selection highlight may both shift after sorting.
		dialog.adapter.o();
	}

	/**
	 * Single entry point for changing the selection. It keeps both radios and the list highlight
	 * consistent with selectedKey.
	 */
	private final void selectBoard(final String key) {
		selectedKey = key;
		defaultRadio.setChecked(Intrinsics.a(key, "0"));
		simpleRadio.setChecked(Intrinsics.a(key, "1"));
		// Whole list is rebound so the old and new highlighted tiles both update.
		adapter.o();
	}

	@Override
	protected void B3(final View view) {
		super.B3(view);
		adapter = new BoardAdapter();
		defaultRadio = (AppCompatRadioButton) view.findViewById(ResourceIds.r_default);
		simpleRadio = (AppCompatRadioButton) view.findViewById(ResourceIds.r_simple);
		final BoardPickerDialog dialog = this;
		defaultRadio.setOnClickListener(v -> onDefaultClicked(dialog, v));
		simpleRadio.setOnClickListener(v -> onSimpleClicked(dialog, v));
		recyclerView = (RecyclerView) view.findViewById(ResourceIds.list);
		((ImageView) view.findViewById(ResourceIds.colors)).setOnClickListener(v -> onColorsClicked(dialog, v));
		final Fragment target = i1();
		final DialogPreference.TargetFragment targetFragment;
		if (target instanceof DialogPreference.TargetFragment) {
			targetFragment = (DialogPreference.TargetFragment) target;
		} else {
			targetFragment = null;
		}
		String type;
		ListPreference typePreference;
		if (targetFragment != null && (typePreference = (ListPreference) targetFragment.h(g1(R.string.key_type))) != null) {
			type = typePreference.R0();
		} else {
			type = null;
		}
		// Whether the engine type supports a custom board decides the whole dialog. If it does
		// not, the list gets no adapter, the choice is forced to "1", and both radios are
		// disabled.
		final boolean enabled = colorsEnabled = EngineRegistry.INSTANCE.supportsCustomBoard(type);
		// Used when the preference has no stored value.
		String selected = "1";
		if (enabled) {
			recyclerView.setAdapter(adapter);
			final DialogPreference preference = z3();
			ListPreference listPreference = null;
			if (preference instanceof ListPreference) {
				listPreference = (ListPreference) preference;
			}
			if (listPreference != null) {
				final String value = listPreference.R0();
				if (value != null) {
					selected = value;
				}
			}
			selectBoard(selected);
		} else {
			selectBoard("1");
			defaultRadio.setEnabled(false);
			simpleRadio.setEnabled(false);
		}
	}

	@Override
	protected View C3(final Context context) {
		return LayoutInflater.from(context).inflate(R.layout.board_dialog, null);
	}

	@Override
	public void D3(final boolean positiveResult) {
		// Pending board loads are disposed before anything else, so none of them touches the
		// adapter after the dialog closes.
		disposables.d();
		// Nothing is persisted when custom boards are unsupported, even on a positive result.
		if (positiveResult && colorsEnabled) {
			final DialogPreference preference = z3();
			final ListPreference listPreference;
			if (preference instanceof ListPreference) {
				listPreference = (ListPreference) preference;
			} else {
				listPreference = null;
			}
			if (listPreference != null) {
				listPreference.T0(selectedKey);
			}
		}
	}

	public void clearViewCache() {
		viewCache.clear();
	}

	@Override
	public void O1() {
		super.O1();
		clearViewCache();
	}

	@Override
	public void c2() {
		super.c2();
		loadBoards();
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static final class Factory {
		private Factory() {
		}

		/**
		 * theme may be null; showColorsDialog passes whatever is stored here to isDarkTheme.
		 */
		public final BoardPickerDialog newInstance(final String key, final String theme) {
			j.y.c.Intrinsics.e(key, "key");
			final BoardPickerDialog boardChooseDialog = new BoardPickerDialog();
			final Bundle bundle = new Bundle(1);
			bundle.putString("key", key);
			bundle.putString("theme", theme);
			boardChooseDialog.T2(bundle);
			return boardChooseDialog;
		}

		public Factory(final j.y.c.DefaultConstructorMarker marker) {
			this();
		}
	}

	/**
	 * Board tile model. name is the file name and doubles as the preference value.
	 */
	public static final class BoardItem {
		private Drawable drawable;
		private String name;

		public BoardItem(final Drawable drawable, final String name) {
			j.y.c.Intrinsics.e(drawable, "drawable");
			j.y.c.Intrinsics.e(name, "name");
			this.drawable = drawable;
			this.name = name;
		}

		public final Drawable getDrawable() {
			return this.drawable;
		}

		public final String getName() {
			return this.name;
		}

		@Override
		public boolean equals(final Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof BoardPickerDialog.BoardItem)) {
				return false;
			}
			final BoardPickerDialog.BoardItem that = (BoardPickerDialog.BoardItem)other;
			// Equality includes the drawable, so two items with the same name but separate
			// drawables are unequal.
			return j.y.c.Intrinsics.a(this.drawable, that.drawable) && j.y.c.Intrinsics.a(this.name, that.name);
		}

		@Override
		public int hashCode() {
			return this.drawable.hashCode() * 31 + this.name.hashCode();
		}

		@Override
		public String toString() {
			return "BoardItem(drawable=" + this.drawable + ", name=" + this.name + ")";
		}
	}

	private static final class BoardViewHolder extends RecyclerView.ViewHolder {
		private final ImageView imageView;

		public BoardViewHolder(final View view) {
			super(view);
			final View viewById = view.findViewById(ResourceIds.image);
			j.y.c.Intrinsics.d(viewById, "view.image");
			this.imageView = (ImageView)viewById;
		}

		public final ImageView getImage() {
			return this.imageView;
		}
	}

	// Position 0 is the "add board" tile, the boards follow it
	private final class BoardAdapter extends RecyclerView.Adapter<BoardPickerDialog.BoardViewHolder> {
		public BoardAdapter() {
			F(true);
		}

		private void onItemClicked(final int position, final BoardPickerDialog dialog, final BoardPickerDialog.BoardItem item, final View view) {
			// Boards are selected by file name. Position 0 opens the board builder instead.
			if (position != 0) {
				final String name;
				if (item == null) {
					name = null;
				} else {
					name = item.getName();
				}
				if (name == null) {
					return;
				}
				dialog.selectBoard(name);
			} else {
				dialog.d3(new Intent(dialog.G0(), BoardBuilderActivity.class));
			}
		}

		/**
		 * Long press deletes a board. The event counts as consumed only if the file was actually
		 * deleted.
		 */
		private boolean onItemLongClicked(final int position, final BoardPickerDialog.BoardItem item, final BoardPickerDialog dialog,
				final BoardAdapter boardAdapter, final View view) {
			if (position != 0 && item != null) {
				final String name = item.getName();
				if (name != null) {
					final Context context = dialog.G0();
					final File filesDir;
					if (context == null) {
						filesDir = null;
					} else {
						filesDir = context.getFilesDir();
					}
					if (filesDir == null) {
						return false;
					}
					final File boardDir = new File(filesDir, "board");
					// Position was captured at bind time. The full refresh below rebinds every
					// tile so later positions stay correct after the removal.
					dialog.items.remove(position - 1);
					// Deleting the selected board falls back to "1" so the preference never points
					// at a missing file.
					if (Intrinsics.a(name, dialog.selectedKey)) {
						dialog.selectBoard("1");
					} else {
						boardAdapter.o();
					}
					// The item has already been removed from the list even if this delete fails.
					return new File(boardDir, name).delete();
				}
			}
			return false;
		}

		@Override
		public long k(final int n) {
			if (n == 0) {
				return 0L;
			}
			return BoardPickerDialog.this.items.get(n - 1).getName().hashCode();
		}

		@Override
		public int j() {
			// One extra slot for the add tile at position 0.
			return BoardPickerDialog.this.items.size() + 1;
		}

		@Override
		public BoardPickerDialog.BoardViewHolder y(final ViewGroup viewGroup, final int n) {
			j.y.c.Intrinsics.e(viewGroup, "parent");
			final View inflate = LayoutInflater.from(BoardPickerDialog.this.G0()).inflate(R.layout.board_preview_item, viewGroup, false);
			j.y.c.Intrinsics.d(inflate, "from(context).inflate(R.\u2026view_item, parent, false)");
			return new BoardPickerDialog.BoardViewHolder(inflate);
		}

		@Override
		public void w(final BoardPickerDialog.BoardViewHolder boardViewHolder, final int n) {
			j.y.c.Intrinsics.e(boardViewHolder, "holder");
			// Position n shows items[n - 1]; the add tile at 0 has no board of its own.
			final BoardPickerDialog.BoardItem boardItem = j.t.CollectionsKt.w(BoardPickerDialog.this.items, n - 1);
			boardViewHolder.a.setSelected(j.y.c.Intrinsics.a((Object)((boardItem == null) ? null : boardItem.getName()), (Object)BoardPickerDialog.this.selectedKey));
			final ImageView image = boardViewHolder.getImage();
			if (n == 0) {
				image.setImageResource(R.drawable.ic_add);
			}
			else {
				Drawable drawable = null;
				if (boardItem != null) {
					drawable = boardItem.getDrawable();
				}
				image.setImageDrawable(drawable);
			}
			// Listeners capture n and the item at bind time, so every structural change here goes
			// through a full refresh.
			boardViewHolder.a.setOnClickListener(v -> onItemClicked(n, BoardPickerDialog.this, boardItem, v));
			boardViewHolder.a.setOnLongClickListener(v -> onItemLongClicked(n, boardItem, BoardPickerDialog.this, this, v));
		}
	}
}
