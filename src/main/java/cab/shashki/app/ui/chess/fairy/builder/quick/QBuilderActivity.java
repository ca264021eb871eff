/*
 * Quick variant-builder screen that acts as the passive view of a presenter. The presenter is
 * built from an optional edit id in the launching intent. It is attached in onResume and detached
 * in onPause, and it drives the screen by calling the view methods below. Those methods switch
 * between the loading, content, error and store panels, or fill the lists and fields. User input
 * flows back the other way: click handlers, the title watcher and the two list adapters each call
 * a single presenter method. Views are fetched through a per-instance id cache.
 */
package cab.shashki.app.ui.chess.fairy.builder.quick;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.BaseActivity;
import cab.shashki.app.ThemedActivity;

import builder.OptionListAdapter;
import builder.PieceListAdapter;
import builder.QBuilderPresenter;
import builder.QBuilderView;

import cab.shashki.app.R;
import cab.shashki.app.ui.GridAutoLayoutManager;

import com.google.android.material.snackbar.Snackbar;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import util.SpinnerHelper;

public final class QBuilderActivity extends BaseActivity<QBuilderPresenter> implements QBuilderView {
    public static final QBuilderActivity.Companion companion = new QBuilderActivity.Companion((DefaultConstructorMarker) null);
    /**
     * Filled lazily by findViewCached and keyed by layout id; nothing here removes entries.
     */
    public Map<Integer, View> cachedViews = new LinkedHashMap<>();
    private final OptionListAdapter optionAdapter;
    private final PieceListAdapter pieceAdapter;

    /**
     * Both adapters start with empty lists. onCreate attaches them to their RecyclerViews and
     * onPresenterCreated gives them listeners, so they must exist before either runs.
     */
    public QBuilderActivity() {
        // The last two arguments are the Kotlin default-argument mask and marker.
        this.optionAdapter = new OptionListAdapter(CollectionsKt.emptyList(), 0, null);
        this.pieceAdapter = new PieceListAdapter(CollectionsKt.emptyList(), 0, false, null);
    }

    /**
     * Opens the variant configuration help page with an ACTION_VIEW intent; startActivity throws
     * if no installed app can handle it.
     */
    private static final void openVariantWiki(QBuilderActivity activity, View view) {
        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://github.com/fairy-stockfish/Fairy-Stockfish/wiki/Variant-configuration")));
    }

    private static final void onRetryClick(QBuilderPresenter presenter, View view) {
        presenter.retry();
    }

    private static final void onPrimaryClick(QBuilderPresenter presenter, View view) {
        presenter.primaryAction();
    }

    private static final void onCancelClick(QBuilderPresenter presenter, View view) {
        presenter.cancelEdit();
    }

    private static final void onNextClick(QBuilderPresenter presenter, View view) {
        presenter.next();
    }

    private static final void onDeleteClick(QBuilderPresenter presenter, View view) {
        presenter.delete();
    }

    private static final void onAddClick(QBuilderPresenter presenter, View view) {
        presenter.add();
    }

    /**
     * Runs after the click has already toggled the checkbox, so isChecked gives the presenter the
     * new state.
     */
    private static final void onCheckboxToggled(QBuilderPresenter presenter, QBuilderActivity activity, View view) {
        presenter.setRulesEnabled(((CheckBox) activity.findViewCached(R.id.rules_checkbox)).isChecked());
    }

    /**
     * which is the tapped row's position in the same array the dialog displays, so it indexes
     * items directly.
     */
    private static final void onItemPicked(QBuilderActivity activity, String[] items, DialogInterface dialog, int which) {
        activity.getPresenter().selectItem(items[which]);
    }

    @Override
    public void setDescription(String text) {
        ((TextView) this.findViewCached(R.id.description_text)).setText(text);
    }

    /**
     * Error state: loading and content are hidden and the message panel shows the error icon with
     * help and retry, while delete is hidden. showStore does the opposite with these three
     * buttons.
     */
    @Override
    public void showError(String text) {
        ((TextView) this.findViewCached(R.id.loading_text)).setVisibility(8);
        ((ProgressBar) this.findViewCached(R.id.progress_bar)).setVisibility(8);
        ((ConstraintLayout) this.findViewCached(R.id.content_layout)).setVisibility(8);
        ((ConstraintLayout) this.findViewCached(R.id.message_layout)).setVisibility(0);
        ((TextView) this.findViewCached(R.id.message_text)).setText(text);
        ((ImageView) this.findViewCached(R.id.message_icon)).setImageResource(R.drawable.ic_error);
        ((ImageView) this.findViewCached(R.id.help_button)).setVisibility(0);
        ((ImageView) this.findViewCached(R.id.retry_button)).setVisibility(0);
        ((ImageView) this.findViewCached(R.id.delete_button)).setVisibility(8);
    }

    @Override
    public void setTitleText(String text) {
        ((AppCompatEditText) this.findViewCached(R.id.edit_title)).setText(text);
    }

    /**
     * 0 and 8 are View.VISIBLE and View.GONE, so a hidden button takes no layout space.
     */
    @Override
    public void setActionVisible(boolean visible) {
        ((AppCompatButton) this.findViewCached(R.id.next_button)).setVisibility(visible ? 0 : 8);
    }

    @Override
    public void showPieces(List<PieceListAdapter.PieceItem> list, int selected) {
        this.pieceAdapter.setItems(list);
        this.pieceAdapter.setSelectedIndex(selected);
        PieceListAdapter adapter = this.pieceAdapter;
        // Set to true only if some item has a value of zero or more. For values -1, -1 the adapter
        // is marked empty, for -1, 3 it is not, and an empty list counts as empty.
        boolean hasValue;
        if (list instanceof Collection && list.isEmpty()) {
            hasValue = false;
        } else {
            search: {
                Iterator<PieceListAdapter.PieceItem> iterator = list.iterator();

                while (iterator.hasNext()) {
                    if (iterator.next().value() >= 0) {
                        hasValue = true;
                        break search;
                    }
                }

                hasValue = false;
            }
        }

        adapter.setEmpty(hasValue ^ true);
        // Refresh comes last so the redraw sees the new items, selection and empty flag together.
        this.pieceAdapter.refresh();
    }

    @Override
    public void setFavoriteVisible(boolean visible) {
        ((ImageView) this.findViewCached(R.id.favorite_button)).setVisibility(visible ? 0 : 8);
    }

    @Override
    public void showContent() {
        ((TextView) this.findViewCached(R.id.loading_text)).setVisibility(8);
        ((ProgressBar) this.findViewCached(R.id.progress_bar)).setVisibility(8);
        ((ConstraintLayout) this.findViewCached(R.id.content_layout)).setVisibility(0);
        ((ConstraintLayout) this.findViewCached(R.id.message_layout)).setVisibility(8);
    }

    @Override
    public void showErrorMessage() {
        // -1 is Snackbar.LENGTH_SHORT; the snackbar is anchored to the content layout.
        Snackbar.make((ConstraintLayout) this.findViewCached(R.id.content_layout), R.string.error, -1).show();
    }

    @Override
    public void showItemsDialog(String[] items) {
        // Picking a row sends its string to selectItem; the cancel button has no listener and only
        // closes the dialog.
        new AlertDialog.Builder(this).setItems((CharSequence[]) items, (dialog, which) -> onItemPicked(this, items, dialog, which))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public void setFavoriteChecked(boolean checked) {
        ((ImageView) this.findViewCached(R.id.favorite_button)).setSelected(checked);
    }

    @Override
    public void showLoading() {
        ((TextView) this.findViewCached(R.id.loading_text)).setVisibility(0);
        ((ProgressBar) this.findViewCached(R.id.progress_bar)).setVisibility(0);
        ((ConstraintLayout) this.findViewCached(R.id.content_layout)).setVisibility(8);
        ((ConstraintLayout) this.findViewCached(R.id.message_layout)).setVisibility(8);
    }

    @Override
    public void showStore() {
        ((TextView) this.findViewCached(R.id.loading_text)).setVisibility(8);
        ((ProgressBar) this.findViewCached(R.id.progress_bar)).setVisibility(8);
        ((ConstraintLayout) this.findViewCached(R.id.content_layout)).setVisibility(8);
        ((ConstraintLayout) this.findViewCached(R.id.message_layout)).setVisibility(0);
        ((TextView) this.findViewCached(R.id.message_text)).setText("");
        ((ImageView) this.findViewCached(R.id.message_icon)).setImageResource(R.drawable.ic_store);
        ((ImageView) this.findViewCached(R.id.help_button)).setVisibility(8);
        ((ImageView) this.findViewCached(R.id.retry_button)).setVisibility(8);
        ((ImageView) this.findViewCached(R.id.delete_button)).setVisibility(0);
    }

    @Override
    public void setSaveVisible(boolean visible) {
        ((ImageView) this.findViewCached(R.id.save_button)).setVisibility(visible ? 0 : 8);
    }

    // Looks up a view by id and caches it once found.
    public View findViewCached(int id) {
        // A null from findViewById is returned without being cached, so a later call for that id
        // looks it up again. Callers here cast and dereference the result directly.
        Map<Integer, View> map = this.cachedViews;
        View view = map.get(id);
        if (view == null) {
            view = this.findViewById(id);
            if (view == null) {
                view = null;
            } else {
                map.put(id, view);
            }
        }

        return view;
    }

    @Override
    protected void onPresenterCreated(QBuilderPresenter presenter) {
        // Every handler below captures this presenter instance rather than fetching one when
        // clicked.
        super.onPresenterCreated(presenter);
        ((ImageView) this.findViewCached(R.id.help_button)).setOnClickListener(view -> openVariantWiki(this, view));
        ((ImageView) this.findViewCached(R.id.retry_button)).setOnClickListener(view -> onRetryClick(presenter, view));
        SpinnerHelper helper = SpinnerHelper.INSTANCE;
        AppCompatEditText titleEdit = (AppCompatEditText) this.findViewCached(R.id.edit_title);
        // Text typed into the title field reaches presenter.setTitle through TitleChangeListener.
        helper.onTextChanged(titleEdit, new TitleChangeListener(presenter));
        ((ImageView) this.findViewCached(R.id.save_button)).setOnClickListener(view -> onPrimaryClick(presenter, view));
        ((ImageView) this.findViewCached(R.id.favorite_button)).setOnClickListener(view -> onCancelClick(presenter, view));
        ((AppCompatButton) this.findViewCached(R.id.next_button)).setOnClickListener(view -> onNextClick(presenter, view));
        ((ImageView) this.findViewCached(R.id.delete_button)).setOnClickListener(view -> onDeleteClick(presenter, view));
        ((ImageView) this.findViewCached(R.id.add_button)).setOnClickListener(view -> onAddClick(presenter, view));
        ((CheckBox) this.findViewCached(R.id.rules_checkbox)).setOnClickListener(view -> onCheckboxToggled(presenter, this, view));
        // The listeners unbox each list index before calling changePiece or changeOption.
        this.pieceAdapter.setOnPieceChangeListener(new PieceChangeListener(presenter));
        this.optionAdapter.setOnOptionChangeListener(new OptionChangeListener(presenter));
    }

    @Override
    public void showOptions(List<OptionListAdapter.OptionItem> list, int selected) {
        this.optionAdapter.setItems(list);
        this.optionAdapter.setSelectedIndex(selected);
        // Unlike showPieces, no empty flag is computed for options.
        this.optionAdapter.refresh();
    }

    @Override
    public void setRulesChecked(boolean checked) {
        ((CheckBox) this.findViewCached(R.id.rules_checkbox)).setChecked(checked);
    }

    @Override
    public void setStatusText(String text) {
        ((TextView) this.findViewCached(R.id.loading_text)).setText(text);
    }

    @Override
    protected QBuilderPresenter createPresenter() {
        Intent intent = this.getIntent();
        // Stays null when there is no intent or no edit_id extra, and the presenter is then built
        // without an id.
        String editId = null;
        if (intent != null) {
            editId = intent.getStringExtra("edit_id");
        }

        return new QBuilderPresenter(editId);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so pressing back does not finish the activity here; the presenter's
        // onBack decides what happens.
        this.getPresenter().onBack();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The content view must be set before any findViewCached call, otherwise lookups return
        // null.
        this.setContentView(R.layout.quick_creator);
        ThemedActivity.initDefaultToolbar$default(this, R.string.create, false, 2, null);
        ((RecyclerView) this.findViewCached(R.id.piece_list)).setAdapter(this.pieceAdapter);
        ((RecyclerView) this.findViewCached(R.id.option_list)).setLayoutManager(new GridAutoLayoutManager(this, 48.0F));
        ((RecyclerView) this.findViewCached(R.id.option_list)).setAdapter(this.optionAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with attachView in onResume, so the presenter holds this view only between resume
        // and pause.
        this.getPresenter().detachView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.getPresenter().attachView(this);
    }

    @Override
    public void setModeLabel(int textRes) {
        // 0 means no label resource, so the rules checkbox is shown; any other id hides the
        // checkbox and shows that string instead.
        if (textRes == 0) {
            ((CheckBox) this.findViewCached(R.id.rules_checkbox)).setVisibility(0);
            ((TextView) this.findViewCached(R.id.mode_label)).setVisibility(8);
        } else {
            ((CheckBox) this.findViewCached(R.id.rules_checkbox)).setVisibility(8);
            ((TextView) this.findViewCached(R.id.mode_label)).setVisibility(0);
            ((TextView) this.findViewCached(R.id.mode_label)).setText(textRes);
        }

    }

    @Override
    public void setNotationText(String hxw) {
        ((TextView) this.findViewCached(R.id.notation_text)).setText(hxw);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Delegates to the private constructor; the marker argument is ignored.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
