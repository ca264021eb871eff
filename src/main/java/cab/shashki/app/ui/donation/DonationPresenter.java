/*
 * Connects to the Play Billing service, loads six in-app donation products, shows their prices,
 * launches a purchase for the chosen product and consumes each completed purchase. A background
 * interval keeps retrying the connection, and each successful setup loads product details and
 * consumes purchases already owned. Results reach the view only through two replaying relays, for
 * details and message, and two timestamps that bindView checks once per second. Errors and thanks
 * therefore appear as one toast per change, not straight from the billing callbacks.
 */
package cab.shashki.app.ui.donation;

import android.app.Activity;
import android.content.Context;

import cab.shashki.app.BasePresenter;
import cab.shashki.app.R;
import cab.shashki.app.service.DonationReminder;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DonationPresenter extends BasePresenter<DonationView> {
    private final BillingClient billingClient;
    /**
     * Set and cleared by the billing connection callbacks; while it is false, the polling loop
     * retries and buySku reports an error instead of launching.
     */
    private boolean connected;

    /**
     * Time of the latest billing failure; each write makes hasRecentError true for 3 seconds.
     */
    private long lastErrorTime;
    /**
     * Time of the latest successful consume, read by hasRecentPurchase.
     */
    private long purchaseTime;
    /**
     * Holds the product details once loaded and replays them to each newly bound view; it is empty
     * until the first successful query.
     */
    private final BehaviorRelay<List<SkuDetails>> skuDetails = BehaviorRelay.create();
    /**
     * Starts with the thanks text if the reminder was already disabled, and otherwise with the
     * donation request.
     */
    private final BehaviorRelay<Integer> mainMessage = BehaviorRelay.createDefault(DonationReminder.INSTANCE.isReminderDisabled() ? R.string.donate_thanks : R.string.donate_text);
    /**
     * Receives the outcome of each purchase flow started by buySku.
     */
    private final PurchasesUpdatedListener purchaseListener = (billingResult, purchases) -> onPurchasesUpdated(DonationPresenter.this, billingResult, purchases);

    public DonationPresenter(Context context) {
        super();
        BillingClient.Builder newBuilder = BillingClient.newBuilder(context);
        newBuilder.setListener(this.purchaseListener);
        newBuilder.enablePendingPurchases();
        BillingClient build = newBuilder.build();
        this.billingClient = build;
        startPurchasePolling();
    }

    private final void querySkuDetails() {
        List<SkuDetails> details = this.skuDetails.getValue();
        // The query is skipped when details are already loaded, so reconnects do not fetch them
        // again; a null or empty list triggers a new query.
        if (!(details != null && (!details.isEmpty()))) {
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add("donate_1");
            skuList.add("donate_2");
            skuList.add("donate_3");
            skuList.add("donate_4");
            skuList.add("donate_5");
            skuList.add("donate_6");
            SkuDetailsParams.Builder newBuilder = SkuDetailsParams.newBuilder();
            newBuilder.setSkusList(skuList);
            newBuilder.setType("inapp");
            this.billingClient.querySkuDetailsAsync(newBuilder.build(), (r, skus) -> onSkuDetailsResponse(DonationPresenter.this, r, skus));
        }
    }

    private static final void onSkuDetailsResponse(DonationPresenter donationPresenter, BillingResult r, List<SkuDetails> skus) {
        // 0 is the library's OK code; an OK response with null details changes nothing, and any
        // other code records an error.
        if (r.getResponseCode() == 0) {
            if (skus != null) {
                donationPresenter.skuDetails.accept(skus);
            }
        } else {
            donationPresenter.lastErrorTime = System.currentTimeMillis();
        }
    }

    private static final Boolean hasRecentError(DonationPresenter donationPresenter, Long it) {
        // True for 3000 ms after the last error: an error at 10 000 ms is reported by checks at 11
        // 000 and 12 000 but not at 13 000.
        return Boolean.valueOf(donationPresenter.lastErrorTime + 3000 > System.currentTimeMillis());
    }

    private static final Boolean hasRecentPurchase(DonationPresenter donationPresenter, Long it) {
        return Boolean.valueOf(donationPresenter.purchaseTime + 2000 > System.currentTimeMillis());
    }

    /**
     * Consumes the purchase rather than only acknowledging it, so the same product can be bought
     * again.
     */
    private final void acknowledgePurchase(Purchase purchase) {
        ConsumeParams.Builder newBuilder = ConsumeParams.newBuilder();
        newBuilder.setPurchaseToken(purchase.getPurchaseToken());
        ConsumeParams build = newBuilder.build();
        this.billingClient.consumeAsync(build, (billingResult, s) -> onAcknowledged(DonationPresenter.this, billingResult, s));
    }

    private static final void onAcknowledged(DonationPresenter donationPresenter, BillingResult billingResult, String purchaseToken) {
        // On success the reminder is turned off, the thanks window starts and the message
        // switches; response code 5, the library's developer-error code, is not recorded as an
        // error.
        if (billingResult.getResponseCode() == 0) {
            DonationReminder.INSTANCE.disableReminder();
            donationPresenter.purchaseTime = System.currentTimeMillis();
            donationPresenter.mainMessage.accept(Integer.valueOf(R.string.donate_thanks));
        } else if (billingResult.getResponseCode() != 5) {
            donationPresenter.lastErrorTime = System.currentTimeMillis();
        }
    }

    // Tries to (re)connect to the billing service every 5 seconds while disconnected
    private final void startPurchasePolling() {
        // The first tick fires at once on a new thread, surplus ticks are dropped under
        // backpressure, and the subscription is added to the presenter's lifetime disposables.
        Disposable disposable = Flowable.interval(0L, 5L, TimeUnit.SECONDS).subscribeOn(io.reactivex.schedulers.Schedulers.newThread()).onBackpressureDrop().subscribe(l -> pollPurchases(DonationPresenter.this, l), Throwable::printStackTrace);
        io.reactivex.rxkotlin.DisposableKt.addTo(disposable, getLifetimeDisposables());
    }

    private static final void pollPurchases(DonationPresenter donationPresenter, Long tick) {
        // While connected, a tick does nothing; a failed setup leaves connected false, so the next
        // tick 5 seconds later tries again.
        if (!donationPresenter.connected) {
            donationPresenter.billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        donationPresenter.connected = true;
                        donationPresenter.querySkuDetails();
                        // Purchases already owned when the connection is made are consumed here
                        // too, not only the ones reported by the purchase listener.
                        List<Purchase> purchases = donationPresenter.billingClient.queryPurchases("inapp").getPurchasesList();
                        if (purchases != null) {
                            for (Purchase it : purchases) {
                                donationPresenter.acknowledgePurchase(it);
                            }
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    donationPresenter.connected = false;
                }
            });
        }
    }

    private static final void onPurchasesUpdated(DonationPresenter donationPresenter, BillingResult billingResult, List<Purchase> purchases) {
        // OK with a list consumes each purchase; code 1 (user canceled) is silent, and any other
        // code records an error, as does OK with a null list.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            Iterator<Purchase> it = purchases.iterator();
            while (it.hasNext()) {
                Purchase purchase = it.next();
                donationPresenter.acknowledgePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() != 1) {
            donationPresenter.lastErrorTime = System.currentTimeMillis();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Closes the billing connection after the base cleanup.
        this.billingClient.endConnection();
    }

    /**
     * Subscribes this view to four streams; each BehaviorRelay emits its current value at once, so
     * a view that binds again gets the loaded prices and the current message immediately.
     */
    public void bindView(DonationView view) {
        super.attachView(view);
        BehaviorRelay<List<SkuDetails>> behaviorRelay = this.skuDetails;

        observeObservable(behaviorRelay, (Function1<List<SkuDetails>, Unit>) new Function1() {
            @Override
            public Object invoke(final Object o) {
                onValue((List<SkuDetails>) o);
                return Unit.INSTANCE;
            }

            public final void onValue(final List<SkuDetails> details) {
                DonationView view = getView();
                if (view != null) {
                    // Prices keep the order of the loaded details, which is the same order buySku
                    // indexes into.
                    ArrayList<String> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(details, 10));
                    for (SkuDetails skuDetails : details) {
                        String price = skuDetails.getPrice();
                        arrayList.add(price);
                    }
                    view.setPrices(arrayList);
                }
            }

        });
        BehaviorRelay<Integer> behaviorRelay2 = this.mainMessage;

        observeObservable(behaviorRelay2, (Function1<Integer, Unit>) new Function1() {
            @Override
            public Object invoke(final Object o) {
                onValue((Integer) o);
                return Unit.INSTANCE;
            }

            public final void onValue(final Integer it) {
                DonationView view = getView();
                if (view != null) {
                    view.setMainMessage(it);
                }
            }

        });
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // The error window is sampled every second, first after one second; distinctUntilChanged
        // emits true once per window, so a burst of errors within 3 seconds gives a single toast.
        Flowable<Boolean> hasRecentErrorFlow = Flowable.interval(1L, timeUnit).map(l -> hasRecentError(DonationPresenter.this, l)).distinctUntilChanged();

        observeFlowable(hasRecentErrorFlow, (Function1<Boolean, Unit>) new Function1() {
            @Override
            public Object invoke(final Object o) {
                onValue((Boolean) o);
                return Unit.INSTANCE;
            }

            public final void onValue(final Boolean it) {
                if (it.booleanValue()) {
                    DonationView view = getView();
                    if (view != null) {
                        view.showError();
                    }
                }
            }

        });
        // Same scheme with a 2-second window, so each successful consume shows thanks once.
        Flowable<Boolean> hasRecentPurchaseFlow = Flowable.interval(1L, timeUnit).map(l -> hasRecentPurchase(DonationPresenter.this, l)).distinctUntilChanged();

        observeFlowable(hasRecentPurchaseFlow, (Function1<Boolean, Unit>) new Function1() {
            @Override
            public Object invoke(final Object o) {
                onValue((Boolean) o);
                return Unit.INSTANCE;
            }

            public final void onValue(final Boolean it) {
                if (it.booleanValue()) {
                    DonationView view = getView();
                    if (view != null) {
                        view.showThanks();
                    }
                }
            }

        });
        // Each bind marks the reminder as dismissed.
        DonationReminder.INSTANCE.markDismissed();
    }

    /**
     * Does nothing when the context is not an Activity, when details are not loaded yet, or when
     * position is out of range.
     */
    public final void buySku(int position) {
        SkuDetails details;
        Activity act;
        Context context = getContext();
        if (context instanceof Activity) {
            act = (Activity) context;
        } else {
            act = null;
        }
        List<SkuDetails> list = this.skuDetails.getValue();
        if (act != null && list != null && (details = CollectionsKt.getOrNull(list, position)) != null) {
            // Details are loaded but the service is disconnected: the tap shows an error through
            // the error window instead of launching.
            if (!this.connected) {
                this.lastErrorTime = System.currentTimeMillis();
                return;
            }
            BillingFlowParams.Builder newBuilder = BillingFlowParams.newBuilder();
            newBuilder.setSkuDetails(details);
            BillingFlowParams build = newBuilder.build();
            BillingResult launchBillingFlow = this.billingClient.launchBillingFlow(act, build);
            // Only the launch failure is reported here; the purchase outcome arrives later through
            // purchaseListener.
            if (launchBillingFlow.getResponseCode() != 0) {
                this.lastErrorTime = System.currentTimeMillis();
            }
        }
    }
}
