/*
 * Drives the custom UCI engine screen: it lists engine files with the active path, saves a chosen
 * path, deletes files and imports new ones from a Uri. Disk work runs on the io scheduler, and
 * results reach the view only while one is attached. An AsyncWorker starts on attach and stops on
 * detach, and its connect callback records the owning engine's game id. On destroy, that id, a
 * global flag and the path captured at construction decide whether the running engine is stopped.
 */
package cab.shashki.app.ui.chess.uci_custom;

import android.net.Uri;

import cab.shashki.app.BasePresenter;
import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.service.AsyncWorker;
import cab.shashki.app.service.CustomEngineSettings;
import cab.shashki.app.service.EngineManager;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.service.GameEngine;

import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxkotlin.DisposableKt;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.List;

public final class UciCustomPresenter extends BasePresenter<UciCustomView> {
    /**
     * The second callback calls runAsync again on the worker it receives, but only while a view is
     * attached.
     */
    private final AsyncWorker engine = new AsyncWorker(new OnConnectReference(this), new Function1<AsyncWorker, Unit>() {
        @Override
        public Unit invoke(AsyncWorker it) {
            if (getView() != null) {
                it.runAsync();
            }
            return Unit.INSTANCE;
        }
    });
    /**
     * BehaviorRelay starts at false and replays its latest value to each new subscriber, so a
     * re-attached view sees the current progress state.
     */
    private final BehaviorRelay<Boolean> progress = BehaviorRelay.<Boolean>createDefault(Boolean.FALSE);
    /**
     * Captured once at construction; destroy compares it with the current active path.
     */
    private final String initialPath = CustomEngineSettings.INSTANCE.getActiveEnginePath();
    /**
     * Game id of the worker's owner at the last connect, or -1 before any connect or when there is
     * no owner.
     */
    private int selectedEngineId = -1;

    // Lets OnConnectReference reach the private connect callback.
    public static final void callOnConnect(UciCustomPresenter presenter) {
        presenter.onConnect();
    }

    private final void onConnect() {
        GameEngine owner = engine.getOwner();
        selectedEngineId = owner == null ? -1 : owner.getGameId();
    }

    private final void loadEngineInfo() {
        // Reads the engine list and the active path together on the io scheduler, so the view gets
        // a matching pair.
        Flowable<Pair<List<File>, String>> source = Flowable.fromCallable(() -> {
            CustomEngineSettings settings = CustomEngineSettings.INSTANCE;
            return new Pair<>(settings.listEngines(), settings.getActiveEnginePath());
        }).subscribeOn(Schedulers.io());
        Intrinsics.checkNotNullExpressionValue(source, "fromCallable { Pair(UciE\u2026scribeOn(Schedulers.io())");
        observeFlowable(source, new Function1<Pair<? extends List<? extends File>, ? extends String>, Unit>() {
            @Override
            public Unit invoke(Pair<? extends List<? extends File>, ? extends String> pair) {
                UciCustomView view = UciCustomPresenter.this.getView();
                if (view != null) {
                    view.showEngines(pair.getFirst(), pair.getSecond());
                }
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();
        // Stop the running engine when the custom engine path has changed.
        if (!(selectedEngineId != EngineRegistry.GameKind.UCI.getId() && !ShashkiApp.Companion.isFlagSet() || Intrinsics.areEqual(initialPath, CustomEngineSettings.INSTANCE.getActiveEnginePath()))) {
            EngineManager.INSTANCE.stopEngine();
        }
    }

    @Override
    public void attachView(UciCustomView view) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.attachView(view);
        // Starts the worker, then subscribes the view to progress, then loads the engine list.
        engine.runAsync();
        BehaviorRelay<Boolean> behaviorRelay = progress;
        Intrinsics.checkNotNullExpressionValue(behaviorRelay, "progress");
        observeObservable(behaviorRelay, new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean visible) {
                UciCustomView view = UciCustomPresenter.this.getView();
                if (view != null) {
                    Intrinsics.checkNotNullExpressionValue(visible, "it");
                    view.showProgress(visible);
                }
                return Unit.INSTANCE;
            }
        });
        loadEngineInfo();
    }

    @Override
    public void detachView(UciCustomView view) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.detachView(view);
        // Stops the worker while no view is attached; attachView starts it again.
        engine.stop();
    }

    public final void selectEngine(File file) {
        Intrinsics.checkNotNullParameter(file, "file");
        UciCustomView view = getView();
        if (view != null) {
            String absolutePath = file.getAbsolutePath();
            Intrinsics.checkNotNullExpressionValue(absolutePath, "file.absolutePath");
            view.showEnginePath(absolutePath);
        }
        // The path is saved even with no view attached; only the on-screen echo depends on the
        // view.
        CustomEngineSettings.INSTANCE.saveActivePath(file.getAbsolutePath());
    }

    public final void onEngineFileSelected(File file) {
        Intrinsics.checkNotNullParameter(file, "file");
        // The list is reloaded only when deleteFile reports true.
        if (CustomEngineSettings.INSTANCE.deleteFile(file)) {
            loadEngineInfo();
        }
    }

    public final void importFromUri(final Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        // Progress is set before the import and cleared in doFinally, which runs after success and
        // failure alike.
        progress.accept(Boolean.TRUE);
        Disposable disposable = Flowable.fromCallable(() -> {
            CustomEngineSettings.INSTANCE.importEngine(uri);
            return Unit.INSTANCE;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
            progress.accept(Boolean.FALSE);
            loadEngineInfo();
        }).subscribe(result -> {
            UciCustomView view = getView();
            if (view != null) {
                view.showMessage(R.string.done);
            }
        }, th -> {
            UciCustomView view = getView();
            if (view != null) {
                view.showMessage(R.string.error);
            }
        });
        Intrinsics.checkNotNullExpressionValue(disposable, "fromCallable { UciEngine\u2026.snack(R.string.error) })");
        // Added to the presenter's lifetime disposables, so the import subscription is disposed
        // along with them.
        DisposableKt.addTo(disposable, getLifetimeDisposables());
    }
}
