/*
 * Presenter for the main screen: it drives a GameEngine held by an AsyncWorker and pushes UI state
 * to MainActivity through behavior relays. The constructor wires the worker callbacks, a local
 * receiver for "MainService.READY", the settings-update events and the shared engine-type relay.
 * attachView binds the relays and a one-second ticker to the activity and starts the worker;
 * detachView stops it. An engine change goes through requestShutdown, which restarts the worker a
 * second later, and onServiceConnected then starts the engine with a Firebase game or a type
 * caption.
 */
package cab.shashki.app.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import cab.shashki.app.BasePresenter;
import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.db.game.GameState;
import cab.shashki.app.firebase.RetrofitService;
import cab.shashki.app.game.InviteManager;
import cab.shashki.app.game.NotificationHelper;
import cab.shashki.app.multiplayer2.FireGamePresenter;
import cab.shashki.app.service.AsyncWorker;
import cab.shashki.app.service.DonationReminder;
import cab.shashki.app.service.EngineManager;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.service.GameEngine;
import cab.shashki.app.service.UpdateEventBus;

import com.google.firebase.messaging.FirebaseMessaging;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxkotlin.DisposableKt;
import io.reactivex.schedulers.Schedulers;

import com.jakewharton.rxrelay2.BehaviorRelay;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class MainPresenter extends BasePresenter<MainActivity> {

    /**
     * Because typeSubject is static, every presenter shares it; being a BehaviorRelay, it replays
     * the last posted type to each new subscriber. A presenter built after a postType call
     * therefore stores that type and restarts at once.
     */
    public static final Companion Companion = new Companion();

    // Engine type requests posted through Companion.postType
    private static final BehaviorRelay<Integer> typeSubject = BehaviorRelay.create();

    /**
     * The worker that owns the GameEngine; getOwner may return null, so callers check it or
     * isRunning before using the engine.
     */
    private final AsyncWorker connection;
    private final LocalBroadcastManager broadcastManager;
    /**
     * Registered in the constructor and unregistered in destroy; both must stay paired.
     */
    private final BroadcastReceiver readyReceiver;
    private final SharedPreferences preferences;
    /**
     * Relays keep their latest value, so a view that attaches later receives the current title,
     * wait and time state immediately.
     */
    private final BehaviorRelay<Integer> titleSubject;
    private final BehaviorRelay<Boolean> waitSubject;

    private final BehaviorRelay<Boolean> showTimeSubject;
    /**
     * Set to true by a settings event and reset to false only once a view has refreshed, so a
     * request made while no view is attached is not lost.
     */
    private final BehaviorRelay<Boolean> updateSettingsSubject;

    /**
     * The user's own choice; the time view is shown only when this is true and the current game
     * supports time.
     */
    private boolean showTimeEnabled;

    private final Map<String, Object> extras = new LinkedHashMap<>();

    /**
     * -1 means no type has been posted, so onServiceConnected falls back to the stored preference.
     */
    private int engineType = -1;

    public MainPresenter() {
        // The second callback receives the worker and, only while a view is attached, schedules
        // ConnectionCloser to call runAsync on it after 500 ms.
        connection = new AsyncWorker(new OnServiceConnected(this), connection -> {
            MainActivity view = getView();
            if (view != null) {
                postDelayed(500, new ConnectionCloser(connection));
            }
            return Unit.INSTANCE;
        });
        ShashkiApp.Companion companion = ShashkiApp.Companion;
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(companion.getInstance());
        broadcastManager = manager;

        preferences = PreferenceManager.getDefaultSharedPreferences(companion.getInstance());

        titleSubject = BehaviorRelay.createDefault(R.string.app_name);
        waitSubject = BehaviorRelay.createDefault(false);
        updateSettingsSubject = BehaviorRelay.createDefault(false);

        // Defaults to showing time when the preference has never been set.
        showTimeEnabled = preferences.getBoolean(companion.getInstance().getString(R.string.key_show_time), true);
        showTimeSubject = BehaviorRelay.createDefault(showTimeEnabled);

        readyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("MainService.READY".equals(action)) {

                    // The update runs through executeAction, which wraps the toolbar refresh in a
                    // StateRefresher.
                    executeAction(new StateRefresher(MainPresenter.this));
                }
            }
        };

        broadcastManager.registerReceiver(readyReceiver, new IntentFilter("MainService.READY"));
        Observable<UpdateEventBus.UpdateEvent> observable = UpdateEventBus.INSTANCE.getEvents()
                .filter(updateEvent -> updateEvent == UpdateEventBus.UpdateEvent.UpdateSettings);
        // Any UpdateSettings event raises the flag; attachView's observer delivers it to the
        // activity.
        Disposable settingsDisposable = observable.subscribe(updateEvent -> updateSettingsSubject.accept(Boolean.TRUE),
                Throwable::printStackTrace);
        // Tied to the presenter's lifetime disposables, so the subscription ends with the
        // presenter rather than with the view.
        DisposableKt.addTo(settingsDisposable, getLifetimeDisposables());
        // Each posted type is stored before the shutdown is queued, so the restarted worker's
        // onServiceConnected picks the new caption.
        Disposable typeDisposable = typeSubject.subscribeOn(Schedulers.io()).subscribe(type -> {
            engineType = type;
            executeAction(() -> {
                requestShutdown();
                return Unit.INSTANCE;
            });
        }, Throwable::printStackTrace);
        DisposableKt.addTo(typeDisposable, getLifetimeDisposables());
    }

    /**
     * The method stops quietly unless the worker is running, its engine exists and reports ready,
     * and the engine has a game id. Time stays hidden for games the registry marks as
     * time-unsupported, even when the preference is on.
     */
    private void updateToolbar() {
        if (!connection.isRunning()) {
            return;
        }
        GameEngine current = connection.getOwner();
        if (current == null || !current.isReady()) {
            return;
        }

        GameEngine engine = connection.getOwner();
        Integer id = engine != null ? engine.getGameId() : null;
        if (id == null) {
            return;
        }

        int gameId = id;
        titleSubject.accept(EngineRegistry.INSTANCE.getTitleRes(gameId));
        showTimeSubject.accept(showTimeEnabled && !EngineRegistry.INSTANCE.isTimeUnsupported(gameId));
        MainActivity view = getView();
        if (view != null) {
            // The options menu is rebuilt so its items match the new game.
            view.invalidateOptionsMenu();
        }
    }

    private void onServiceConnected() {
        // A pending Firebase game takes priority over starting a local engine type.
        if (FireGamePresenter.store.hasFireId()) {
            loadGameFromFirebase();
            return;
        }

        // Example: with engineType -1 the caption comes from the key_type preference, or
        // pref_ai_type_default if that is unset; with engineType 3 it is EngineRegistry's caption
        // for 3.
        String tag = engineType == -1 ?
                preferences.getString(ShashkiApp.Companion.getInstance().getString(R.string.key_type),
                        ShashkiApp.Companion.getInstance().getString(R.string.pref_ai_type_default)) :
                EngineRegistry.INSTANCE.getCaption(engineType);
        try {
            GameEngine owner = connection.getOwner();
            if (owner != null) {
                owner.start(tag);
            }
        } catch (Exception ex) {
            // A failing start is only printed, so the screen stays up without an engine.
            ex.printStackTrace();
        }
    }

    /**
     * The order matters: the worker is stopped, the waiting state is shown and the engine is
     * stopped, then after 1000 ms the wait is cleared and the worker is run again.
     */
    private void requestShutdown() {
        connection.stop();
        waitSubject.accept(true);
        EngineManager.INSTANCE.stopEngine();

        postDelayed(1000, () -> {
            waitSubject.accept(false);
            connection.runAsync();
            return Unit.INSTANCE;
        });
    }

    private void loadGameFromFirebase() {
        Disposable disposable = FireGamePresenter.store.fetchTokenAsync().subscribe(state -> {
            GameEngine owner = connection.getOwner();
            if (owner != null) {
                owner.start(state);
            }
        }, th -> {
            th.printStackTrace();
            FireGamePresenter.store.resetId();
            onServiceConnected();
        });
        DisposableKt.addTo(disposable, getLifetimeDisposables());
    }

    /**
     * Called each second by the ticker in attachView; it skips silently when no engine or no move
     * times are available.
     */
    private void showBoardState() {
        if (!connection.isRunning()) {
            return;
        }

        MainActivity view = getView();
        if (view != null) {
            GameEngine owner = connection.getOwner();
            int[] times = owner != null ? owner.getMoveTimes() : null;
            if (times == null) {
                return;
            }
            view.setTimes(times);
        }
    }

    public final void requestLinkToken(String uri) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed token request shows a generic error; a successful but null token is ignored
            // without feedback.
            if (!task.isSuccessful()) {
                MainActivity view = getView();
                if (view != null) {
                    view.showSnackbar(R.string.error);
                }
                return;
            }

            String myToken = task.getResult();
            if (myToken == null) {
                return;
            }

            Pair<String, Integer> pair = InviteManager.INSTANCE.parseTokenAndId(uri);
            String token = pair.component1();
            int id = pair.component2();

            // zipWith waits for both the local import (run on the io scheduler) and the connect
            // request. Their results are paired as (gameId, error == 0), so a connect result of 0
            // counts as success.
            Disposable disposable = Flowable.fromCallable(() -> InviteManager.INSTANCE.importInviteGame(uri, myToken.hashCode(), false))
                    .subscribeOn(Schedulers.io())
                    .zipWith(RetrofitService.INSTANCE.sendConnect(token, id, myToken),
                            (gameId, error) -> new Pair<>(gameId, error == 0))
                    .subscribe(result -> {
                        if (result.getSecond()) {
                            // On success the imported game id is saved and started; any other
                            // connect result shows send_error.
                            FireGamePresenter.store.saveAndStart(result.getFirst());
                            return;
                        }
                        MainActivity view2 = getView();
                        if (view2 != null) {
                            view2.showSnackbar(R.string.send_error);
                        }
                    }, Throwable::printStackTrace);
            DisposableKt.addTo(disposable, getLifetimeDisposables());
        });
    }

    public final void handleShortcut(String shortcut) {
        Context instance = ShashkiApp.Companion.getInstance();
        // The Firebase id is reset on every call, including when the shortcut is null or unknown.
        FireGamePresenter.store.resetId();

        String key = instance.getString(R.string.key_type);
        String current = preferences.getString(key, null);
        if (current == null) {
            current = EngineRegistry.GameKind.Default.caption();
        }

        if (shortcut == null) {
            return;
        }
        EngineRegistry.GameKind kind;
        // Each shortcut returns without change when the current type already has its title.
        // Otherwise it stores the new kind's caption; for example, "shortcut_chess" while Russian
        // draughts is stored writes Carballo's caption.
        switch (shortcut) {
            case "shortcut_chess":
                if (EngineRegistry.INSTANCE.getTitleResByCaption(current) == R.string.type_chess) {
                    return;
                }
                kind = EngineRegistry.GameKind.Carballo;
                break;
            case "shortcut_int":
                if (EngineRegistry.INSTANCE.getTitleResByCaption(current) == R.string.type_international) {
                    return;
                }
                kind = EngineRegistry.GameKind.International;
                break;
            case "shortcut_br":
                if (EngineRegistry.INSTANCE.getTitleResByCaption(current) == R.string.type_brazil) {
                    return;
                }
                kind = EngineRegistry.GameKind.Brazil;
                break;
            case "shortcut_rd":
                if (EngineRegistry.INSTANCE.getTitleResByCaption(current) == R.string.type_russian_draughts) {
                    return;
                }
                kind = EngineRegistry.GameKind.Default;
                break;
            default:
                return;
        }

        // apply writes the preference asynchronously; nothing here restarts the engine.
        preferences.edit().putString(key, kind.caption()).apply();
    }

    public final void openGame(int gameId) {
        NotificationHelper notifier = NotificationHelper.INSTANCE;
        // The game's notification is cancelled even when that game is already current.
        notifier.cancel(gameId);

        // This avoids restarting a game that is already the current one.
        if (!FireGamePresenter.store.isCurrentId(gameId)) {
            FireGamePresenter.store.saveAndStart(gameId);
        }
    }

    public final void restartGame() {
        DonationReminder.INSTANCE.remindLater();

        MainActivity view = getView();
        if (view != null) {
            view.openDonation();
        }
    }

    public final void stopGame() {
        // Only the donation reminder is postponed here.
        DonationReminder.INSTANCE.remindLater();
    }

    public final void restartIfEngineChanged(String engine) {
        if (!connection.isRunning()) {
            return;
        }

        // requireNonNull throws if the worker lost its engine between the isRunning check and this
        // action. A non-multiplayer game whose type id differs from the requested engine is
        // restarted fully; otherwise only games with a selected set are started again in place.
        executeAction(() -> {
            GameEngine owner = Objects.requireNonNull(connection.getOwner());
            int old = owner.getGameId();
            EngineRegistry registry = EngineRegistry.INSTANCE;
            if (!registry.isMultiplayerEngine(old) && old != registry.getTypeId(engine)) {
                requestShutdown();
            } else if (registry.selectedSet(old) != null) {
                owner.start(engine); // the engine changes to another set of a custom type
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public void attachView(MainActivity view) {
        super.attachView(view);
        // The first tick fires at once, then once per second, refreshing the move times and the
        // donate icon.
        Flowable<Long> observable = Flowable.interval(0L, 1L, TimeUnit.SECONDS);
        subscribeFlowable(observable, sec -> {
            showBoardState();
            MainActivity activity = getView();
            if (activity != null) {
                ShashkiApp.Companion companion = ShashkiApp.Companion;
                activity.setDonateIconVisible(companion.isNativeLoadPending() || companion.isFlagSet());
            }
            return Unit.INSTANCE;
        });

        BehaviorRelay<Integer> title = titleSubject;
        subscribeObservable(title, titleRes -> {
            MainActivity activity = getView();
            if (activity != null) {
                activity.setTitle(titleRes.intValue());
            }
            return Unit.INSTANCE;
        });
        BehaviorRelay<Boolean> wait = waitSubject;
        subscribeObservable(wait, waiting -> {
            MainActivity activity = getView();
            if (activity != null) {
                activity.setBoardVisible(waiting.booleanValue());
            }
            return Unit.INSTANCE;
        });
        BehaviorRelay<Boolean> showTime = showTimeSubject;
        subscribeObservable(showTime, visible -> {
            MainActivity activity = getView();
            if (activity != null) {
                activity.setTimeVisible(visible.booleanValue());
            }
            return Unit.INSTANCE;
        });

        // Only true values reach the activity, and the flag is cleared only when an activity
        // actually refreshed.
        Observable<Boolean> observable2 = updateSettingsSubject.filter(update -> update);
        observeObservable(observable2, update -> {
            MainActivity activity = getView();
            if (activity != null) {
                activity.refreshSettings();
                updateSettingsSubject.accept(Boolean.FALSE);
            }
            return Unit.INSTANCE;
        });

        // A waiting state left over from an earlier shutdown is cleared before the worker starts.
        if (Boolean.TRUE.equals(waitSubject.getValue())) {
            waitSubject.accept(false);
        }
        // Paired with connection.stop in detachView, so the worker runs only while a view is
        // attached.
        connection.runAsync();
        if (DonationReminder.INSTANCE.isPremium()) {
            view.showDonateDialog();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Unregistering here prevents the receiver from outliving the presenter.
        broadcastManager.unregisterReceiver(readyReceiver);
        extras.clear();
        // The engine is stopped directly because destroy does not go through requestShutdown.
        EngineManager.INSTANCE.stopEngine();
    }

    public final void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    public final void openLink(String link) {
        // The link is parsed when subscribeObservable subscribes. The resulting game is offered in
        // a dialog whose callback is a GameSaver.
        Observable<GameState> observable = Observable.fromCallable(() -> InviteManager.INSTANCE.gameFromLink(link));
        subscribeObservable(observable, game -> {
            InviteManager inviteManager = InviteManager.INSTANCE;

            // requireNonNull throws if no context is available when the game arrives.
            Context context = Objects.requireNonNull(getContext());
            inviteManager.showGameDialog(context, game, false, new GameSaver(MainPresenter.this, game));
            return Unit.INSTANCE;
        });
    }

    public final void setShowTime(boolean show) {
        showTimeEnabled = show;

        EngineRegistry r = EngineRegistry.INSTANCE;
        GameEngine owner = connection.getOwner();
        // With no engine the registry is asked about id -1.
        boolean time = !r.isTimeUnsupported(owner == null ? -1 : owner.getGameId());
        showTimeSubject.accept(showTimeEnabled && time);
    }

    @Override
    public void detachView(MainActivity view) {
        super.detachView(view);
        connection.stop();
    }

    public final Object getExtra(String key) {
        // Returns null for keys never stored and after destroy has cleared the map.
        Object obj = extras.get(key);
        return obj;
    }

    // Accessors for the helper classes of this package
    public static final void onServiceReady(MainPresenter presenter) {
        // The helper classes OnServiceConnected and StateRefresher reach these private methods
        // through the static accessors.
        presenter.onServiceConnected();
    }

    public static final void triggerToolbarUpdate(MainPresenter presenter) {
        presenter.updateToolbar();
    }

    public static final MainActivity getViewOf(MainPresenter presenter) {
        return presenter.getView();
    }

    /**
     * Raw types are used here, so the handler's argument type is not checked against the
     * observable.
     */
    public static final Disposable subscribeObservableFor(MainPresenter presenter, Observable observable, Function1 handler) {
        return presenter.subscribeObservable(observable, handler);
    }

    /** Companion.postType for Kotlin callers, which reach the nested class rather than the field. */
    public static void postType(int type) {
        Companion.postType(type);
    }

    public static final class Companion {
        private Companion() {
        }

        public final void postType(int type) {
            // Every live presenter subscribed to typeSubject receives the type and restarts its
            // engine.
            typeSubject.accept(type);
        }
    }
}
