/*
 * Screen listing custom fairy-chess engines, with import, export, sharing, QR and builder actions.
 * Once the presenter exists, onPresenterCreated builds the list adapter with open and menu
 * callbacks, wires swipe-to-delete and the toolbar buttons. The presenter is attached in onResume
 * and detached in onPause, and while attached it drives the screen through the ICustomSettings
 * methods: engine lists, progress, errors, QR bitmaps, undo requests and zips to save or share.
 * Zip pickers report back through launchers registered in the constructor, and the QR scanner
 * reports through onActivityResult.
 */
package cab.shashki.app.ui.chess.fairy;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.BaseActivity;
import cab.shashki.app.ThemedActivity;

import cab.shashki.app.R;
import cab.shashki.app.service.FairyRepository;
import cab.shashki.app.ui.chess.fairy.builder.quick.QBuilderActivity;

import com.google.android.material.snackbar.Snackbar;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

import cab.shashki.app.ui.ThemeUtils;

public final class FairyCustomSettingsActivity extends BaseActivity<FairyCustomSettingsPresenter> implements ICustomSettings {

    /**
     * Caches views by id so repeated lookups skip findViewById. Ids that are not found are not
     * stored, so they are looked up again on the next call.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    public View findCachedView(int id) {
        Map<Integer, View> map = viewCache;
        View view = map.get(id);
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(id);
        if (findViewById != null) {
            map.put(id, findViewById);
        } else {
            findViewById = null;
        }
        return findViewById;
    }

    private EngineAdapter adapter;

    /**
     * Adapter over the engine list. It remembers the engine currently in use so that engine cannot
     * be reopened by a tap or removed by a swipe.
     */
    public static final class EngineAdapter extends RecyclerView.Adapter<EngineViewHolder> {

        public EngineAdapter(Function1<? super FairyRepository.CustomEngine, Unit> open, Function3<? super View, ? super ListItem, ? super Integer, Unit> options) {
            this.openCallback = (Function1<FairyRepository.CustomEngine, Unit>) open;
            this.optionsCallback = (Function3<View, ListItem, Integer, Unit>) options;
            this.items = new ArrayList<>();
        }

        private final Function1<FairyRepository.CustomEngine, Unit> openCallback;

        private final Function3<View, ListItem, Integer, Unit> optionsCallback;

        /**
         * Owned list: submitItems copies the caller's items into it instead of keeping the
         * caller's list.
         */
        private final List<ListItem> items;

        private FairyRepository.CustomEngine currentEngine;

        @Override
        public int getItemCount() {
            return items.size();
        }


        /**
         * Replaces the whole list and the current engine, then redraws every row. No per-item
         * diffing is done.
         */
        public final void submitItems(List<ListItem> items, FairyRepository.CustomEngine current) {
            this.items.clear();
            this.items.addAll(items);

            this.currentEngine = current;
            notifyDataSetChanged();
        }

        @Override
        public EngineViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_chess_item, parent, false);

            return new EngineViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EngineViewHolder holder, int i) {
            ListItem item = items.get(i);
            FairyRepository.CustomEngine engine = item.getEngine();

            holder.getNameView().setText(engine.getConfig().getName());
            // Listeners are set again on every bind, replacing those left from the row's previous
            // item.
            holder.getNameView().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    onEngineClick(engine, EngineAdapter.this, view);
                }
            });
            holder.getOptionsView().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    onOptionsClick(EngineAdapter.this, holder, item, i, view);
                }
            });
        }

        private static final void onEngineClick(FairyRepository.CustomEngine engine, EngineAdapter adapter, View view) {
            // Tapping the engine already in use does nothing. Any other engine is passed to the
            // open callback, and so is every engine when there is no current one.
            if (!Objects.equals(engine.getId(), adapter.currentEngine == null ? null : ((FairyRepository.CustomEngine) adapter.currentEngine).getId())) {
                adapter.openCallback.invoke(engine);
            }
        }



        private static final void onOptionsClick(EngineAdapter adapter, EngineViewHolder holder, ListItem item, int i, View view) {
            adapter.optionsCallback.invoke(holder.getOptionsView(), item, i);
        }

        /**
         * Swipe-to-delete uses this check. Every row is swipeable when there is no current engine;
         * otherwise only rows whose engine id differs from the current id. An out-of-range index
         * gives a null item and a null id, which is swipeable unless the current id is also null.
         */
        public final boolean isSelectable(int i) {
            if (currentEngine == null) return true;

            ListItem item = (ListItem) CollectionsKt.getOrNull(items, i);

            return !Objects.equals((item == null ? null : item.getEngine() != null ? item.getEngine().getId() : null), currentEngine == null ? null : ((FairyRepository.CustomEngine) currentEngine).getId());
        }

        public final FairyRepository.CustomEngine getCurrentEngine() {
            return currentEngine;
        }

    }

    /**
     * Holds the name text and options icon of a custom_chess_item row. The constructor throws
     * NullPointerException if the layout lacks either id.
     */
    public static final class EngineViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;

        private final ImageView optionsView;


        public EngineViewHolder(View view) {
            super(view);

            View view1 = view.findViewById(R.id.name);
            Objects.requireNonNull(view1);
            this.nameView = (TextView) view1;

            View view2 = view.findViewById(R.id.options);
            Objects.requireNonNull(view2);
            this.optionsView = (ImageView) view2;
        }

        public final TextView getNameView() {
            return nameView;
        }

        public final ImageView getOptionsView() {
            return optionsView;
        }
    }




    private final ActivityResultLauncher<File> exportZipLauncher;
    private final ActivityResultLauncher<Integer> importZipLauncher;

    /**
     * Both launchers are registered while the activity is constructed, because the Activity Result
     * API requires registration before the activity is started.
     */
    public FairyCustomSettingsActivity() {
        ActivityResultLauncher exportLauncher = registerForActivityResult(new ExportZipContract(), new ActivityResultCallback() {
            @Override
            public final void onActivityResult(Object uri) {
                onExportUriPicked(FairyCustomSettingsActivity.this, (Uri) uri);
            }
        });
        this.exportZipLauncher = exportLauncher;
        ActivityResultLauncher importLauncher = registerForActivityResult(new ImportZipContract(), new ActivityResultCallback() {
            @Override
            public final void onActivityResult(Object uri) {
                onImportUriPicked(FairyCustomSettingsActivity.this, (Uri) uri);
            }
        });
        this.importZipLauncher = importLauncher;
    }

    @Override
    protected FairyCustomSettingsPresenter createPresenter() {
        return new FairyCustomSettingsPresenter();
    }

    @Override
    protected void onPresenterCreated(FairyCustomSettingsPresenter presenter) {
        super.onPresenterCreated(presenter);
        // The adapter is assigned only here, so showEngines, showMenu and the undo handler depend
        // on this having run first.
        this.adapter = new EngineAdapter(new OpenEngineFunction(presenter), new ShowMenuFunction(this));
        ((RecyclerView) findCachedView(R.id.list)).setAdapter(adapter);
        RecyclerView list = (RecyclerView) findCachedView(R.id.list);
        // Swipe-to-delete asks the adapter whether a row may be swiped, then hands the swiped
        // position to the presenter's delete.
        new ThemeUtils.SwipeToDeleteCallback(list, (Function1<Integer, Boolean>) position -> adapter.isSelectable(position),
                new DeleteEngineFunction(presenter));
        ((ImageView) findCachedView(R.id.importZip)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onImportClick(FairyCustomSettingsActivity.this, view);
            }
        });

        ((ImageView) findCachedView(R.id.scan)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onQrClick(FairyCustomSettingsActivity.this, view);
            }
        });
        ((ImageView) findCachedView(R.id.builder)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onBuilderClick(presenter, FairyCustomSettingsActivity.this, view);
            }
        });
    }

    private static final void onImportClick(FairyCustomSettingsActivity activity, View view) {
        activity.launchImportPicker();
    }

    private static final void onQrClick(FairyCustomSettingsActivity activity, View view) {
        activity.showQrCode();
    }

    private static final void onBuilderClick(FairyCustomSettingsPresenter presenter, FairyCustomSettingsActivity activity, View view) {
        // The presenter is told first, then the quick builder screen is opened.
        presenter.startBuilder();
        activity.startActivity(new Intent(activity, QBuilderActivity.class));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.custom_chess_settings);
        ThemedActivity.initDefaultToolbar$default(this, R.string.type_custom_chess, false, 2, null);
        ((ImageView) findCachedView(R.id.qr)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                hideView(view);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view is attached to the presenter only while the activity is resumed, and detached
        // again in onPause.
        getPresenter().attachView(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPresenter().detachView(this);
    }

    @Override
    public void showEngines(List<ListItem> list, FairyRepository.CustomEngine current) {
        ((ProgressBar) findCachedView(R.id.progress)).setVisibility(View.GONE);
        // The loading indicator is hidden when a list arrives, then the list and the current
        // engine go to the adapter together.
        adapter.submitItems(list, current);
    }

    @Override
    public void showError() {
        Snackbar.make((RecyclerView) findCachedView(R.id.list), R.string.error, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void showQr(Bitmap bitmap) {
        ((ImageView) findCachedView(R.id.qr)).setVisibility(View.VISIBLE);
        ((ImageView) findCachedView(R.id.qr)).setImageBitmap(bitmap);
    }

    @Override
    public void showProgress(boolean show) {
        ((ProgressBar) findCachedView(R.id.progress)).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private static final void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    private void showQrCode() {
        // Starts the ZXing scanner for QR codes only, with orientation unlocked and no beep.
        // Request code 8 lets onActivityResult recognise the scanner's result.
        com.google.zxing.integration.android.IntentIntegrator barcode = new com.google.zxing.integration.android.IntentIntegrator(this);
        barcode.setDesiredBarcodeFormats("QR_CODE");
        barcode.setRequestCode(8);
        barcode.setOrientationLocked(false);
        barcode.setBeepEnabled(false);
        barcode.initiateScan();
    }

    /**
     * Builds the popup menu for one row and shows only the actions that apply to that engine. The
     * position i is captured for delete.
     */
    void showMenu(View view, ICustomSettings.ListItem item, final int i) {
        final FairyRepository.CustomEngine engine = item.getEngine();
        PopupMenu popup = new PopupMenu(this, view);
        popup.inflate(R.menu.fairy_item_menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                return onMenuItemSelected(FairyCustomSettingsActivity.this, engine, i, item);
            }
        });

        Menu menu = popup.getMenu();

        menu.findItem(R.id.action_show_qr).setVisible(item.getHasQr());
        // The UCI entry needs a variant, and that variant must not be custom_cc.
        menu.findItem(R.id.action_uci).setVisible(engine.getConfig().getVariant() != null && !Objects.equals(engine.getConfig().getVariant(), "custom_cc"));
        // Delete is hidden for the engine in use, the same rule isSelectable applies to swipes.
        menu.findItem(R.id.action_delete).setVisible(!Objects.equals(engine.getId(), adapter.getCurrentEngine() == null ? null : adapter.getCurrentEngine().getId()));
        menu.findItem(R.id.action_delete_lib).setVisible(engine.getConfig().getLib() != null);
        // Zip export needs API 19, the level where the create-document picker used by
        // ExportZipContract became available.
        menu.findItem(R.id.action_zip).setVisible(Build.VERSION.SDK_INT >= 19);
        // Edit appears only when the engine has a piece map and either uses the universal board or
        // has no board file.
        menu.findItem(R.id.action_edit).setVisible((engine.getConfig().getUniversalBoard() || engine.getConfig().getBoardFile() == null) && engine.getConfig().getPieceMap() != null);
        ((androidx.appcompat.view.menu.MenuBuilder) popup.getMenu()).setOptionalIconsVisible(true);
        popup.show();
    }

    /**
     * Sends a menu choice to the presenter and reports every item as handled, including unknown
     * ids. Deleting a library first asks for confirmation in a yes/no dialog, and answering no
     * does nothing.
     */
    private static final boolean onMenuItemSelected(FairyCustomSettingsActivity activity, FairyRepository.CustomEngine engine, int i, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_uci:
                activity.getPresenter().showUci(engine);
                break;
            case R.id.action_delete:
                // Menu delete uses the position captured when the menu was opened.
                activity.getPresenter().delete(i);
                break;
            case R.id.action_delete_lib:
                new AlertDialog.Builder(activity).setMessage(R.string.delete_library_confirmation)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            onDeleteLibConfirmed(activity, engine, dialogInterface, i);
                        }
                    }).setNegativeButton(R.string.no, null).show();
                break;
            case R.id.action_edit:
                activity.getPresenter().edit(engine);
                break;
            case R.id.action_share:
                activity.getPresenter().share(engine);
                break;
            case R.id.action_zip:
                activity.getPresenter().exportZip(engine);
                break;
            case R.id.action_show_qr:
                activity.getPresenter().showQr(engine);
                break;
        }

        return true;
    }

    private static final void onDeleteLibConfirmed(FairyCustomSettingsActivity activity, FairyRepository.CustomEngine engine, DialogInterface dialogInterface, int i) {
        activity.getPresenter().deleteLib(engine.getConfig().getLib());
    }

    @Override
    public void showUndo(int index, int timeout, Disposable disposable) {
        // timeout is passed as the Snackbar duration.
        Snackbar snackbar = Snackbar.make((RecyclerView) findCachedView(R.id.list), R.string.delete, timeout);
        // The cancel action is the only way the user stops the pending delete from this Snackbar.
        snackbar.setAction(android.R.string.cancel, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Undo reuses the position index that came with the undo request.
                onUndoClick(disposable, FairyCustomSettingsActivity.this, index, view);
            }
        });
        snackbar.show();
    }

    /**
     * Undo disposes the presenter's disposable, then rebinds the row at index so a row moved by a
     * swipe is drawn in place again.
     */
    private static final void onUndoClick(Disposable disposable, FairyCustomSettingsActivity activity, int index, View view) {
        disposable.dispose();
        activity.adapter.notifyItemChanged(index);
    }

    private final void launchImportPicker() {
        // The 0 only satisfies the launcher's input type; ImportZipContract does not put it into
        // the intent.
        this.importZipLauncher.launch(0);
    }

    @Override
    public void saveZip(File zip) {
        // Below API 19 the request is dropped without feedback, in line with the zip menu item
        // being hidden there.
        if (Build.VERSION.SDK_INT >= 19) {
            this.exportZipLauncher.launch(zip);
        }
    }

    private static final void onExportUriPicked(FairyCustomSettingsActivity activity, Uri uri) {
        FairyCustomSettingsPresenter presenter = activity.getPresenter();
        // A null Uri means the picker was cancelled or returned nothing, so the presenter is not
        // called. Import handles null the same way.
        if (uri == null) {
            return;
        }
        presenter.exportTo(uri);
    }

    private static final void onImportUriPicked(FairyCustomSettingsActivity activity, Uri uri) {
        FairyCustomSettingsPresenter presenter = activity.getPresenter();
        if (uri == null) {
            return;
        }
        presenter.importFrom(uri);
    }

    @Override
    public void shareZip(Uri uri) {
        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read the zip Uri.
        startActivity(new Intent("android.intent.action.SEND").
            putExtra("android.intent.extra.STREAM", uri).addFlags(1).setType("application/zip"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 8 is the one the QR scanner is started with in showQrCode
        if (requestCode == 8 && resultCode == RESULT_OK) {
            FairyCustomSettingsPresenter presenter = getPresenter();
            // parseActivityResult can return null, and so can getContents when the scan gave no
            // text; either case ends without importing.
            com.google.zxing.integration.android.IntentResult result = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(resultCode, intent);
            String content = result == null ? null : result.getContents();
            if (content == null) {
                return;
            }
            presenter.importQr(content);
        }
    }
}
