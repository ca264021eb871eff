/*
 * Donation screen: shows six priced options and a message, and sends a tap on option n to the
 * presenter as buySku(n - 1). The presenter is bound in onResume and detached in onPause, so its
 * price, message, error and thanks updates reach only a resumed activity. Views are found once and
 * then kept in a small id-to-view cache.
 */
package cab.shashki.app.ui.donation;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cab.shashki.app.BaseActivity;
import cab.shashki.app.R;
import cab.shashki.app.ResourceIds;
import cab.shashki.app.ThemedActivity;

import kotlin.collections.CollectionsKt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DonationActivity extends BaseActivity<DonationPresenter> implements DonationView {
    /**
     * Filled lazily by getCachedView; ids that find no view are not stored.
     */
    public Map<Integer, View> _$_findViewCache = new LinkedHashMap();

    /**
     * Indexes 0 to 5 follow the order of the price list in setPrices, so each option buys the
     * product whose price it shows.
     */
    private static final void onPriceClick0(DonationActivity donationActivity, View view) {
        donationActivity.getPresenter().buySku(0);
    }

    private static final void onPriceClick1(DonationActivity donationActivity, View view) {
        donationActivity.getPresenter().buySku(1);
    }

    private static final void onPriceClick2(DonationActivity donationActivity, View view) {
        donationActivity.getPresenter().buySku(2);
    }

    private static final void onPriceClick3(DonationActivity donationActivity, View view) {
        donationActivity.getPresenter().buySku(3);
    }

    private static final void onPriceClick4(DonationActivity donationActivity, View view) {
        donationActivity.getPresenter().buySku(4);
    }

    private static final void onPriceClick5(DonationActivity donationActivity, View view) {
        donationActivity.getPresenter().buySku(5);
    }


    @Override
    public void showError() {
        Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showThanks() {
        Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before the option views are looked up below.
        setContentView(R.layout.donations);
        ThemedActivity.initDefaultToolbar$default(this, R.string.donate, false, 2, null);

        ((TextView) getCachedView(R.id.donateOption1)).setOnClickListener(view -> onPriceClick0(DonationActivity.this, view));
        ((TextView) getCachedView(R.id.donateOption2)).setOnClickListener(view -> onPriceClick1(DonationActivity.this, view));
        ((TextView) getCachedView(R.id.donateOption3)).setOnClickListener(view -> onPriceClick2(DonationActivity.this, view));
        ((TextView) getCachedView(R.id.donateOption4)).setOnClickListener(view -> onPriceClick3(DonationActivity.this, view));
        ((TextView) getCachedView(R.id.donateOption5)).setOnClickListener(view -> onPriceClick4(DonationActivity.this, view));
        ((TextView) getCachedView(R.id.donateOption6)).setOnClickListener(view -> onPriceClick5(DonationActivity.this, view));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with bindView in onResume; presenter updates that arrive while the activity is
        // paused are not shown.
        getPresenter().detachView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding again replays the presenter's latest prices and message to this view.
        getPresenter().bindView(this);
    }

    /**
     * The argument is a string resource id and is set directly as the message text.
     */
    @Override
    public void setMainMessage(int message) {
        ((TextView) getCachedView(R.id.donateMessage)).setText(message);

    }

    /**
     * Returns the cached view, or finds and caches it; a missing id returns null and is searched
     * again on the next call, so callers that cast and use the result need the id to be in the
     * current layout.
     */
    public View getCachedView(int resId) {
        Map<Integer, View> map = _$_findViewCache;
        View view = map.get(resId);
        if (view == null) {
            View found = findViewById(resId);
            if (found == null) {
                view = null;
            } else {
                map.put(resId, found);
                view = found;
            }
        }
        return view;
    }

    @Override
    protected DonationPresenter createPresenter() {
        // The presenter builds its billing client from this activity as the context.
        return new DonationPresenter(this);
    }

    /**
     * Fills the options in list order; with fewer than six prices, the remaining options keep
     * their text, and prices beyond the sixth are ignored.
     */
    @Override
    public void setPrices(List<String> prices) {
        String item = CollectionsKt.getOrNull(prices, 0);
        if (item != null) {
            ((TextView) getCachedView(R.id.donateOption1)).setText(item);
        }
        String item2 = CollectionsKt.getOrNull(prices, 1);
        if (item2 != null) {
            ((TextView) getCachedView(R.id.donateOption2)).setText(item2);
        }
        String item3 = CollectionsKt.getOrNull(prices, 2);
        if (item3 != null) {
            ((TextView) getCachedView(R.id.donateOption3)).setText(item3);
        }
        String item4 = CollectionsKt.getOrNull(prices, 3);
        if (item4 != null) {
            ((TextView) getCachedView(R.id.donateOption4)).setText(item4);
        }
        String item5 = CollectionsKt.getOrNull(prices, 4);
        if (item5 != null) {
            ((TextView) getCachedView(R.id.donateOption5)).setText(item5);
        }
        String item6 = CollectionsKt.getOrNull(prices, 5);
        if (item6 != null) {
            ((TextView) getCachedView(R.id.donateOption6)).setText(item6);
        }
    }
}
