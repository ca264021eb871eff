/*
 * Manages neural-net files ending in ".nnue" in the folder given by
 * FileStoragePresenter.getStorageDir, and remembers the chosen file under "stock_net" in the "net"
 * preferences. Downloading and importing both write to a staging file named "tmp", rename it once
 * the copy is finished, and save the new path, which findStoredNet then returns. removeNet82 and
 * removeNet46 delete two fixed file names and are called from SettingsMigration.
 */
package cab.shashki.app.service;

import android.content.SharedPreferences;
import android.net.Uri;

import cab.shashki.app.ShashkiApp;
import cab.shashki.app.game.AndroidUtils;
import cab.shashki.app.ui.chess.uci_storage.FileStoragePresenter;

import kotlin.text.StringsKt;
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
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class NetManager
{
	private NetManager() {
	}

	public static final NetManager instance = new NetManager();

	private static final SharedPreferences prefs = ShashkiApp.Companion.getInstance().getSharedPreferences("net", 0);

	// Falls back to the first .nnue file when the saved net no longer exists
	private final String findStoredNet() {
		String savedPath = prefs.getString("stock_net", null);
		if (savedPath == null) {
			return null;
		}
		if (new File(savedPath).exists()) {
			return savedPath;
		}
		File parent = FileStoragePresenter.Companion.getStorageDir();
		// A folder that had to be created is empty, so there is nothing to fall back to.
		if (!parent.exists()) {
			parent.mkdirs();
			return null;
		}
		// The fallback takes only regular files ending in ".nnue", which also rules out "tmp".
		File[] files = parent.listFiles((File firstFileOrNull) -> hasNnueExtension(firstFileOrNull));
		File firstNet;
		if (files != null && (firstNet = ArraysKt.firstOrNull(files)) != null) {
			return firstNet.getAbsolutePath();
		} else {
			return null;
		}
	}

	public final List<File> listNets() {
		File parent = FileStoragePresenter.Companion.getStorageDir();
		if (!parent.exists()) {
			parent.mkdirs();
			return CollectionsKt.emptyList();
		}
		File[] files = parent.listFiles((File it) -> isRegularFile(it));
		List<File> files2 = null;
		if (files != null) {
			files2 = new ArrayList<>();
			// Files are sorted oldest first, then filtered by the case-sensitive ".nnue" suffix,
			// so "net.NNUE" is left out.
			for (Object sorted : ArraysKt.sortedWith(files, new LastModifiedComparator())) {
				File file = (File) sorted;
				if (StringsKt.endsWith(file.getName(), ".nnue", false)) {
					files2.add(file);
				}
			}
		}
		return files2 != null ? files2 : CollectionsKt.emptyList();
	}

	public final boolean deleteFile(File file) {
		return file.delete();
	}

	public final void removeNet82() {
		File oldNet = new File(FileStoragePresenter.Companion.getStorageDir(), "nn-82215d0fd0df.nnue");
		// Deletes only when the file exists, so later calls do nothing.
		File it = oldNet.exists() ? oldNet : null;
		if (it != null) {
			it.delete();
		}
	}

	public final void removeNet46() {
		File oldNet = new File(FileStoragePresenter.Companion.getStorageDir(), "nn-46832cfbead3.nnue");
		File it = oldNet.exists() ? oldNet : null;
		if (it != null) {
			it.delete();
		}
	}

	public final boolean downloadNet() {
		File destination = FileStoragePresenter.Companion.getStorageDir();
		if (!destination.exists()) {
			destination.mkdirs();
		}
		File tmp = new File(destination, "tmp");
		try {
			// Streams the file from the URL returned by AndroidUtils.hostUrl into "tmp" with an 8
			// KB buffer.
			InputStream input = new URL(AndroidUtils.INSTANCE.hostUrl("https://tests.stockfishchess.org/api/nn/nn-6877cd24400e.nnue")).openStream();
			try {
				OutputStream output = new FileOutputStream(tmp);
				try {
					ByteStreamsKt.copyTo(input, output, 8192);
				} catch (Throwable copyError) {
					try {
						throw copyError;
					} catch (Throwable rethrown) {
						CloseableKt.closeFinally(output, copyError);
						throw rethrown;
					}
				}
				// The output is closed before the input. On failure, each close attaches its own
				// error as suppressed to the one being thrown.
				CloseableKt.closeFinally(output, null);
			} catch (Throwable writeError) {
				try {
					throw writeError;
				} catch (Throwable rethrown) {
					CloseableKt.closeFinally(input, writeError);
					throw rethrown;
				}
			}
			CloseableKt.closeFinally(input, null);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		File named = new File(destination, "nn-6877cd24400e.nnue");
		tmp.renameTo(named);
		saveNetPath(named.getAbsolutePath());
		return true;
	}

	public final String getStoredNetPath() {
		return findStoredNet();
	}

	public final void importNet(Uri uri) throws FileNotFoundException {
		File destination = FileStoragePresenter.Companion.getStorageDir();
		if (!destination.exists()) {
			destination.mkdirs();
		}
		File tmp = new File(destination, "tmp");
		OutputStream output = new FileOutputStream(tmp);
		try {
			InputStream input = ShashkiApp.Companion.getInstance().getContentResolver().openInputStream(uri);
			try {
				ByteStreamsKt.copyTo(input, output, 4096);
			} catch (Throwable readError) {
				CloseableKt.closeFinally(input, readError);
				throw readError;
			}
			CloseableKt.closeFinally(input, null);
		} catch (Throwable copyError) {
			try {
				throw copyError;
			} catch (Throwable rethrown) {
				CloseableKt.closeFinally(output, copyError);
				throw rethrown;
			}
		}
		CloseableKt.closeFinally(output, null);
		// Unlike engine import, the name is checked after copying. A fallback name gets ".nnue",
		// so 12345 becomes "12345.nnue" and shows up in listNets and in the fallback search. An
		// accepted name without that suffix does not.
		String name = nameInside(destination, AndroidUtils.INSTANCE.getFileName(uri));
		if (name == null) {
			name = System.currentTimeMillis() + ".nnue";
		}
		File named = new File(destination, name);
		tmp.renameTo(named);
		saveNetPath(named.getAbsolutePath());
	}

	public final void saveNetPath(String path) {
		prefs.edit().putString("stock_net", path).apply();
	}

	/**
	 * Same rule as for engines: the name is kept only when its canonical parent is the storage
	 * folder itself, otherwise null.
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

	private static final boolean isRegularFile(File it) {
		return it.isFile();
	}

	private static final boolean hasNnueExtension(File it) {
		boolean result;
		if (it.isFile()) {
			String name = it.getName();
			if (StringsKt.endsWith(name, ".nnue", false)) {
				result = true;
				return result;
			}
		}
		result = false;
		return result;
	}

	// Orders files by modification time, oldest first
	public static final class LastModifiedComparator<T> implements Comparator {
		@Override
		public final int compare(Object first, Object second) {
			// Compares the longs from File.lastModified, which is 0 for a file that vanished or
			// cannot be read, so such files sort first.
			return ComparisonsKt.compareValues(((File) first).lastModified(), ((File) second).lastModified());
		}
	}
}
