/*
 * Lets the user pick the board image stored in a list preference: two fixed choices under the keys
 * "0" and "1", plus every .png or .svg file in the app's "board" folder. onBindDialogView wires
 * the radio buttons and the tile list, then reads the current preference value. onResume reloads
 * the folder, decoding each file on an IO thread and adding it to the shared items list on the
 * main thread, where the list is kept sorted by file name. The choice lives in selectedKey and is
 * shown through selectBoard. onDialogClosed writes it back only on a positive result while custom
 * boards are supported.
 */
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
import cab.shashki.app.ui.ThemeUtils;
import cab.shashki.app.ui.imagebuilder.BoardBuilderActivity;

import com.caverock.androidsvg.SVG;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxkotlin.DisposableKt;

import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BoardPickerDialog extends PreferenceDialogFragmentCompat {
	/**
	 * Shared entry point that builds the dialog with its "key" and "theme" arguments.
	 */
	public static final Factory FACTORY = new Factory(null);
	/**
	 * Decoded boards in name order; adapter position p shows items[p - 1], because position 0 is
	 * taken by the add tile.
	 */
	private final List<BoardItem> items = new ArrayList<>();
	/**
	 * Pending decode jobs, cleared on each reload and on close so a stale result is not added to a
	 * rebuilt list.
	 */
	private final CompositeDisposable disposables = new CompositeDisposable();
	private RecyclerView recyclerView;
	private BoardAdapter adapter;
	private RadioButton defaultRadio;
	private RadioButton simpleRadio;
	/**
	 * Set in onBindDialogView from engine support; while false, closing the dialog leaves the
	 * preference unchanged.
	 */
	private boolean colorsEnabled = true;
	/**
	 * "0" and "1" are the two radio choices; any other value is the file name of a board in the
	 * folder.
	 */
	private String selectedKey = "1";
	/**
	 * Emptied in onDestroyView; no code here adds to it.
	 */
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

	/**
	 * Chooses the dark or light colors preference key from the "theme" argument, so the colors
	 * dialog edits the set for that theme, and passes on the target fragment when there is one.
	 */
	private final void showColorsDialog() {
		final ThemeUtils uiUtils = ThemeUtils.instance;
		final Context context = getContext();
		final Bundle arguments = getArguments();
		final String key = getString(uiUtils.isDarkTheme(context, arguments == null ? null : arguments.getString("theme"))
				? R.string.key_dark_board_colors : R.string.key_board_colors);
		final BoardColorsDialogFragment colorsDialog = BoardColorsDialogFragment.Companion.newInstance(key);
		final Fragment target = getTargetFragment();
		if (target != null) {
			colorsDialog.setTargetFragment(target, 0);
		}
		colorsDialog.show(getParentFragmentManager(), "COLOR_TAG");
	}

	/**
	 * Returns early without touching the list when there is no context or no board folder. Because
	 * onResume calls this every time, the list and pending jobs are cleared first; without that,
	 * returning from the builder would show each board twice.
	 */
	private final void loadBoards() {
		final Context context = getContext();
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
		disposables.clear();
		items.clear();
		adapter.notifyDataSetChanged();
		// Only names passing isBoardFile are listed; listFiles returns null on failure, which the
		// next check skips.
		final File[] files = boardDir.listFiles((dir, name) -> isBoardFile(dir, name));
		if (files != null) {
			for (final File file : files) {
				final BoardPickerDialog dialog = this;
				// One single-item Flowable per file: decode on the IO scheduler, add on the main
				// thread; a failed decode is only printed, so that file is left out.
				final Disposable disposable = Flowable.just(file).subscribeOn(Schedulers.io()).map(it -> loadBoardItem(dialog, file, it)).observeOn(AndroidSchedulers.mainThread())
						.subscribe(item -> onBoardLoaded(dialog, item), Throwable::printStackTrace);
				DisposableKt.addTo(disposable, disposables);
			}
		}
	}

	/**
	 * Case-sensitive suffix test (ignoreCase is false), so "a.png" is listed but "a.PNG" is not.
	 */
	private static final boolean isBoardFile(final File dir, final String name) {
		return StringsKt.endsWith(name, ".png", false) || StringsKt.endsWith(name, ".svg", false);
	}

	/**
	 * Both file arguments are the same File; the item is named by the bare file name, which also
	 * becomes the key saved in the preference.
	 */
	private static final BoardItem loadBoardItem(final BoardPickerDialog dialog, final File file, final File it) {
		try {
			final String name = it.getName();
			if (StringsKt.endsWith(name, ".svg", false)) {
				// Vector boards are rendered into a 128x128 preview bitmap
				final Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
				final Canvas canvas = new Canvas(bitmap);
				// Fills with transparent black so any part the SVG leaves undrawn stays
				// see-through.
				canvas.drawARGB(0, 0, 0, 0);
				try (FileInputStream svgStream = new FileInputStream(it)) {
					// The SVG is rendered to a Picture and scaled into the full 128x128 rectangle;
					// the stream is closed by try-with-resources.
					canvas.drawPicture(SVG.getFromInputStream(svgStream).renderToPicture(), new Rect(0, 0, 128, 128));
				}
				final Resources resources = dialog.getResources();
				final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
				return new BoardItem(drawable, file.getName());
			}
			final Drawable drawable;
			// ImageDecoder exists only from API 28; older devices decode the raster file through
			// BitmapFactory.
			if (Build.VERSION.SDK_INT >= 28) {
				final ImageDecoder.Source source = ImageDecoder.createSource(file);
				drawable = ImageDecoder.decodeDrawable(source);
			} else {
				final Resources resources = dialog.getResources();
				final String absolutePath = file.getAbsolutePath();
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.outWidth = 128;
				options.outHeight = 128;
				final Bitmap bitmap = BitmapFactory.decodeFile(absolutePath, options);
				drawable = new BitmapDrawable(resources, bitmap);
			}
			return new BoardItem(drawable, file.getName());
		} catch (final Throwable thrown) {
			// Lets a checked exception such as an IOException leave the lambda unchanged, so
			// RxJava routes it to the error callback.
			throw rethrow(thrown);
		}
	}

	/**
	 * Runs on the main thread once per decoded file. Results arrive in any order, so the list is
	 * re-sorted by name after each add: if "b.png" arrives before "a.svg", the list ends as
	 * [a.svg, b.png]. String order is case-sensitive.
	 */
	private static final void onBoardLoaded(final BoardPickerDialog dialog, final BoardItem item) {
		final List<BoardItem> boards = dialog.items;
		boards.add(item);
		if (boards.size() > 1) {
			CollectionsKt.sortWith(boards, new Comparator<BoardItem>() {
				@Override
				public final int compare(final BoardItem first, final BoardItem second) {
					return ComparisonsKt.compareValues(first.getName(), second.getName());
				}
			});
		}
		dialog.adapter.notifyDataSetChanged();
	}

	/**
	 * The radios reflect only the two fixed keys; for a file name both are unchecked. The adapter
	 * is rebound so the tile whose name equals the key is marked selected.
	 */
	private final void selectBoard(final String key) {
		selectedKey = key;
		defaultRadio.setChecked(Intrinsics.areEqual(key, "0"));
		simpleRadio.setChecked(Intrinsics.areEqual(key, "1"));
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onBindDialogView(final View view) {
		super.onBindDialogView(view);
		adapter = new BoardAdapter();
		defaultRadio = (AppCompatRadioButton) view.findViewById(R.id.r_default);
		simpleRadio = (AppCompatRadioButton) view.findViewById(R.id.r_simple);
		final BoardPickerDialog dialog = this;
		defaultRadio.setOnClickListener(v -> onDefaultClicked(dialog, v));
		simpleRadio.setOnClickListener(v -> onSimpleClicked(dialog, v));
		recyclerView = (RecyclerView) view.findViewById(R.id.list);
		((ImageView) view.findViewById(R.id.colors)).setOnClickListener(v -> onColorsClicked(dialog, v));
		final Fragment target = getTargetFragment();
		final DialogPreference.TargetFragment targetFragment;
		if (target instanceof DialogPreference.TargetFragment) {
			targetFragment = (DialogPreference.TargetFragment) target;
		} else {
			targetFragment = null;
		}
		String type;
		ListPreference typePreference;
		// The type is read from the target fragment's preference screen; it is null when the
		// target is not a preference host or has no such key.
		if (targetFragment != null && (typePreference = (ListPreference) targetFragment.findPreference(getString(R.string.key_type))) != null) {
			type = typePreference.getValue();
		} else {
			type = null;
		}
		// Engine support decides everything that follows: when unsupported, the list never gets
		// its adapter, the selection is forced to "1", and both radios are disabled.
		final boolean enabled = colorsEnabled = EngineRegistry.INSTANCE.supportsCustomBoard(type);
		// Used when the preference is not a ListPreference or has no value yet.
		String selected = "1";
		if (enabled) {
			recyclerView.setAdapter(adapter);
			final DialogPreference preference = getPreference();
			ListPreference listPreference = null;
			if (preference instanceof ListPreference) {
				listPreference = (ListPreference) preference;
			}
			if (listPreference != null) {
				final String value = listPreference.getValue();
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
	protected View onCreateDialogView(final Context context) {
		return LayoutInflater.from(context).inflate(R.layout.board_dialog, null);
	}

	@Override
	public void onDialogClosed(final boolean positiveResult) {
		// Stops pending decodes whether or not the result is positive.
		disposables.clear();
		if (positiveResult && colorsEnabled) {
			final DialogPreference preference = getPreference();
			final ListPreference listPreference;
			if (preference instanceof ListPreference) {
				listPreference = (ListPreference) preference;
			} else {
				listPreference = null;
			}
			if (listPreference != null) {
				listPreference.setValue(selectedKey);
			}
		}
	}

	public void clearViewCache() {
		viewCache.clear();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		clearViewCache();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so boards made in the builder activity appear when the user
		// returns.
		loadBoards();
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the cast goes unchecked and the
		// original throwable propagates as is; the return type only lets callers write "throw
		// rethrow(...)".
		throw (T) thrown;
	}

	public static final class Factory {
		private Factory() {
		}

		/**
		 * PreferenceDialogFragmentCompat finds its preference through the "key" argument; theme
		 * may be null, in which case showColorsDialog passes null to the theme check.
		 */
		public final BoardPickerDialog newInstance(final String key, final String theme) {
			Intrinsics.checkNotNullParameter(key, "key");
			final BoardPickerDialog boardChooseDialog = new BoardPickerDialog();
			final Bundle bundle = new Bundle(1);
			bundle.putString("key", key);
			bundle.putString("theme", theme);
			boardChooseDialog.setArguments(bundle);
			return boardChooseDialog;
		}

		/**
		 * Delegating constructor; FACTORY is created through it with a null marker.
		 */
		public Factory(final kotlin.jvm.internal.DefaultConstructorMarker marker) {
			this();
		}
	}

	/**
	 * Holds a decoded preview and the file name; equals and hashCode use both fields.
	 */
	public static final class BoardItem {
		private Drawable drawable;
		private String name;

		public BoardItem(final Drawable drawable, final String name) {
			Intrinsics.checkNotNullParameter(drawable, "drawable");
			Intrinsics.checkNotNullParameter(name, "name");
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
			return Intrinsics.areEqual(this.drawable, that.drawable) && Intrinsics.areEqual(this.name, that.name);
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

	/**
	 * Keeps the tile's image view so binding does not search the layout again.
	 */
	private static final class BoardViewHolder extends RecyclerView.ViewHolder {
		private final ImageView imageView;

		public BoardViewHolder(final View view) {
			super(view);
			final View viewById = view.findViewById(R.id.image);
			Intrinsics.checkNotNullExpressionValue(viewById, "view.image");
			this.imageView = (ImageView)viewById;
		}

		public final ImageView getImage() {
			return this.imageView;
		}
	}

	// Position 0 is the "add board" tile, the boards follow it
	private final class BoardAdapter extends RecyclerView.Adapter<BoardPickerDialog.BoardViewHolder> {
		/**
		 * Stable ids let RecyclerView match tiles across the full notifyDataSetChanged calls used
		 * here.
		 */
		public BoardAdapter() {
			setHasStableIds(true);
		}

		/**
		 * Tile 0 opens the board builder; any other tile selects its board by file name, and
		 * nothing happens if it has no item.
		 */
		private void onItemClicked(final int position, final BoardPickerDialog dialog, final BoardPickerDialog.BoardItem item, final View view) {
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
				dialog.startActivity(new Intent(dialog.getContext(), BoardBuilderActivity.class));
			}
		}

		/**
		 * Position p removes items[p - 1], e.g. a long press on tile 3 removes items[2]. If that
		 * board was selected, the selection falls back to "1" (selectBoard also refreshes the
		 * list); otherwise the list is refreshed directly. Then the file itself is deleted, and
		 * the delete result is returned as whether the press was handled. Tile 0 and missing items
		 * return false.
		 */
		private boolean onItemLongClicked(final int position, final BoardPickerDialog.BoardItem item, final BoardPickerDialog dialog,
				final BoardAdapter boardAdapter, final View view) {
			if (position != 0 && item != null) {
				final String name = item.getName();
				if (name != null) {
					final Context context = dialog.getContext();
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
					dialog.items.remove(position - 1);
					if (Intrinsics.areEqual(name, dialog.selectedKey)) {
						dialog.selectBoard("1");
					} else {
						boardAdapter.notifyDataSetChanged();
					}
					return new File(boardDir, name).delete();
				}
			}
			return false;
		}

		@Override
		public long getItemId(final int n) {
			if (n == 0) {
				return 0L;
			}
			// The add tile has id 0; every board's id is the hash of its file name.
			return BoardPickerDialog.this.items.get(n - 1).getName().hashCode();
		}

		@Override
		public int getItemCount() {
			// One more than the board count for the add tile, so an empty folder still shows a
			// single tile.
			return BoardPickerDialog.this.items.size() + 1;
		}

		@Override
		public BoardPickerDialog.BoardViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
			Intrinsics.checkNotNullParameter(viewGroup, "parent");
			final View inflate = LayoutInflater.from(BoardPickerDialog.this.getContext()).inflate(R.layout.board_preview_item, viewGroup, false);
			Intrinsics.checkNotNullExpressionValue(inflate, "from(context).inflate(R.\u2026view_item, parent, false)");
			return new BoardPickerDialog.BoardViewHolder(inflate);
		}

		@Override
		public void onBindViewHolder(final BoardPickerDialog.BoardViewHolder boardViewHolder, final int n) {
			Intrinsics.checkNotNullParameter(boardViewHolder, "holder");
			// For n = 0 the index is -1, so getOrNull gives null and the add tile is never marked
			// selected.
			final BoardPickerDialog.BoardItem boardItem = CollectionsKt.getOrNull(BoardPickerDialog.this.items, n - 1);
			boardViewHolder.itemView.setSelected(Intrinsics.areEqual((Object)((boardItem == null) ? null : boardItem.getName()), (Object)BoardPickerDialog.this.selectedKey));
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
			// Both listeners capture n and the item as of this bind, which is why every list
			// change here is followed by a full rebind.
			boardViewHolder.itemView.setOnClickListener(v -> onItemClicked(n, BoardPickerDialog.this, boardItem, v));
			boardViewHolder.itemView.setOnLongClickListener(v -> onItemLongClicked(n, boardItem, BoardPickerDialog.this, this, v));
		}
	}
}
