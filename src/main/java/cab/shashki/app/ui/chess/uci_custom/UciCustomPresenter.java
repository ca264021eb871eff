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

import g.d.a.BehaviorRelay;

import h.a.a0.a;
import h.a.f_2;
import h.a.u.Disposable;

import j.Pair;
import j.Unit;
import j.y.b.Function1;
import j.y.c.Intrinsics;

import java.io.File;
import java.util.List;

public final class UciCustomPresenter extends BasePresenter<UciCustomView> {
    /**
     * Reruns the worker after it finishes only while a view is attached, so a detached screen does
     * not keep it cycling.
     */
    private final AsyncWorker engine = new AsyncWorker(new OnConnectReference(this), new Function1<AsyncWorker, Unit>() {
        @Override
        public Unit j(AsyncWorker it) {
            if (getView() != null) {
                it.runAsync();
            }
            return Unit.a;
        }
    });
    /**
     * Starts at FALSE, so a newly attached view first gets hidden progress.
     */
    private final BehaviorRelay<Boolean> progress = BehaviorRelay.<Boolean>A(Boolean.FALSE);
    /**
     * Captured once when the presenter is created, so destroy can tell whether the path was
     * changed on this screen.
     */
    private final String initialPath = CustomEngineSettings.INSTANCE.getEnginePath();
    /**
     * Stays -1 until a connected engine owner reports its game id.
     */
    private int selectedEngineId = -1;

    // Lets OnConnectReference reach the private connect callback.
    public static final void callOnConnect(UciCustomPresenter presenter) {
        presenter.onConnect();
    }

    private final void onConnect() {
        GameEngine owner = engine.getOwner();
        // No owner means no connected engine, so the id goes back to -1.
        selectedEngineId = owner == null ? -1 : owner.getGameId();
    }

    private final void loadEngineInfo() {
        f_2<Pair<List<File>, String>> source = f_2.C(() -> {
            CustomEngineSettings settings = CustomEngineSettings.INSTANCE;
            return new Pair<>(settings.getEngineFiles(), settings.getEnginePath());
        }).Y(a.c());
        Intrinsics.d(source, "fromCallable { Pair(UciE\u2026scribeOn(Schedulers.io())");
        observeFlowable(source, new Function1<Pair<? extends List<? extends File>, ? extends String>, Unit>() {
            @Override
            public Unit j(Pair<? extends List<? extends File>, ? extends String> pair) {
                UciCustomView view = UciCustomPresenter.this.getView();
                if (view != null) {
                    view.showEngines(pair.c(), pair.d());
                }
                return Unit.a;
            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();
        // Stop the running engine when the custom engine path has changed.
        if (!(selectedEngineId != EngineRegistry.GameKind.UCI.getId() && !ShashkiApp.Companion.isFlagSet() || Intrinsics.a(initialPath, CustomEngineSettings.INSTANCE.getEnginePath()))) {
            EngineManager.INSTANCE.stopEngine();
        }
    }

    @Override
    public void attachView(UciCustomView view) {
        Intrinsics.e(view, "view");
        super.attachView(view);
        // The worker starts on every attach and is stopped again in detachView.
        engine.runAsync();
        BehaviorRelay<Boolean> behaviorRelay = progress;
        Intrinsics.d(behaviorRelay, "progress");
        observeObservable(behaviorRelay, new Function1<Boolean, Unit>() {
            @Override
            public Unit j(Boolean visible) {
                UciCustomView view = UciCustomPresenter.this.getView();
                if (view != null) {
                    Intrinsics.d(visible, "it");
                    view.showProgress(visible);
                }
                return Unit.a;
            }
        });
        loadEngineInfo();
    }

    @Override
    public void detachView(UciCustomView view) {
        Intrinsics.e(view, "view");
        super.detachView(view);
        engine.stop();
    }

    /**
     * The path is saved even when no view is attached; only the display update is skipped.
     */
    public final void selectEngine(File file) {
        Intrinsics.e(file, "file");
        UciCustomView view = getView();
        if (view != null) {
            String absolutePath = file.getAbsolutePath();
            Intrinsics.d(absolutePath, "file.absolutePath");
            view.showEnginePath(absolutePath);
        }
        CustomEngineSettings.INSTANCE.setEnginePath(file.getAbsolutePath());
    }

    public final void onEngineFileSelected(File file) {
        Intrinsics.e(file, "file");
        // The list is reloaded only when selectEngineFile reports true.
        if (CustomEngineSettings.INSTANCE.selectEngineFile(file)) {
            loadEngineInfo();
        }
    }

    public final void importFromUri(final Uri uri) {
        Intrinsics.e(uri, "uri");
        // Progress is shown before the copy starts and set back to FALSE along with a list reload.
        progress.accept(Boolean.TRUE);
        Disposable disposable = f_2.C(() -> {
            CustomEngineSettings.INSTANCE.copyFromUri(uri);
            return Unit.a;
        }).Y(a.c()).L(h.a.t.b.a.a()).n(() -> {
            progress.accept(Boolean.FALSE);
            loadEngineInfo();
        }).U(result -> {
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
        Intrinsics.d(disposable, "fromCallable { UciEngine\u2026.snack(R.string.error) })");
        h.a.z.a.a(disposable, getDisposables());
    }
}
