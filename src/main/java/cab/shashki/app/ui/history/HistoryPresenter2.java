/*
 * Holds the history screen's search filter as one mutable GameFilter inside a BehaviorRelay,
 * loaded from FilterDao when a game id other than -1 is given. Setters change that object in place
 * and push the changed field straight to the view, because changing a relay's current value in
 * place does not emit to its subscribers. attachView sends the whole filter, and any saved id, to
 * a newly attached view. saveGame stores the filter on the io scheduler and sends the returned id
 * back through the second relay to showProgress.
 */
package cab.shashki.app.ui.history;

import cab.shashki.app.BasePresenter;
import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.db.FilterDao;
import cab.shashki.app.db.game.GameFilter;

import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.rxkotlin.DisposableKt;

import kotlin.Unit;

public final class HistoryPresenter2 extends BasePresenter<HistoryScreen> {
    /**
     * Comes from the shared ShashkiDatabase instance when the presenter is built; both the load in
     * the constructor and the insert in saveGame go through it.
     */
    private final FilterDao dao = ShashkiDatabase.Companion.getInstance().filterDao();
    /**
     * Starts with a fresh GameFilter, so getValue() is not null and every setter can dereference
     * it before any load finishes.
     */
    private final BehaviorRelay<GameFilter> filterRelay;
    /**
     * Created without a default, so a view gets no showProgress call until a save has returned an
     * id.
     */
    private final BehaviorRelay<Integer> savedIdRelay;

    public HistoryPresenter2(int gameId) {
        BehaviorRelay<GameFilter> relay = filterRelay = BehaviorRelay.createDefault(new GameFilter());
        savedIdRelay = BehaviorRelay.create();
        // With -1 the default filter stays. Otherwise the stored row is read on the io scheduler
        // and accepted into the relay, which emits it to the observer set up in attachView; errors
        // are only printed.
        if (gameId != -1) {
            Disposable disposable = Flowable.fromCallable(() -> dao.getFilter(gameId)).subscribeOn(Schedulers.io()).subscribe(given -> relay.accept(given), Throwable::printStackTrace);
            // Kept in the presenter's lifetime disposables, as is the save subscription in
            // saveGame.
            DisposableKt.addTo(disposable, getLifetimeDisposables());
        }
    }

    /**
     * Sets or clears one bit of the ai mask: on ORs the flag in, off ANDs with its complement,
     * e.g. current 5 with flag 4 off gives 5 & ~4 = 1. The view gets the new mask through
     * setFilter.
     */
    private final void updateFlagBits(int flag, boolean isOn) {
        int current = filterRelay.getValue().getAi();
        int newValue;
        if (isOn) {
            newValue = flag | current;
        } else {
            newValue = ~flag & current;
        }
        filterRelay.getValue().setAi(newValue);
        HistoryScreen view = getView();
        if (view != null) {
            view.setFilter(newValue);
        }
    }

    // Type 1 stands for any type; selecting every other type bit collapses back to it
    private final void updateFilterMask(int flag, boolean isOn) {
        int current = filterRelay.getValue().getType();
        int newValue = 1;
        if (isOn) {
            // & binds tighter than |, so the any bit 1 is cleared from the current mask before
            // flag is added: from 1, turning on 4 gives 4; from 4, turning on 8 gives 12.
            int combined = flag | current & ~1;
            // 16382 (0x3FFE) has every type bit from 2 to 8192 set; that case keeps the default 1
            // instead.
            if (combined != 16382) {
                newValue = combined;
            }
        } else {
            int cleared = ~flag;
            // Turning one type off while any is selected selects all the others, e.g. flag 2 gives
            // ~2 & 0x3FFE = 0x3FFC.
            if (current == 1) {
                newValue = cleared & 0x3ffe;
            } else {
                // A plain clear; removing the only remaining bit gives 0, the same value
                // setAnyType(false) stores.
                newValue = current & cleared;
            }
        }
        filterRelay.getValue().setType(newValue);
        HistoryScreen view = getView();
        if (view != null) {
            view.showCount(newValue);
        }
    }

    public final void setStartTime(long time) {
        filterRelay.getValue().setFrom(time);
        HistoryScreen view = getView();
        if (view != null) {
            // Both bounds are sent, so the view shows the whole range after either end changes.
            view.showDateRange(filterRelay.getValue().getFrom(), filterRelay.getValue().getTo());
        }
    }

    /**
     * Stored without a view call, unlike the date and mask setters.
     */
    public final void setInverse(boolean isOn) {
        filterRelay.getValue().setInverse(isOn);
    }

    public final void setMultiplayer(boolean isOn) {
        filterRelay.getValue().setMultiplayer(isOn);
    }

    public final void setTypeBit64(boolean isOn) {
        updateFilterMask(64, isOn);
    }

    public final void setTypeBit32(boolean isOn) {
        updateFilterMask(32, isOn);
    }

    public final void setTypeBit512(boolean isOn) {
        updateFilterMask(512, isOn);
    }

    public final void setTypeBit4(boolean isOn) {
        updateFilterMask(4, isOn);
    }

    public final void setCustomPosition(boolean isOn) {
        filterRelay.getValue().setCustomPosition(isOn);
    }

    public final void setTypeBit2048(boolean isOn) {
        updateFilterMask(2048, isOn);
    }

    public final void setEndTime(long time) {
        filterRelay.getValue().setTo(time);
        HistoryScreen view = getView();
        if (view != null) {
            view.showDateRange(filterRelay.getValue().getFrom(), filterRelay.getValue().getTo());
        }
    }

    public final void setTypeBit1024(boolean isOn) {
        updateFilterMask(1024, isOn);
    }

    public final void setTypeBit4096(boolean isOn) {
        updateFilterMask(4096, isOn);
    }

    public void attachView(HistoryScreen view) {
        super.attachView(view);
        BehaviorRelay<Integer> savedId = this.savedIdRelay;
        // Each callback reads getView() again before every call, since a value can arrive after
        // the view is gone; the lambdas return Unit.INSTANCE as Kotlin function lambdas must.
        observeObservable(savedId, integer -> {
            HistoryScreen screen = getView();
            if (screen != null) {
                screen.showProgress(integer);
            }
            return Unit.INSTANCE;
        });
        BehaviorRelay<GameFilter> filters = this.filterRelay;
        // Every emitted filter refreshes each part of the view: dates, type mask, ai mask, name,
        // moves and the three boolean flags.
        observeObservable(filters, filter -> {
            HistoryScreen screen = getView();
            if (screen != null) {
                screen.showDateRange(filter.getFrom(), filter.getTo());
            }
            screen = getView();
            if (screen != null) {
                screen.showCount(filter.getType());
            }
            screen = getView();
            if (screen != null) {
                screen.setFilter(filter.getAi());
            }
            screen = getView();
            if (screen != null) {
                screen.showTitle(filter.getName());
            }
            screen = getView();
            if (screen != null) {
                screen.showMessage(filter.getMoves());
            }
            screen = getView();
            if (screen != null) {
                screen.setFlags(filter.isMultiplayer(), filter.isCustomPosition(), filter.isInverse());
            }
            return Unit.INSTANCE;
        });
    }

    public final Long getStartTime() {
        return filterRelay.getValue().getFrom();
    }

    public final Long getEndTime() {
        return filterRelay.getValue().getTo();
    }

    public final void saveGame(String name, String moves) {
        filterRelay.getValue().setName(name);
        filterRelay.getValue().setMoves(moves);
        // Name and moves are written into the relay's filter first so the stored row includes
        // them. The lambda reads getValue() when it runs on the io thread, and the long id from
        // insertFilter is narrowed to int before savedIdRelay gets it.
        Flowable<Integer> single = Flowable.fromCallable(() -> (int) dao.insertFilter(filterRelay.getValue())).subscribeOn(Schedulers.io());
        BehaviorRelay<Integer> savedId = this.savedIdRelay;
        Disposable disposable = single.subscribe(given -> savedId.accept(given), Throwable::printStackTrace);
        DisposableKt.addTo(disposable, getLifetimeDisposables());
    }

    public final void setTypeBit128(boolean isOn) {
        updateFilterMask(128, isOn);
    }

    public final void setTypeBit8192(boolean isOn) {
        updateFilterMask(8192, isOn);
    }

    public final void setAiBit8(boolean isOn) {
        updateFlagBits(8, isOn);
    }

    public final void setAiBit1(boolean isOn) {
        updateFlagBits(1, isOn);
    }

    public final void setAiBit4(boolean isOn) {
        updateFlagBits(4, isOn);
    }

    public final void setAiBit2(boolean isOn) {
        updateFlagBits(2, isOn);
    }

    /**
     * Replaces the whole type mask: on gives 1 (any) and off gives 0, dropping any single type
     * bits chosen before.
     */
    public final void setAnyType(boolean isOn) {
        filterRelay.getValue().setType(isOn ? 1 : 0);
        HistoryScreen view = getView();
        if (view != null) {
            view.showCount(filterRelay.getValue().getType());
        }
    }

    public final void setTypeBit8(boolean isOn) {
        updateFilterMask(8, isOn);
    }

    public final void setTypeBit16(boolean isOn) {
        updateFilterMask(16, isOn);
    }

    public final void setTypeBit2(boolean isOn) {
        updateFilterMask(2, isOn);
    }

    public final void setTypeBit256(boolean isOn) {
        updateFilterMask(256, isOn);
    }
}
