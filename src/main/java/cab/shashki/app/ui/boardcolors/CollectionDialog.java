/*
 * Shows a preference dialog that lists piece collections as previews in a vertical RecyclerView
 * and saves the chosen one when the dialog is confirmed. The "key" argument set by the factory
 * picks both the built-in sets and a folder tag. User collections found under the app's files
 * directory for that tag are appended after the built-ins. The adapter holds the selected name: a
 * tap selects a preview, and a long press deletes that collection's files and removes it from the
 * list. A positive close writes the selected name to the PieceCollectionPreference, and a neutral
 * "add" button opens an editor activity for the key's game type.
 */
package cab.shashki.app.ui.boardcolors;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.pieces.ChessStandard;
import cab.shashki.app.pieces.DraughtsStandard;
import cab.shashki.app.pieces.NamedPieceMap;
import cab.shashki.app.pieces.PieceImageLoader;
import cab.shashki.app.pieces.PieceSets;
import cab.shashki.app.pieces.TwoPieceStandard;
import cab.shashki.app.preference.PieceCollectionPreference;
import cab.shashki.app.ui.custom.CollectionPreview;
import cab.shashki.app.ui.imagebuilder.CheckersCollectionActivity;
import cab.shashki.app.ui.imagebuilder.ChessCollectionActivity;
import cab.shashki.app.ui.imagebuilder.OthelloCollectionActivity;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Preference dialog for choosing a piece collection from a list of previews.
 */
public final class CollectionDialog extends PreferenceDialogFragmentCompat {

    /**
     * Only cleared in this file, when the view is destroyed; nothing shown here adds entries.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap();
    public static final Factory factory = new Factory();

    public void clearViewCache() {
        this.viewCache.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * Created in onBindDialogView and read in onDialogClosed, so a close must follow a bind.
     */
    private CollectionAdapter adapter;

    private RecyclerView recycler;

    /**
     * Appends one NamedPieceMap per directory under filesDir/collections/<tag> whose name contains
     * "_h". The piece type comes from the tag: "chess" gives ChessStandard, "checkers" gives
     * DraughtsStandard, and any other tag gives TwoPieceStandard. It adds nothing if there is no
     * context or the folder cannot be listed.
     */
    private final void loadCollections(List<NamedPieceMap> list, String tag) {
        Context context = getContext();
        File base = context == null ? null : context.getFilesDir();
        if (base == null) {
            return;
        }
        // Builds the path one segment at a time, so "chess" resolves to
        // filesDir/collections/chess.
        for (String sub : CollectionsKt.listOf(new String[]{"collections", tag})) {
            base = new File(base, sub);
        }
        File listFile = base;
        // listFiles returns null when the path is not a readable directory, which the next check
        // turns into an empty result.
        File[] dirs = listFile.listFiles(candidate ->
                candidate.isDirectory() && StringsKt.contains(candidate.getName(), "_h", false));
        if (dirs == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (File d : dirs) {
            String n = d.getName();
            if (n != null) {
                names.add(n);
            }
        }
        // The directory name becomes the collection name, so loaded entries keep the order that
        // listFiles returned.
        List<NamedPieceMap> loaded = new ArrayList<>(names.size());
        for (String name : names) {
            loaded.add((NamedPieceMap) (tag.equals("chess")
                    ? new ChessStandard(name)
                    : tag.equals("checkers")
                    ? new DraughtsStandard(name)
                    : new TwoPieceStandard(name)));
        }
        for (NamedPieceMap item : loaded) {
            list.add(item);
        }
    }

    /**
     * Wraps one CollectionPreview so the adapter can rebind it to a different collection.
     */
    public static final class PreviewHolder extends RecyclerView.ViewHolder {
        private final CollectionPreview preview;

        public PreviewHolder(CollectionPreview collectionPreview) {
            super(collectionPreview);
            this.preview = collectionPreview;
        }

        public final CollectionPreview getPreview() {
            return this.preview;
        }
    }

    /**
     * Holds the mutable list shown in the recycler and the name of the selected entry. Both clicks
     * and deletes edit that state, then redraw every row.
     */
    private static final class CollectionAdapter extends RecyclerView.Adapter<PreviewHolder> {
        private final List<NamedPieceMap> collections;
        /**
         * Compared by name, not by position, so the highlight survives removals that shift
         * indices.
         */
        private String selectedName;

        public CollectionAdapter(List<NamedPieceMap> list, String selectedName) {
            this.collections = list;
            this.selectedName = selectedName;
        }

        public final String getSelectedName() {
            return this.selectedName;
        }

        /**
         * A tap stores the collection's name and refreshes all rows, so the old and new selections
         * both change alpha.
         */
        private static final void selectCollection(CollectionAdapter adapter, NamedPieceMap collection, View view) {
            adapter.selectedName = collection.getName();
            adapter.notifyDataSetChanged();
        }

        /**
         * Long-press handler, which always returns true so the long press is consumed. The
         * collection leaves the list only if PieceImageLoader reports that its files were cleared.
         */
        private static final boolean deleteCollection(PreviewHolder holder, NamedPieceMap collection, CollectionAdapter adapter, int index, View view) {
            PieceImageLoader loader = PieceImageLoader.INSTANCE;
            Context context = holder.itemView.getContext();
            if (!loader.clearCollection(context, collection)) {
                return true;
            }
            // If the deleted entry was selected, selection falls back to the first list entry.
            // That entry is a built-in set, because built-ins are added first.
            if (Intrinsics.areEqual(collection.getName(), adapter.selectedName)) {
                adapter.selectedName = ((NamedPieceMap) CollectionsKt.first(adapter.collections)).getName();
            }
            // Removes by the position captured at bind time. The full notifyDataSetChanged rebind
            // that follows refreshes the captured positions.
            adapter.collections.remove(index);
            adapter.notifyDataSetChanged();
            return true;
        }

        @Override
        public void onBindViewHolder(final PreviewHolder holder, final int position) {
            final NamedPieceMap collection = this.collections.get(position);
            holder.getPreview().setCollection(collection);
            holder.getPreview().setOnClickListener(view -> selectCollection(this, collection, view));
            // Selected preview is fully opaque and every other one is drawn at half opacity.
            holder.getPreview().setAlpha(Intrinsics.areEqual(collection.getName(), this.selectedName) ? 1.0f : 0.5f);
            holder.getPreview().setOnLongClickListener(view -> deleteCollection(holder, collection, this, position, view));
        }

        @Override
        public PreviewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
            final Context context = viewGroup.getContext();
            final CollectionPreview collectionPreview = new CollectionPreview(context);
            return new PreviewHolder(collectionPreview);
        }

        @Override
        public int getItemCount() {
            return this.collections.size();
        }
    }

    /**
     * Builds dialogs that carry the preference key in their arguments, which the binding and
     * builder code read back under "key".
     */
    public static final class Factory {
        private Factory() {
        }

        public final CollectionDialog newInstance(String key) {
            CollectionDialog dialog = new CollectionDialog();
            Bundle args = new Bundle(1);
            args.putString("key", key);
            dialog.setArguments(args);
            return dialog;
        }
    }

    /**
     * Maps the key to a pair of built-in sets and a folder tag. Chess uses "chess". Othello and
     * corners use "wb". Xiangqi and shogi use an empty tag. Any other key falls back to the king
     * sets with "checkers". For example, key_corners_pieces gives the pair sets plus folders under
     * collections/wb.
     */
    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);
        final Bundle args = getArguments();
        final String key = args == null ? null : args.getString("key");
        final Pair<List<? extends NamedPieceMap>, String> types;
        if (Intrinsics.areEqual(key, getString(R.string.key_chess_pieces))) {
            types = new Pair<>(PieceSets.INSTANCE.getChessSets(), "chess");
        } else if (Intrinsics.areEqual(key, getString(R.string.key_othello_pieces))
                || Intrinsics.areEqual(key, getString(R.string.key_corners_pieces))) {
            types = new Pair<>(PieceSets.INSTANCE.getPairSets(), "wb");
        } else if (Intrinsics.areEqual(key, getString(R.string.key_xiangqi_pieces))) {
            types = new Pair<>(PieceSets.INSTANCE.getXiangqiSets(), "");
        } else if (Intrinsics.areEqual(key, getString(R.string.key_shogi_pieces))) {
            types = new Pair<>(PieceSets.INSTANCE.getOctoSets(), "");
        } else {
            types = new Pair<>(PieceSets.INSTANCE.getKingSets(), "checkers");
        }
        final List<? extends NamedPieceMap> first = types.getFirst();
        final String second = types.getSecond();
        // Copies the built-ins into a new mutable list so that deletes in the adapter never change
        // the list that PieceSets returns.
        final List<NamedPieceMap> custom = new ArrayList<>();
        custom.addAll(first);
        this.loadCollections(custom, second);
        final DialogPreference preference = getPreference();
        final PieceCollectionPreference collectionPreference = preference instanceof PieceCollectionPreference ? (cab.shashki.app.preference.PieceCollectionPreference) preference : null;
        final String selected = collectionPreference == null ? null : collectionPreference.getCollection();
        // When the preference has no stored collection, the first built-in set is preselected.
        String selectedName = selected == null ? ((NamedPieceMap) CollectionsKt.first(first)).getName() : selected;
        this.adapter = new CollectionAdapter(custom, selectedName);
        // The dialog's content view is expected to be the RecyclerView itself; the cast fails
        // otherwise.
        recycler = (RecyclerView) view;
        // Orientation 1 is vertical, not reversed.
        recycler.setLayoutManager(new LinearLayoutManager(this.getContext(), 1, false));
        recycler.setAdapter(this.adapter);
    }

    /**
     * Saves only on a positive result, with a selected name, and when the preference is a
     * PieceCollectionPreference.
     */
    @Override
    public void onDialogClosed(final boolean positiveResult) {
        if (!positiveResult) {
            return;
        }
        final CollectionAdapter collectionAdapter = this.adapter;
        final String selectedName = collectionAdapter.getSelectedName();
        if (selectedName == null) {
            return;
        }
        final DialogPreference dialogPreference = getPreference();
        final PieceCollectionPreference collectionPreference = dialogPreference instanceof PieceCollectionPreference ? (cab.shashki.app.preference.PieceCollectionPreference) dialogPreference : null;
        if (collectionPreference == null) {
            return;
        }
        collectionPreference.setCollection(selectedName);
    }

    /**
     * Adds an "add" neutral button that opens the collection editor matching the key, using the
     * same key groups as onBindDialogView. Xiangqi and shogi return early, so their dialog has no
     * such button.
     */
    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        final Bundle args = getArguments();
        String key = args == null ? null : args.getString("key");
        final Class<?> clazz;
        if (Intrinsics.areEqual(key, getString(R.string.key_chess_pieces))) {
            clazz = ChessCollectionActivity.class;
        } else if (Intrinsics.areEqual(key, getString(R.string.key_othello_pieces)) || Intrinsics.areEqual(key, getString(R.string.key_corners_pieces))) {
            clazz = OthelloCollectionActivity.class;
        } else if (Intrinsics.areEqual(key, getString(R.string.key_xiangqi_pieces)) || Intrinsics.areEqual(key, getString(R.string.key_shogi_pieces))) {
            return;
        } else {
            clazz = CheckersCollectionActivity.class;
        }
        // The key is passed on to the editor so it can tell which preference it serves.
        builder.setNeutralButton(R.string.add, (dialogInterface, i) -> launchCollectionEditor(CollectionDialog.this, clazz, key, dialogInterface, i));
    }

    /**
     * Does nothing when the fragment is no longer attached to an activity.
     */
    private static final void launchCollectionEditor(CollectionDialog dialog, Class clazz, String key, DialogInterface dialogInterface, int i) {
        Activity activity = dialog.getActivity();
        if (activity == null) {
            return;
        }
        activity.startActivity(new Intent(dialog.getContext(), clazz).putExtra("preference", key));
    }
}
