/*
 * Runs a three-page ViewPager2 wizard for building a Halma variant: board name and size, a start
 * position on a board view, and a moves and final-option page. Each page binds its widgets from
 * the BuilderPresenter and writes user edits straight back to it. The presenter is attached in
 * onResume and detached in onPause. While attached it drives the activity through the BuilderView
 * callbacks, which refresh the adapter's cached position page, show snackbars, switch pages and
 * relabel the next button. Page changes flow the other way: the pager callback reports the index
 * to the presenter and retitles the toolbar.
 */
package cab.shashki.app.ui.halma;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import cab.shashki.app.R;
import cab.shashki.app.ui.custom.board.ShashkiBoardView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import kotlin.Unit;

import builder.BuilderPresenter;
import builder.BuilderView;

import cab.shashki.app.BaseActivity;
import cab.shashki.app.ThemedActivity;

import util.SpinnerHelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class BuilderActivity extends BaseActivity<BuilderPresenter> implements BuilderView {

    private BuilderAdapter adapter;
    
    /**
     * Every press of the single bottom button goes here on any page. Whether its label reads next
     * or save is set separately through setNextButton.
     */
    private final void onSaveClicked(final BuilderActivity activity, final View view) {
        presenterOf(activity).onNextClicked();
    }

    @Override
    protected BuilderPresenter createPresenter() {
        return new BuilderPresenter();
    }

    @Override
    public void updateSelection() {
        // The adapter is created in onCreate, which runs before onResume attaches the presenter,
        // so these callbacks find it set.
        adapter.refreshSelection();
    }

    @Override
    public void updateGridMode() {
        adapter.refreshGridMode();
    }

    @Override
    public void showTooManyPieces() {
        // The snackbar is anchored to the pager, so it shows over whichever page is visible.
        Snackbar.make((ViewPager2) findCachedViewById(R.id.pager), R.string.too_many_pieces, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void showNoPieces() {
        Snackbar.make((ViewPager2) findCachedViewById(R.id.pager), R.string.no_pieces, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void setNextButton(boolean hasNext) {
        ((AppCompatButton) findCachedViewById(R.id.nextButton)).setText(hasNext ? R.string.next : R.string.menu_save);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.universal_builder);

        ThemedActivity.initDefaultToolbar$default(this, R.string.create, false, 2, null);
        ((ViewPager2) findCachedViewById(R.id.pager)).registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                presenterOf(BuilderActivity.this).onPageSelected(position);
                // The title shows the 1-based page out of three. Example: position 1 gives the
                // create string followed by " 2/3".
                BuilderActivity.this.setToolbarTitle(getString(R.string.create) + " " + (position + 1) + "/3");
            }
        });
        // The page-change callback is registered before the adapter is set, so the first page's
        // selection also reaches the presenter and the title.
        adapter = new BuilderAdapter();
        ((ViewPager2) findCachedViewById(R.id.pager)).setAdapter(adapter);
        ((AppCompatButton) findCachedViewById(R.id.nextButton)).setOnClickListener(view -> onSaveClicked(BuilderActivity.this, view));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching while paused stops presenter callbacks from touching views while the activity
        // is not in the foreground.
        getPresenter().detachView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPresenter().attachView(this);
    }

    @Override
    public void updatePosition() {
        adapter.refreshBoardPosition();
    }

    @Override
    public void showPage(int i) {
        ((ViewPager2) findCachedViewById(R.id.pager)).setCurrentItem(i);
    }

    /**
     * Static accessor that the adapter's lambdas and handlers use to reach the presenter of a
     * given activity.
     */
    public static final BuilderPresenter presenterOf(BuilderActivity activity) {
        return activity.getPresenter();
    }

    public final class BuilderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Fixed at creation. The no-argument constructor uses three, and the bind and create
         * methods handle only indices 0 to 2.
         */
        private int itemCount;
        /**
         * Set only when the position page's holder is created. It stays null until then, which is
         * why each refresh method checks it, and a later created position holder replaces it.
         */
        private PositionViewHolder positionHolder;

        public BuilderAdapter(int itemCount) {
            super();
            this.itemCount = itemCount;
        }

        // name, position and final pages
        public BuilderAdapter() {
            this(3);
        }

        public final void setPositionHolder(PositionViewHolder positionViewHolder) {
            this.positionHolder = positionViewHolder;
        }

        public final void refreshGridMode() {
            PositionViewHolder positionViewHolder = this.positionHolder;
            ShashkiBoardView board;
            if (positionViewHolder != null && (board = positionViewHolder.getBoard()) != null) {
                board.setMode(presenterOf(BuilderActivity.this).getGridMode());
            }
        }

        public final void refreshSelection() {
            PositionViewHolder positionViewHolder = this.positionHolder;
            if (positionViewHolder != null) {
                positionViewHolder.getFirstIcon().setSelected(presenterOf(BuilderActivity.this).isFirstSelected());
                positionViewHolder.getSecondIcon().setSelected(!presenterOf(BuilderActivity.this).isFirstSelected());
            }
        }

        public final void refreshBoardPosition() {
            PositionViewHolder positionViewHolder = this.positionHolder;
            ShashkiBoardView board;
            if (positionViewHolder != null && (board = positionViewHolder.getBoard()) != null) {
                board.setPosition(presenterOf(BuilderActivity.this).getPosition());
            }
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type equals the page index, so each page has its own type and layout. The
            // create and bind methods below dispatch on the same 0, 1, 2 mapping.
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Indices outside 0 to 2 are ignored here. In onCreateViewHolder they throw instead.
            if (position != 0) {
                if (position != 1) {
                    if (position == 2) {
                        bindFinal((FinalViewHolder) holder);
                        return;
                    }
                    return;
                }
                bindPosition((PositionViewHolder) holder);
                return;
            }
            bindName((NameViewHolder) holder);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater from = LayoutInflater.from(viewGroup.getContext());
            RecyclerView.ViewHolder nameViewHolder;
            if (viewType == 0) {
                View inflate = from.inflate(R.layout.halma_builder_name, viewGroup, false);
                return new NameViewHolder(inflate);
            } else if (viewType != 1) {
                if (viewType == 2) {
                    View inflate2 = from.inflate(R.layout.halma_builder_final, viewGroup, false);
                    return new FinalViewHolder(inflate2);
                }
                String safeToString = "wrong holder type".toString();
                throw new IllegalStateException(safeToString);
            } else {
                View inflate3 = from.inflate(R.layout.halma_builder_position, viewGroup, false);
                PositionViewHolder positionViewHolder = new PositionViewHolder(inflate3);
                // Caches the position holder at creation so the presenter-driven refresh methods
                // can reach it later without a bind.
                setPositionHolder(positionViewHolder);
                nameViewHolder = positionViewHolder;
            }
            return nameViewHolder;
        }

        private final void bindFinal(FinalViewHolder finalViewHolder) {
            // The bar steps in tens from ten moves. Example: 30 out moves gives progress 30/10 - 1
            // = 2, and 35 also gives 2 through integer division. The listener maps progress 2 back
            // to (2 + 1) * 10 = 30.
            finalViewHolder.getMovesBar().setProgress((presenterOf(BuilderActivity.this).getOutMoves() / 10) - 1);
            // each seek bar step is ten moves, starting at ten
            SpinnerHelper.INSTANCE.setOnProgressListener(finalViewHolder.getMovesBar(), progress -> {
                int moves = (((Number) progress).intValue() + 1) * 10;
                presenterOf(BuilderActivity.this).setOutMoves(moves);
                finalViewHolder.getMovesText().setText(BuilderActivity.this.getString(R.string.halma_out_moves_fmt, moves));
                return Unit.INSTANCE;
            });

            // The label is set directly because this bind's progress listener is registered after
            // the initial setProgress and does not report it.
            finalViewHolder.getMovesText().setText(BuilderActivity.this.getString(R.string.halma_out_moves_fmt, presenterOf(BuilderActivity.this).getOutMoves()));
            finalViewHolder.getSwitchView().setChecked(presenterOf(BuilderActivity.this).isFinalOptionEnabled());
        	// The click handler reads isChecked after the switch has toggled, so the presenter
        	// receives the new state.
        	finalViewHolder.getSwitchView().setOnClickListener(v -> onMovesToggled(BuilderActivity.this, finalViewHolder, v));       
        }

        private final void onMovesToggled(final BuilderActivity activity, final FinalViewHolder fh, final View view) {
            presenterOf(activity).setFinalOptionEnabled(fh.getSwitchView().isChecked());
        }

        private final void bindName(NameViewHolder nameViewHolder) {
            // The initial text is set before this bind registers its change listener, so this
            // listener does not report that set.
            nameViewHolder.getNameInput().setText(presenterOf(BuilderActivity.this).getName());
            final SpinnerHelper helper = SpinnerHelper.INSTANCE;
            helper.onTextChanged(nameViewHolder.getNameInput(), text -> {
                presenterOf(BuilderActivity.this).setName(text);
                return Unit.INSTANCE;
            });
            nameViewHolder.getSizeText().setText(presenterOf(BuilderActivity.this).getBoardSize() + "x" + presenterOf(BuilderActivity.this).getBoardSize());
            // The bar starts at a 4x4 board. Example: size 8 gives progress 4, and the listener
            // turns progress 4 back into 8 and an "8x8" label.
            nameViewHolder.getSizeBar().setProgress(presenterOf(BuilderActivity.this).getBoardSize() - 4);
            // seek bar starts at a 4x4 board
            helper.setOnProgressListener(nameViewHolder.getSizeBar(), progress -> {
                int size = ((Number) progress).intValue() + 4;
                nameViewHolder.getSizeText().setText(size + "x" + size);
                presenterOf(BuilderActivity.this).setBoardSize(size);
                return Unit.INSTANCE;
            });
        }

        private final void bindPosition(PositionViewHolder holder) {
            // Board interaction is reported directly to the presenter, which acts as the board's
            // listener.
            holder.getBoard().setListener(presenterOf(BuilderActivity.this));
            // These refreshes read the cached positionHolder rather than the holder parameter.
            // They act on the same holder because onCreateViewHolder stores each new position
            // holder.
            refreshGridMode();
            refreshBoardPosition();
            refreshSelection();
            holder.getCheckBox().setChecked(presenterOf(BuilderActivity.this).isPositionOptionEnabled());
            holder.getCheckBox().setOnClickListener(v -> onCheckChanged(BuilderActivity.this, holder, v));
            
            // The second icon clears firstSelected and the first icon sets it. refreshSelection
            // then marks exactly one of the two icons as selected.
            holder.getSecondIcon().setOnClickListener(v -> onStartSelected(BuilderActivity.this, v));
            
            holder.getFirstIcon().setOnClickListener(v -> onEndSelected(BuilderActivity.this, v));
            
            // Returning true consumes the long press, so the first icon's plain click handler does
            // not also fire for it.
            holder.getFirstIcon().setOnLongClickListener(v -> onIconLongClick(BuilderActivity.this, v));
        }

        private final void onCheckChanged(final BuilderActivity activity, final PositionViewHolder ph, final View view) {
            presenterOf(activity).setPositionOptionEnabled(ph.getCheckBox().isChecked());
        }

        private final void onStartSelected(final BuilderActivity activity, final View view) {
            presenterOf(activity).setFirstSelected(false);
        }

        private final void onEndSelected(final BuilderActivity activity, final View view) {
            presenterOf(activity).setFirstSelected(true);
        }

        private final boolean onIconLongClick(final BuilderActivity activity, final View view) {
            presenterOf(activity).onFirstLongClick();
            return true;
        }

    }

    public static final class NameViewHolder extends RecyclerView.ViewHolder {
        private final TextInputEditText nameInput;
        private final AppCompatSeekBar sizeBar;
        private final TextView sizeText;

        public NameViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.name);
            // Fails at construction if the inflated layout lacks this id, rather than later when
            // the view is used.
            Objects.requireNonNull(findViewById);
            this.nameInput = (TextInputEditText) findViewById;
            View findViewById2 = view.findViewById(R.id.size);
            Objects.requireNonNull(findViewById2);
            this.sizeBar = (AppCompatSeekBar) findViewById2;
            View findViewById3 = view.findViewById(R.id.tv_size);
            Objects.requireNonNull(findViewById3);
            this.sizeText = (TextView) findViewById3;
        }

        public final TextInputEditText getNameInput() {
            return this.nameInput;
        }

        public final AppCompatSeekBar getSizeBar() {
            return this.sizeBar;
        }

        public final TextView getSizeText() {
            return this.sizeText;
        }
    }

    public static final class PositionViewHolder extends RecyclerView.ViewHolder {
        private final ShashkiBoardView board;
        private final AppCompatCheckBox checkBox;
        private final ImageView firstIcon;
        private final ImageView secondIcon;

        public PositionViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.board);
            Objects.requireNonNull(findViewById);
            this.board = (ShashkiBoardView) findViewById;
            View findViewById2 =  view.findViewById(R.id.firstIcon);
            Objects.requireNonNull(findViewById2);
            this.firstIcon = (ImageView) findViewById2;
            View findViewById3 =  view.findViewById(R.id.secondIcon);
            Objects.requireNonNull(findViewById3);
            this.secondIcon = (ImageView) findViewById3;
            View findViewById4 = view.findViewById(R.id.positionCheckBox);
            Objects.requireNonNull(findViewById4);
            this.checkBox = (AppCompatCheckBox) findViewById4;
        }

        public final ShashkiBoardView getBoard() {
            return this.board;
        }

        public final ImageView getFirstIcon() {
            return this.firstIcon;
        }

        public final AppCompatCheckBox getCheckBox() {
            return this.checkBox;
        }

        public final ImageView getSecondIcon() {
            return this.secondIcon;
        }
    }

    public static final class FinalViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatSeekBar movesBar;
        private final TextView movesText;
        private final SwitchCompat switchView;

        public FinalViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.movesSeekBar);
            Objects.requireNonNull(findViewById);
            this.movesBar = (AppCompatSeekBar) findViewById;
            View findViewById2 = view.findViewById(R.id.movesText);
            Objects.requireNonNull(findViewById2);
            this.movesText = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.finalSwitch);
            Objects.requireNonNull(findViewById3);
            this.switchView = (SwitchCompat) findViewById3;
        }

        public final SwitchCompat getSwitchView() {
            return this.switchView;
        }

        public final AppCompatSeekBar getMovesBar() {
            return this.movesBar;
        }

        public final TextView getMovesText() {
            return this.movesText;
        }
    }

    public View findCachedViewById(int i) {
        // Lazily caches views by id. Only found views are stored, so an id that returns null is
        // looked up again on every call, and the cache is never cleared.
        Map<Integer, View> map = this.viewCache;
        Integer valueOf = Integer.valueOf(i);
        View view = map.get(valueOf);
        if (view == null && (view = findViewById(i)) != null) {
            map.put(valueOf, view);
        }
        return view;
    }

    public Map<Integer, View> viewCache = new LinkedHashMap<>();
}
