/*
 * Browses a private folder tree under the app's uci/storage directory and imports, exports,
 * deletes and creates entries in it. Three BehaviorRelays carry state to the view. bindView
 * subscribes the view to the title, the progress flag and an update signal that is mapped to a
 * fresh directory listing, so any method that changes currentDir or the disk only pushes true into
 * updateRelay. Navigation rewrites currentDir, which listing, import and folder creation all read.
 * Import and export copy bytes on the io scheduler and raise progressRelay around the work. An
 * export needs a prior save action from onFileAction to record pendingExportFile.
 */
package cab.shashki.app.ui.chess.uci_storage;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.view.View;

import cab.shashki.app.BasePresenter;
import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.game.AndroidUtils;

import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Flowable;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxkotlin.DisposableKt;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class FileStoragePresenter extends BasePresenter<StorageView> {

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Resolves to filesDir/uci/storage; its last segment is the same text as the default
         * title.
         */
        public final File getStorageDir() {
            ShashkiApp.Companion app = ShashkiApp.Companion;
            File storageDir = new File(new File(app.getInstance().getFilesDir(), "uci"), "storage");
            return storageDir;
        }
    }


    /**
     * Fixed top of navigation; navigateUp never moves above it.
     */
    private final File rootDir;
    /**
     * Directory that is listed and written to; only openDirectory and navigateUp change it.
     */
    private File currentDir;
    private final ClipboardManager clipboardManager;
    /**
     * The Boolean is ignored: each accept re-lists currentDir, and the default value makes the
     * first bind list at once because a BehaviorRelay replays its latest value to new subscribers.
     */
    private final BehaviorRelay<Boolean> updateRelay = BehaviorRelay.createDefault(true);
    private final BehaviorRelay<Boolean> progressRelay = BehaviorRelay.createDefault(false);
    /**
     * Title shown at the root, equal to the root directory's own name, so navigating back up to
     * the root yields the same text.
     */
    private final BehaviorRelay<String> titleRelay = BehaviorRelay.createDefault("storage");

    /**
     * Recorded by the save menu action and read later by exportFile; while it is null, an export
     * writes nothing.
     */
    private File pendingExportFile;

    public FileStoragePresenter() {
        Object systemService = ShashkiApp.Companion.getInstance().getSystemService("clipboard");
        // If the service is absent or of another type, this is null and copy actions do nothing,
        // not even the toast.
        this.clipboardManager = systemService instanceof ClipboardManager ? (ClipboardManager) systemService : null;
        Companion companion = Companion;
        File storageDir = companion.getStorageDir();
        this.rootDir = storageDir;
        this.currentDir = storageDir;
        // Created up front so listing and import have a real directory to work in.
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
    }

    private final void writePendingFileToUri(Uri fileUri) throws FileNotFoundException {
        ShashkiApp.Companion app = ShashkiApp.Companion;
        File file = pendingExportFile;
        if (file == null) {
            return;
        }
        // openOutputStream may return null; checkNotNull then throws, and the error reaches
        // exportFile's error handler.
        OutputStream stream = app.getInstance().getContentResolver().openOutputStream(fileUri);
        Intrinsics.checkNotNull(stream);
        // On failure the output stream is closed with any close error attached to the original
        // error, which is rethrown; on success the stream is closed after the copy.
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                ByteStreamsKt.copyTo(fileInputStream, stream, 4096);
            } finally {
                CloseableKt.closeFinally(fileInputStream, null);
            }
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(stream, th);
            }
        }
        CloseableKt.closeFinally(stream, null);
    }

    /**
     * Static accessor that lets the local observer classes in bindView reach the view, which they
     * null-check.
     */
    public static final StorageView viewOf(FileStoragePresenter presenter) {
        return presenter.getView();
    }

    // Directories first, then by name; the temporary import file is hidden.
    private static final List<File> listVisibleFiles(FileStoragePresenter presenter, Boolean it) {
        // listFiles returns null when currentDir cannot be listed, and the method then yields an
        // empty list instead of failing.
        File[] fileArrListFiles = presenter.currentDir.listFiles();
        List<File> visibleFiles = null;
        if (fileArrListFiles != null) {
            visibleFiles = new ArrayList<>();
            // compareBy orders by isFile first, false before true, so directories precede files;
            // ties fall back to the name.
            for (File file : ArraysKt.sortedWith(fileArrListFiles, ComparisonsKt.compareBy(IsFileFunction.INSTANCE, FileNameFunction.INSTANCE))) {
                // Only a non-directory named tmp is skipped; a directory called tmp stays visible.
                if (!(!file.isDirectory() && Intrinsics.areEqual(file.getName(), "tmp"))) {
                    visibleFiles.add(file);
                }
            }
        }
        return visibleFiles == null ? CollectionsKt.emptyList() : visibleFiles;
    }

    // Writes into a temporary file first and renames it once the copy is complete.
    private final synchronized void copyUriToFile(Uri fileUri) throws FileNotFoundException {
        ShashkiApp.Companion app = ShashkiApp.Companion;
        String name = AndroidUtils.INSTANCE.getFileName(fileUri);
        if (name != null) {
            // getName keeps only the last path segment, so a reported name such as a/b.txt becomes
            // b.txt and lands directly in the current directory.
            name = new File(name).getName();
        }
        // A missing or empty name, or one that is . or .., is replaced by a millisecond timestamp
        // string.
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
            name = String.valueOf(System.currentTimeMillis());
        }
        // Captured once, so the temporary file and the final rename share one directory even if
        // navigation changes currentDir during the background copy.
        File parentDir = this.currentDir;
        // Every import uses this same name, which is why the method is synchronized and why
        // listings hide a file called tmp.
        File tmpFile = new File(parentDir, "tmp");
        FileOutputStream stream = new FileOutputStream(tmpFile);
        try {
            InputStream is = app.getInstance().getContentResolver().openInputStream(fileUri);
            Intrinsics.checkNotNull(is);
            try {
                ByteStreamsKt.copyTo(is, stream, 4096);
            } finally {
                CloseableKt.closeFinally(is, null);
            }
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(stream, th);
            }
        }

        CloseableKt.closeFinally(stream, null);
        // A failed copy throws before this point and leaves only the hidden tmp file, so a visible
        // name appears only after both streams are closed.
        tmpFile.renameTo(new File(parentDir, name));
    }

    private final void copyPathToClipboard(File file) {
        // The copied text is the absolute path; path is only the clip's label.
        ClipData clip = ClipData.newPlainText("path", file.getAbsolutePath());
        ClipboardManager clipboardManager = this.clipboardManager;
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(clip);
            StorageView storageView = getView();
            if (storageView != null) {
                storageView.showToast(R.string.copied);
            }
        }
    }

    /**
     * Each relay replays its latest value, so a newly bound view immediately receives the current
     * title, progress state and listing.
     */
    public void bindView(StorageView view) {
        super.attachView(view);
        final class TitleObserver extends Lambda implements Function1 {
            TitleObserver() {
                super(1);
            }

            @Override
            public Object invoke(Object t) {
                onTitleChanged((String) t);
                return Unit.INSTANCE;
            }

            public final void onTitleChanged(String it) {
                StorageView storageView = FileStoragePresenter.viewOf(FileStoragePresenter.this);
                if (storageView == null) {
                    return;
                }
                storageView.showTitle(it);
            }
        }
        observeObservable(this.titleRelay, new TitleObserver());
        final class ProgressObserver extends Lambda implements Function1 {
            ProgressObserver() {
                super(1);
            }

            @Override
            public Object invoke(Object t) {
                onProgressChanged((Boolean) t);
                return Unit.INSTANCE;
            }

            public final void onProgressChanged(Boolean it) {
                StorageView storageView = FileStoragePresenter.viewOf(FileStoragePresenter.this);
                if (storageView == null) {
                    return;
                }
                storageView.setProgressVisible(it);
            }
        }
        observeObservable(this.progressRelay, new ProgressObserver());
        final FileStoragePresenter fileStoragePresenter = this;
        // The listing runs inside map, so it executes on whichever thread calls
        // updateRelay.accept, including the io thread after an import completes.
        Observable<List<File>> files = this.updateRelay.map(it -> listVisibleFiles(fileStoragePresenter, it));
        final class FilesObserver extends Lambda implements Function1 {
            FilesObserver() {
                super(1);
            }

            @Override
            public Object invoke(Object t) {
                onFilesChanged((List) t);
                return Unit.INSTANCE;
            }

            public final void onFilesChanged(List<? extends File> it) {
                StorageView storageView = FileStoragePresenter.viewOf(FileStoragePresenter.this);
                if (storageView == null) {
                    return;
                }
                storageView.showFiles(it);
            }
        }
        observeObservable(files, new FilesObserver());
    }

    public final void refresh() {
        this.updateRelay.accept(true);
    }

    public final boolean navigateUp() {
        // Paths are compared as absolute strings. At the root, or when there is no parent, it
        // returns false and nothing changes. Example: from root/engines the parent is the root,
        // the title becomes storage and the list reloads.
        if (!Intrinsics.areEqual(this.currentDir.getAbsolutePath(), this.rootDir.getAbsolutePath())) {
            File file = this.currentDir.getParentFile();
            if (file == null) {
                return false;
            }
            this.currentDir = file;
            this.titleRelay.accept(file.getName());
            this.updateRelay.accept(true);
            return true;
        }
        return false;
    }

    public final void openDirectory(File file) {
        // Anything other than a directory is ignored, leaving currentDir and the title unchanged.
        if (file.isDirectory()) {
            this.currentDir = file;
            this.titleRelay.accept(file.getName());
            this.updateRelay.accept(true);
        }
    }

    public final void showFileMenu(File file, View anchorView) {
        StorageView storageView = getView();
        if (storageView == null) {
            return;
        }
        // Directories get dir_menu; every other entry gets file_menu.
        storageView.showContextMenu(file.isDirectory() ? R.menu.dir_menu : R.menu.file_menu, file, anchorView);
    }

    /**
     * Returns true when menuId is save, copy or delete, and false for any other id.
     */
    public final boolean onFileAction(File file, int menuId) {
        // Save only asks the view for a name and remembers the file; exportFile writes the bytes
        // later.
        if (menuId == R.id.action_save) {
            StorageView storageView = getView();
            if (storageView != null) {
                String name = file.getName();
                storageView.showFileName(name);
            }
            this.pendingExportFile = file;
            return true;
        }
        if (menuId == R.id.action_copy) {
            copyPathToClipboard(file);
            return true;
        }
        if (menuId != R.id.action_delete) {
            return false;
        }
        // A re-list follows so the removed entry disappears.
        AndroidUtils.INSTANCE.deleteRecursively(file);
        this.updateRelay.accept(true);
        return true;
    }

    public final void copyCurrentPath() {
        copyPathToClipboard(this.currentDir);
    }

    public final void importFile(final Uri fileUri) {
        // Progress turns on immediately and doFinally turns it off after success or error. On
        // success the list reloads so the new file shows up; errors are only printed.
        this.progressRelay.accept(true);
        final FileStoragePresenter fileStoragePresenter = this;
        Disposable disposable = Flowable.fromCallable(() -> importFileTask(fileStoragePresenter, fileUri))
                .subscribeOn(Schedulers.io())
                .doFinally(() -> fileStoragePresenter.progressRelay.accept(false))
                .subscribe(unit -> fileStoragePresenter.updateRelay.accept(true), Throwable::printStackTrace);
        DisposableKt.addTo(disposable, getLifetimeDisposables());
    }

    private static final Unit importFileTask(FileStoragePresenter presenter, Uri fileUri) throws FileNotFoundException {
        presenter.copyUriToFile(fileUri);
        return Unit.INSTANCE;
    }

    public final void exportFile(final Uri fileUri) {
        this.progressRelay.accept(true);
        final FileStoragePresenter fileStoragePresenter = this;
        Disposable disposable = Flowable.fromCallable(() -> exportFileTask(fileStoragePresenter, fileUri))
                .subscribeOn(Schedulers.io())
                .doFinally(() -> fileStoragePresenter.progressRelay.accept(false))
                .subscribe(unit -> onExportFinished(unit), Throwable::printStackTrace);
        DisposableKt.addTo(disposable, getLifetimeDisposables());
    }

    private static final Unit exportFileTask(FileStoragePresenter presenter, Uri fileUri) throws FileNotFoundException {
        presenter.writePendingFileToUri(fileUri);
        return Unit.INSTANCE;
    }

    private static final void onExportFinished(Unit it) {
    }

    public final void createDirectory(String name) {
        // mkdirs also creates intermediate directories, so a name like a/b makes both levels; the
        // list is refreshed either way.
        new File(this.currentDir, name).mkdirs();
        this.updateRelay.accept(true);
    }
}
