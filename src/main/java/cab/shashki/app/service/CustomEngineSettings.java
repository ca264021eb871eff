/*
 * Keeps user-imported engine binaries in a "uci/engines" folder under the app's files directory,
 * and remembers the chosen one under the "active" key of the "uci_engines" preferences.
 * importEngine copies a content Uri into a staging file named "tmp", marks it executable, renames
 * it to its final name and records that path. listEngines and the active-path lookup then read the
 * same folder, and each skips "tmp".
 */
package cab.shashki.app.service;

import android.content.SharedPreferences;
import android.net.Uri;

import cab.shashki.app.ShashkiApp;
import cab.shashki.app.game.AndroidUtils;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class CustomEngineSettings
{
	private CustomEngineSettings() {
	}

	public static final CustomEngineSettings INSTANCE = new CustomEngineSettings();

	private static final SharedPreferences enginePrefs = ShashkiApp.Companion.getInstance().getSharedPreferences("uci_engines", 0);

	private final File enginesDir() {
		// The path is rebuilt and the folder created on every call, so deleting the folder between
		// calls does not break later lookups.
		File directory = new File(new File(ShashkiApp.Companion.getInstance().getFilesDir(), "uci"), "engines");
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return directory;
	}

	// Falls back to the first engine file when the saved one no longer exists
	private final String findActiveEngine() {
		String savedPath = enginePrefs.getString("active", null);
		if (savedPath == null) {
			return null;
		}
		if (new File(savedPath).exists()) {
			return savedPath;
		}
		// Only a saved path whose file is gone gets here. File.listFiles gives no order guarantee,
		// so "first" is whatever the file system returns.
		File[] files = enginesDir().listFiles((File firstOrNull) -> isEngineFile(firstOrNull));
		File firstEngine;
		if (files != null && (firstEngine = ArraysKt.firstOrNull(files)) != null) {
			return firstEngine.getAbsolutePath();
		} else {
			return null;
		}
	}

	public final List<File> listEngines() {
		File[] files = enginesDir().listFiles((File it) -> isRegularFile(it));
		List<File> files2 = null;
		if (files != null) {
			files2 = new ArrayList<>();
			// Files are sorted before filtering. "tmp" is left out because it may be a half-copied
			// import.
			for (Object sorted : ArraysKt.sortedWith(files, new NameComparator())) {
				File file = (File) sorted;
				if (!file.getName().equals("tmp")) {
					files2.add(file);
				}
			}
		}
		// listFiles returns null when the folder cannot be read, and that becomes an empty list.
		return files2 != null ? files2 : CollectionsKt.emptyList();
	}

	public final boolean deleteFile(File file) {
		return file.delete();
	}

	public final String getActiveEnginePath() {
		return findActiveEngine();
	}

	public final void importEngine(Uri uri) throws FileNotFoundException {
		String name;
		File destination = enginesDir();
		AndroidUtils androidUtils = AndroidUtils.INSTANCE;
		// The name is checked before copying. A rejected or unknown name becomes the current time
		// in milliseconds.
		String fromUri = nameInside(destination, androidUtils.getFileName(uri));
		if (fromUri == null) {
			fromUri = String.valueOf(System.currentTimeMillis());
		}
		name = fromUri;
		File tmp = new File(destination, "tmp");
		// Bytes land in "tmp" first, so an interrupted copy never carries an engine's name. Every
		// import writes the same staging file.
		OutputStream output = new FileOutputStream(tmp);
		try {
			InputStream input = ShashkiApp.Companion.getInstance().getContentResolver().openInputStream(uri);
			try {
				ByteStreamsKt.copyTo(input, output, 4096);
			} finally {
				CloseableKt.closeFinally(input, null);
			}
		} catch (Throwable copyError) {
			try {
				throw copyError;
			} catch (Throwable rethrown) {
				// closeFinally closes the output and attaches any close failure to copyError as
				// suppressed before it is rethrown, so the rename and the saved path are skipped.
				CloseableKt.closeFinally(output, copyError);
				throw rethrown;
			}
		}
		CloseableKt.closeFinally(output, null);
		File engineFile = new File(destination, name);
		// The executable bit and the rename happen only after the output is closed, so the renamed
		// file holds the whole copy.
		tmp.setExecutable(true);
		tmp.renameTo(engineFile);
		saveActivePath(engineFile.getAbsolutePath());
	}

	public final void saveActivePath(String path) {
		enginePrefs.edit().putString("active", path).apply();
	}

	/**
	 * Accepts a name only if its canonical path sits directly in dir. "engine.bin" passes, while
	 * "../x" (parent is "uci") and "a/b" (parent is "engines/a") both give null.
	 */
	private static final String nameInside(File dir, String name) {
		if (name == null) {
			return null;
		}
		try {
			File target = new File(dir, name).getCanonicalFile();
			return dir.getCanonicalFile().equals(target.getParentFile()) ? name : null;
		} catch (IOException e) {
			return null;
		}
	}

	private static final boolean isEngineFile(File it) {
		return it.isFile() && !it.getName().equals("tmp");
	}

	private static final boolean isRegularFile(File it) {
		return it.isFile();
	}

	// Orders files by name
	public static final class NameComparator<T> implements Comparator {
		@Override
		public final int compare(Object first, Object second) {
			// Plain case-sensitive String ordering, so "Zeta" sorts before "alpha".
			return ComparisonsKt.compareValues(((File) first).getName(), ((File) second).getName());
		}
	}
}
