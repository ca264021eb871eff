/*
 * Shows a list of saved Halma parameter sets and relays taps on them to a HalmaSettingsPresenter,
 * which drives the screen back through the HalmaSettingsView callbacks here: error, delete and
 * name snackbars, the QR bitmap, the loading spinner and the item list. onCreate sets the layout,
 * then onPresenterCreated builds the ParamsAdapter from three presenter method references and
 * wires up the list, the swipe callback and the buttons. The view is attached to the presenter in
 * onResume and detached in onPause. The scan button starts a QR scan with request code 8, and
 * onActivityResult passes the scanned text to the presenter.
 */
package cab.shashki.app.ui.halma;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.db.entities.HalmaParams;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import cab.shashki.app.BaseActivity;
import cab.shashki.app.ThemedActivity;

import cab.shashki.app.ui.ThemeUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.disposables.Disposable;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import presenters.HalmaSettingsPresenter;
import presenters.HalmaSettingsView;

public final class HalmaSettingsActivity extends BaseActivity<HalmaSettingsPresenter> implements HalmaSettingsView {
    /**
     * Cache for findCachedView, keyed by view id. It only ever holds views that were actually
     * found.
     */
    public Map<Integer, View> views = new LinkedHashMap<>();
    /**
     * Set in onPresenterCreated. Any read before that hits
     * throwUninitializedPropertyAccessException rather than a plain null dereference.
     */
    private ParamsAdapter adapter;

    /**
     * Static accessor used by the anonymous swipe predicate in onPresenterCreated. It returns the
     * field as it is, so it gives null before setup.
     */
    public static final ParamsAdapter getAdapter(HalmaSettingsActivity halmaSettingsActivity) {
        return halmaSettingsActivity.adapter;
    }

    /**
     * Bound to the paste button; it forwards the click to presenter.onBackClick.
     */
    private static final void onActionClick(HalmaSettingsPresenter halmaSettingsPresenter, View view) {
        Intrinsics.checkNotNullParameter(halmaSettingsPresenter, "$presenter");
        halmaSettingsPresenter.onBackClick();
    }

    /**
     * Bound to the scan button; it starts the QR scanner through showQrCode.
     */
    private static final void onShareClick(HalmaSettingsActivity halmaSettingsActivity, View view) {
        Intrinsics.checkNotNullParameter(halmaSettingsActivity, "this$0");
        halmaSettingsActivity.showQrCode();
    }

    /**
     * Undo action of the delete snackbar. It calls g() on the handle passed with the snackbar,
     * then rebinds row index so the item shows again. It throws if the adapter was never created.
     */
    private static final void onUndoClick(Disposable disposable, HalmaSettingsActivity halmaSettingsActivity, int index, View view) {
        Intrinsics.checkNotNullParameter(disposable, "$disposable");
        Intrinsics.checkNotNullParameter(halmaSettingsActivity, "this$0");
        // The handle from the presenter is disposed first. The row at index is then rebound, so it
        // is drawn again from the adapter's items, which this method does not change.
        disposable.dispose();
        RecyclerView.Adapter adapter2 = halmaSettingsActivity.adapter;
        if (adapter2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            adapter2 = null;
        }
        adapter2.notifyItemChanged(index);
    }

    /**
     * Bound to the QR image in onCreate, so tapping a shown code hides it again. GONE also frees
     * the image's layout space.
     */
    private static final void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    private static final void onBuilderClick(HalmaSettingsActivity halmaSettingsActivity, View view) {
        Intrinsics.checkNotNullParameter(halmaSettingsActivity, "this$0");
        halmaSettingsActivity.startActivity(new Intent(halmaSettingsActivity, BuilderActivity.class));
    }

    /**
     * Starts a ZXing scan limited to QR codes, with orientation unlocked and the beep off. Request
     * code 8 must match the check in onActivityResult, or the scanned result is ignored.
     */
    private final void showQrCode() {
        IntentIntegrator qrScanner = new IntentIntegrator(this);
        qrScanner.setDesiredBarcodeFormats("QR_CODE");
        qrScanner.setRequestCode(8);
        qrScanner.setOrientationLocked(false);
        qrScanner.setBeepEnabled(false);
        qrScanner.initiateScan();
    }

    /**
     * Returns the view with id i and searches the content view only on a cache miss. A found view
     * is stored, so later calls skip findViewById. A null result is not stored, so a view missing
     * now is searched for again on the next call. Example: the first call for R.id.list runs
     * findViewById and stores the result; the second call returns the stored view.
     */
    public View findCachedView(int i) {
        Map<Integer, View> map = this.views;
        View findViewById = map.get(Integer.valueOf(i));
        if (findViewById == null) {
            findViewById = findViewById(i);
            if (findViewById == null) {
                return null;
            }
            map.put(Integer.valueOf(i), findViewById);
        }
        return findViewById;
    }

    @Override // presenters.HalmaSettingsView
    public void showError() {
        // Every snackbar on this screen is anchored on the list view.
        Snackbar.make((RecyclerView) findCachedView(R.id.list), R.string.error, Snackbar.LENGTH_SHORT).show();
    }

    @Override // presenters.HalmaSettingsView
    public void showDeleteSnackbar(int index, int timeout, Disposable disposable) {
        Intrinsics.checkNotNullParameter(disposable, "disposable");
        // timeout is passed straight through as the snackbar duration, so it can be a LENGTH
        // constant or a duration in milliseconds.
        Snackbar make = Snackbar.make((RecyclerView) findCachedView(R.id.list), R.string.delete, timeout);
        Intrinsics.checkNotNullExpressionValue(make, "make(list, R.string.delete, timeout)");
        // The cancel action captures this disposable and index; onUndoClick does the rest.
        make.setAction(android.R.string.cancel, view -> onUndoClick(disposable, this, index, view));
        make.show();
    }

    @Override // presenters.HalmaSettingsView
    public void showName(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        Snackbar.make((RecyclerView) findCachedView(R.id.list), name, Snackbar.LENGTH_SHORT).show();
    }

    @Override // presenters.HalmaSettingsView
    public void showQr(Bitmap qr) {
        Intrinsics.checkNotNullParameter(qr, "qr");
        ((ImageView) findCachedView(R.id.qrImage)).setVisibility(View.VISIBLE);
        ((ImageView) findCachedView(R.id.qrImage)).setImageBitmap(qr);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden spinner takes no space.
     */
    @Override // presenters.HalmaSettingsView
    public void showLoading(boolean show) {
        ((ProgressBar) findCachedView(R.id.progress)).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override // presenters.HalmaSettingsView
    public void showParams(List<HalmaParams> list, HalmaParams params) {
        Intrinsics.checkNotNullParameter(list, "list");
        ((ProgressBar) findCachedView(R.id.progress)).setVisibility(View.GONE);
        // Loading ends once a list arrives. The items then replace the adapter's content, and
        // params becomes the selected entry, which may be null.
        ParamsAdapter paramsAdapter = this.adapter;
        if (paramsAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            paramsAdapter = null;
        }
        paramsAdapter.setItems(list, params);
    }

    /**
     * Adapter for the params list. It keeps its own copy of the items and the selected entry. Each
     * row has three click targets, and each one goes to one of the callbacks given at
     * construction.
     */
    public static final class ParamsAdapter extends RecyclerView.Adapter<ParamsViewHolder> {
        private final List<HalmaParams> items;
        private final Function1<HalmaParams, Unit> onCopyClick;
        private final Function1<HalmaParams, Unit> onOpenClick;
        private final Function1<HalmaParams, Unit> onQrClick;
        private HalmaParams selected;

        /**
         * The three callbacks are stored unchanged; the casts only narrow the wildcard generic
         * types.
         */
        public ParamsAdapter(Function1<? super HalmaParams, Unit> open, Function1<? super HalmaParams, Unit> qr, Function1<? super HalmaParams, Unit> onCopy) {
            Intrinsics.checkNotNullParameter(open, "open");
            Intrinsics.checkNotNullParameter(qr, "qr");
            Intrinsics.checkNotNullParameter(onCopy, "onCopy");
            this.onOpenClick = (Function1<HalmaParams, Unit>) open;
            this.onQrClick = (Function1<HalmaParams, Unit>) qr;
            this.onCopyClick = (Function1<HalmaParams, Unit>) onCopy;
            this.items = new ArrayList<>();
        }

        /**
         * Entries are compared by getId, not by object identity. Example: with the entry of id 3
         * selected, tapping the row with id 3 does nothing, while tapping id 4 calls onOpenClick
         * with that entry. With no selection, every tap opens.
         */
        private static final void openClicked(HalmaParams halmaParams, ParamsAdapter paramsAdapter, View view) {
            Intrinsics.checkNotNullParameter(halmaParams, "$engine");
            Intrinsics.checkNotNullParameter(paramsAdapter, "this$0");
            HalmaParams halmaParams2 = paramsAdapter.selected;
            boolean alreadySelected = false;
            if (halmaParams2 != null && halmaParams.getId() == halmaParams2.getId()) {
                alreadySelected = true;
            }
            // The params that are already selected are not opened again
            if (!alreadySelected) {
                paramsAdapter.onOpenClick.invoke(halmaParams);
            }
        }

        private static final void qrClicked(ParamsAdapter paramsAdapter, HalmaParams halmaParams, View view) {
            Intrinsics.checkNotNullParameter(paramsAdapter, "this$0");
            Intrinsics.checkNotNullParameter(halmaParams, "$engine");
            paramsAdapter.onQrClick.invoke(halmaParams);
        }

        private static final void copyClicked(ParamsAdapter paramsAdapter, HalmaParams halmaParams, View view) {
            Intrinsics.checkNotNullParameter(paramsAdapter, "this$0");
            Intrinsics.checkNotNullParameter(halmaParams, "$engine");
            paramsAdapter.onCopyClick.invoke(halmaParams);
        }

        /**
         * Reports whether row i is something other than the selected entry, comparing ids.
         * getOrNull turns an out-of-range i into a null id, which never equals a selected id, so
         * such an i gives true. Example: with id 5 selected and items[2] of id 5, isNotSelected(2)
         * is false; isNotSelected(9) on a three-item list is true; with no selection, every i
         * gives true.
         */
        public final boolean isNotSelected(int i) {
            Integer num;
            if (this.selected != null) {
                HalmaParams halmaParams = (HalmaParams) CollectionsKt.getOrNull(this.items, i);
                if (halmaParams == null) {
                    num = null;
                } else {
                    num = Integer.valueOf(halmaParams.getId());
                }
                HalmaParams halmaParams2 = this.selected;
                if (Intrinsics.areEqual(num, halmaParams2 == null ? null : Integer.valueOf(halmaParams2.getId()))) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ParamsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            Intrinsics.checkNotNullParameter(viewGroup, "parent");
            // Inflated with attachToRoot false, because RecyclerView attaches item views itself.
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.universal_checkers_item, viewGroup, false);
            Intrinsics.checkNotNullExpressionValue(inflate, "from(parent.context).inf…kers_item, parent, false)");
            return new ParamsViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(ParamsViewHolder paramsViewHolder, int i) {
            Intrinsics.checkNotNullParameter(paramsViewHolder, "holder");
            // Listeners are set on every bind, not at creation. Holders are reused across
            // positions, so each listener must capture the entry for the current position.
            HalmaParams halmaParams = this.items.get(i);
            paramsViewHolder.getNameView().setText(halmaParams.getName());
            paramsViewHolder.getNameView().setOnClickListener(view -> openClicked(halmaParams, this, view));
            paramsViewHolder.getCopyView().setOnClickListener(view -> copyClicked(this, halmaParams, view));
            paramsViewHolder.getQrView().setOnClickListener(view -> qrClicked(this, halmaParams, view));
        }

        public final void setItems(List<HalmaParams> items, HalmaParams selected) {
            Intrinsics.checkNotNullParameter(items, "items");
            // The adapter keeps its own list, cleared and refilled here. Later changes to the
            // caller's list do not show until setItems is called again.
            this.items.clear();
            this.items.addAll(items);
            this.selected = selected;
            // Every row is rebound, which also refreshes which row counts as selected.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }
    }

    @Override // base.BaseActivity
    protected HalmaSettingsPresenter createPresenter() {
        return new HalmaSettingsPresenter();
    }

    @Override // base.BaseActivity
    protected void onPresenterCreated(final HalmaSettingsPresenter halmaSettingsPresenter) {
        Intrinsics.checkNotNullParameter(halmaSettingsPresenter, "presenter");
        super.onPresenterCreated(halmaSettingsPresenter);
        // The adapter is built here rather than in onCreate because its callbacks need the
        // presenter. Every later read of adapter depends on this line having run.
        this.adapter = new ParamsAdapter(new OpenParamsAction(halmaSettingsPresenter), new ShareParamsAction(halmaSettingsPresenter), new CopyParamsAction(halmaSettingsPresenter));
        RecyclerView findCachedView = (RecyclerView) findCachedView(R.id.list);
        ParamsAdapter paramsAdapter = this.adapter;
        if (paramsAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            paramsAdapter = null;
        }
        findCachedView.setAdapter(paramsAdapter);
        RecyclerView findCachedView2 = (RecyclerView) findCachedView(R.id.list);
        Intrinsics.checkNotNullExpressionValue(findCachedView2, "list");
        // The callback gets the list, a predicate and a position handler. The predicate is true
        // only for rows that are not the selected entry, and the handler passes the position to
        // presenter.selectPosition.
        new ThemeUtils.SwipeToDeleteCallback(findCachedView2, new Function1<Integer, Boolean>() {
            @Override
            public Boolean invoke(Integer i) {
                // Reads the adapter through the static accessor at call time, so it sees the
                // adapter that was assigned above.
                ParamsAdapter selectionAdapter = HalmaSettingsActivity.getAdapter(HalmaSettingsActivity.this);
                if (selectionAdapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("adapter");
                    selectionAdapter = null;
                }
                return Boolean.valueOf(selectionAdapter.isNotSelected(i.intValue()));
            }
        }, new PositionSelectAction(halmaSettingsPresenter));
        ((ImageView) findCachedView(R.id.pasteButton)).setOnClickListener(view -> onActionClick(halmaSettingsPresenter, view));
        ((ImageView) findCachedView(R.id.scanButton)).setOnClickListener(view -> onShareClick(this, view));
    }

    @Override // base.BaseActivity
    protected void onPause() {
        // The view stays attached to the presenter only between onResume and onPause.
        super.onPause();
        ((HalmaSettingsPresenter) getPresenter()).detachView(this);
    }

    @Override // base.BaseActivity
    protected void onResume() {
        super.onResume();
        ((HalmaSettingsPresenter) getPresenter()).attachView(this);
    }

    @Override // base.BaseActivity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before any findCachedView call. Lookups before it find nothing,
        // and the listener calls below would then fail on null.
        setContentView(R.layout.universal_checkers_settings);
        ThemedActivity.initDefaultToolbar$default(this, R.string.type_custom_halma, false, 2, (Object) null);
        ((ImageView) findCachedView(R.id.qrImage)).setOnClickListener(view -> hideView(view));
        ((ImageView) findCachedView(R.id.builderButton)).setOnClickListener(view -> onBuilderClick(this, view));
    }

    @Override // base.BaseActivity
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String str;
        super.onActivityResult(requestCode, resultCode, intent);
        // Only results with request code 8 from showQrCode and RESULT_OK are handled; all others
        // are left to the super call.
        if (requestCode == 8 && resultCode == RESULT_OK) {
            HalmaSettingsPresenter halmaSettingsPresenter = (HalmaSettingsPresenter) getPresenter();
            IntentResult parseResult = IntentIntegrator.parseActivityResult(resultCode, intent);
            // If the parse result or its contents are null, nothing is passed to the presenter.
            if (parseResult == null) {
                str = null;
            } else {
                str = parseResult.getContents();
            }
            if (str != null) {
                halmaSettingsPresenter.onQrScanned(str);
            }
        }
    }

    /**
     * Holds the three row views, which are looked up once per holder.
     */
    public static final class ParamsViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final ImageView copyView;
        private final ImageView qrView;

        public final ImageView getCopyView() {
            return this.copyView;
        }

        public final TextView getNameView() {
            return this.nameView;
        }

        public final ImageView getQrView() {
            return this.qrView;
        }

        public ParamsViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            View name = view.findViewById(R.id.name);
            // Each lookup is null-checked, so a row layout without name, copy or iv_qr fails when
            // the holder is created rather than at bind.
            Intrinsics.checkNotNull(name);
            this.nameView = (TextView) name;
            View copy = view.findViewById(R.id.copy);
            Intrinsics.checkNotNull(copy);
            this.copyView = (ImageView) copy;
            View qr = view.findViewById(R.id.iv_qr);
            Intrinsics.checkNotNull(qr);
            this.qrView = (ImageView) qr;
        }
    }

    @Override // presenters.HalmaSettingsView
    public void showCopied() {
        Snackbar.make((RecyclerView) findCachedView(R.id.list), R.string.copied, Snackbar.LENGTH_SHORT).show();
    }
}
