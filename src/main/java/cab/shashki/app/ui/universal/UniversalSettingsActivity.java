/*
 * Screen that lists saved CheckersParams rule sets and acts as the view for
 * UniversalSettingsPresenter. Once the presenter exists, onPresenterCreated builds the list
 * adapter, whose row taps and copy and QR buttons call the presenter's open, copy and shareQR, and
 * it also wires swipe-to-delete, paste and QR-scan controls. The presenter is attached in onResume
 * and detached in onPause, and while attached it drives the screen through the show methods. A
 * scanned QR code comes back through onActivityResult and its text goes to onQrScanned, while
 * views are looked up once and kept in viewCache.
 */
package cab.shashki.app.ui.universal;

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

import cab.shashki.app.BaseActivity;
import cab.shashki.app.ThemedActivity;

import cab.shashki.app.R;
import cab.shashki.app.db.entities.CheckersParams;

import com.google.android.material.snackbar.Snackbar;

import io.reactivex.disposables.Disposable;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mvp.UniversalSettingsPresenter;
import mvp.UniversalSettingsView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import cab.shashki.app.ui.ThemeUtils;

public final class UniversalSettingsActivity extends BaseActivity<UniversalSettingsPresenter> implements UniversalSettingsView {
    private UniversalSettingsActivity.CheckersAdapter adapter;
    /**
     * Maps view ids to views already found; only non-null results are stored, so an id missing
     * from the layout is searched again on every call.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * Static accessor that IsSelectableFunction uses to reach the adapter at call time rather than
     * when it is constructed.
     */
    public static final UniversalSettingsActivity.CheckersAdapter getAdapter(UniversalSettingsActivity activity) {
        return activity.adapter;
    }

    private final void startQrScan() {
        // The scan result comes back to onActivityResult with request code 8
        IntentIntegrator scanner = new IntentIntegrator(this);
        scanner.setDesiredBarcodeFormats("QR_CODE");
        // This code must match the check in onActivityResult, or the scan result is ignored.
        scanner.setRequestCode(8);
        scanner.setOrientationLocked(false);
        scanner.setBeepEnabled(false);
        scanner.initiateScan();
    }

    @Override
    public void showList(List<CheckersParams> list, CheckersParams selected) {
        ((ProgressBar)this.findCachedView(R.id.progress)).setVisibility(8);
        // Replaces every row and the selected entry at once; the visibility 8 set on the progress
        // bar above is View.GONE.
        this.adapter.setItems(list, selected);
    }

    /**
     * Returns the view for id from viewCache, falling back to findViewById and caching a hit;
     * returns null without caching when the layout has no such id.
     */
    public View findCachedView(int id) {
        Map<Integer, View> cache = this.viewCache;
        View view = cache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            if (view == null) {
                return null;
            }

            cache.put(id, view);
        }

        return view;
    }

    @Override
    public void showError() {
        // Duration -1 is Snackbar.LENGTH_SHORT; the list serves as the anchor view for every
        // snackbar on this screen.
        Snackbar.make((RecyclerView)this.findCachedView(R.id.list), R.string.error, -1).show();
    }

    @Override
    public void showQr(Bitmap qr) {
        ((ImageView)this.findCachedView(R.id.qrImage)).setVisibility(0);
        ((ImageView)this.findCachedView(R.id.qrImage)).setImageBitmap(qr);
    }

    @Override
    protected void onPresenterCreated(UniversalSettingsPresenter presenter) {
        super.onPresenterCreated(presenter);
        // showList and the undo handler use this adapter, so it has to be built here before the
        // presenter sends data; its three callbacks are bound to this presenter.
        this.adapter = new UniversalSettingsActivity.CheckersAdapter(new OpenParamsAction(presenter), new ShareQrAction(presenter), new CopyParamsAction(presenter));
        ((RecyclerView)this.findCachedView(R.id.list)).setAdapter(adapter);
        RecyclerView list = (RecyclerView)this.findCachedView(R.id.list);
        // Passes the list, a predicate that is false for the selected entry's row, and an action
        // that sends a row index to presenter.delete.
        new ThemeUtils.SwipeToDeleteCallback(list, new IsSelectableFunction(), new SelectIndexAction(presenter));
        ((ImageView)this.findCachedView(R.id.pasteButton)).setOnClickListener(view -> onPresenterClick(presenter, view));
        ((ImageView)findCachedView(R.id.scanButton)).setOnClickListener(view -> onQrButtonClick(this, view));
    }

    @Override
    public void showDeleteUndo(final int deletedIndex, int timeout, final Disposable disposable) {
        final Snackbar undoSnack = Snackbar.make((RecyclerView) this.findCachedView(R.id.list), R.string.delete, timeout);
        final UniversalSettingsActivity activity = this;
        undoSnack.setAction(android.R.string.cancel, view -> onUndoDeleteClick(disposable, activity, deletedIndex, view));
        undoSnack.show();
    }

    @Override
    public void showProgress(boolean show) { ((ProgressBar)this.findCachedView(R.id.progress)).setVisibility(show ? 0 : 8); }

    @Override
    protected UniversalSettingsPresenter createPresenter() { return new UniversalSettingsPresenter(); }
    @Override
    public void showCopied() { Snackbar.make((RecyclerView)this.findCachedView(R.id.list), R.string.copied, -1).show(); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results of the scan started in startQrScan are handled; -1 is Activity.RESULT_OK,
        // so a cancelled scan is ignored.
        if (requestCode == 8) {
            if (resultCode == -1) {
                UniversalSettingsPresenter presenter = (UniversalSettingsPresenter)this.getPresenter();
                IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
                String contents = result == null ? null : result.getContents();
                // A missing result or null scan contents end here without reaching the presenter.
                if (contents == null) {
                    return;
                }
                presenter.onQrScanned(contents);
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.universal_checkers_settings);
        ThemedActivity.initDefaultToolbar$default(this, R.string.type_custom_checkers, false, 2, null);
        ((ImageView)this.findCachedView(R.id.qrImage)).setOnClickListener(view -> hideView(view));
        ((ImageView)this.findCachedView(R.id.builderButton)).setOnClickListener(view -> openBuilder(this, view));
    }

    @Override
    protected void onPause() {
        // Detaching on pause and attaching on resume limit presenter callbacks to the time the
        // screen is in the foreground.
        super.onPause();
        ((UniversalSettingsPresenter)this.getPresenter()).detachView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((UniversalSettingsPresenter)this.getPresenter()).attachView(this);
    }

    @Override
    public void showName(String name) {
        Snackbar.make((RecyclerView)this.findCachedView(R.id.list), name, -1).show();
    }

    private static final void onPresenterClick(UniversalSettingsPresenter presenter, View view) {
        presenter.paste();
    }

    private static final void onQrButtonClick(UniversalSettingsActivity activity, View view) {
        activity.startQrScan();
    }

    private static final void onUndoDeleteClick(Disposable disposable, UniversalSettingsActivity activity, final int deletedIndex, View view) {
        // Cancel the pending deletion
        disposable.dispose();
        // Redraws the row at deletedIndex so it shows its entry again after the cancelled swipe.
        activity.adapter.notifyItemChanged(deletedIndex);
    }

    private static final void hideView(View view) { view.setVisibility(8); }

    private static final void openBuilder(UniversalSettingsActivity activity, View view) {
        Intent intent = new Intent(activity, BuilderActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Holds the name label and the copy and QR buttons of one row; each checkNotNull throws if the
     * inflated row layout lacks that id.
     */
    public static final class CheckersViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final ImageView copyButton;
        private final ImageView qrButton;

        public final TextView getNameView() { return this.nameView; }
        public final ImageView getCopyButton() { return this.copyButton; }
        public final ImageView getQrButton() { return this.qrButton; }

        public CheckersViewHolder(View view) {
            super(view);
            View found = view.findViewById(R.id.name);
            Intrinsics.checkNotNull(found);
            this.nameView = (TextView)found;
            found = view.findViewById(R.id.copy);
            Intrinsics.checkNotNull(found);
            this.copyButton = (ImageView)found;
            found = view.findViewById(R.id.iv_qr);
            Intrinsics.checkNotNull(found);
            this.qrButton = (ImageView)found;
        }
    }

    /**
     * Shows the rule sets by name and routes row taps and button clicks to the three callbacks
     * given at construction; selected marks the entry that cannot be opened from the list.
     */
    public static final class CheckersAdapter extends RecyclerView.Adapter<CheckersViewHolder> {
        /**
         * Null when nothing is selected, in which case isSelectableAt returns true for every row
         * and every tap opens its entry.
         */
        private CheckersParams selected;
        private final List<CheckersParams> items;
        private final Function1<CheckersParams, Unit> onOpen;
        private final Function1<CheckersParams, Unit> onQr;
        private final Function1<CheckersParams, Unit> onCopy;

        public CheckersAdapter(Function1<? super CheckersParams, Unit> open, Function1<? super CheckersParams, Unit> qr, Function1<? super CheckersParams, Unit> onCopy) {
            super();
            this.onOpen = (Function1<CheckersParams, Unit>)open;
            this.onQr = (Function1<CheckersParams, Unit>)qr;
            this.onCopy = (Function1<CheckersParams, Unit>)onCopy;
            this.items = new ArrayList<>();
        }

        /**
         * Copies the entries into the adapter's own list, so the caller's list is not kept, then
         * redraws all rows.
         */
        public final void setItems(List<CheckersParams> items, CheckersParams selected) {
            this.items.clear();
            this.items.addAll(items);
            this.selected = selected;
            this.notifyDataSetChanged();
        }

        @Override
        public CheckersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.universal_checkers_item, parent, false);
            return new CheckersViewHolder(view);
        }

        @Override
        public int getItemCount() { return this.items.size(); }

        @Override
        public void onBindViewHolder(CheckersViewHolder holder, int position) {
            // Listeners are set on every bind because recycled holders are reused for other
            // positions and would otherwise act on their previous entry.
            final CheckersParams params = this.items.get(position);
            holder.getNameView().setText(params.getName());
            holder.getNameView().setOnClickListener(view -> onItemClick(params, this, view));
            holder.getCopyButton().setOnClickListener(view -> onCopyClick(this, params, view));
            holder.getQrButton().setOnClickListener(view -> onQrClick(this, params, view));
        }

        /**
         * Returns false only for the row whose id equals the selected entry's id; for example,
         * with selected id 5 and item ids [3, 5], position 1 gives false, position 0 gives true,
         * and an out-of-range position 7 yields a null id and so true.
         */
        public final boolean isSelectableAt(int position) {
            if (this.selected != null) {
                CheckersParams params = CollectionsKt.getOrNull(this.items, position);
                Integer paramsId = params == null ? null : params.getId();
                if (Intrinsics.areEqual(paramsId, (this.selected != null ? this.selected.getId() : null))) { return false; }
            }

            return true;
        }

        /**
         * Opens the tapped entry unless it is the selected one, so tapping the selected row does
         * nothing.
         */
        private static final void onItemClick(final CheckersParams params, final UniversalSettingsActivity.CheckersAdapter adapter, View view) {
            int id = params.getId();
            CheckersParams selected = adapter.selected;
            if (!(selected != null && id == selected.getId())) { adapter.onOpen.invoke(params); }
        }

        private static final void onCopyClick(UniversalSettingsActivity.CheckersAdapter adapter, CheckersParams params, View view) {
            adapter.onCopy.invoke(params);
        }

        private static final void onQrClick(UniversalSettingsActivity.CheckersAdapter adapter, CheckersParams params, View view) {
            adapter.onQr.invoke(params);
        }
    }

    /**
     * Swipe predicate: the row index arrives boxed, is unboxed to int, and is checked against the
     * adapter's selected entry through isSelectableAt.
     */
    private final class IsSelectableFunction extends Lambda implements Function1 {
        IsSelectableFunction() { super(1); }

        public final boolean invoke(int index) {
            UniversalSettingsActivity.CheckersAdapter adapter = UniversalSettingsActivity.getAdapter(UniversalSettingsActivity.this);
            return adapter.isSelectableAt(index);
        }

        @Override
        public Object invoke(Object index) {
            return invoke(((Number) index).intValue());
        }
    }
}
