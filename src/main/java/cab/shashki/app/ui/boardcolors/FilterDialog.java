/*
 * Builds a single-choice AlertDialog from (id, name) pairs and turns each action into a
 * FilterListener call that carries the filter's id, not its list index. A tap chooses and closes.
 * The positive and negative buttons add a filter or reset the filter. A long press, wired once the
 * dialog is showing, closes it and opens a second dialog to edit or delete.
 */
package cab.shashki.app.ui.boardcolors;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import cab.shashki.app.R;

import kotlin.Pair;

import java.util.List;

/** The saved filters: one is chosen, edited or deleted; a new one is added, or the filter is reset. */
public final class FilterDialog {
    public interface FilterListener {
        void onItemDelete(int id);

        void onItemEdit(int id);

        void onApply(int id);

        void onReset();

        void onAddNew();

        void onItemChosen(int id);
    }

    private final FilterListener listener;

    public FilterDialog(FilterListener listener) {
        this.listener = listener;
    }

    /** The current filter is checked; a long press on a filter asks to edit or delete it. */
    public void show(Context context, List<Pair<Integer, String>> filters, int current) {
        String[] names = new String[filters.size()];
        // Stays -1, so nothing is checked, when no pair's id equals current.
        int checked = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = filters.get(i).getSecond();
            // Comparing with the int unboxes the Integer, so ids match by value, not by identity.
            if (filters.get(i).getFirst() == current) checked = i;
        }
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.filter)
                .setSingleChoiceItems(names, checked, (d, i) -> {
                    listener.onItemChosen(filters.get(i).getFirst());
                    d.dismiss();
                })
                .setPositiveButton(R.string.filter_new, (d, i) -> listener.onAddNew())
                .setNegativeButton(R.string.filter_reset, (d, i) -> listener.onReset())
                .create();
        // The long-click listener goes on the dialog's list view, which is set up in the show
        // listener, after the dialog is showing.
        dialog.setOnShowListener(d -> dialog.getListView().setOnItemLongClickListener((parent, view, i, id) -> {
            int filter = filters.get(i).getFirst();
            new AlertDialog.Builder(context).setItems(new String[]{context.getString(R.string.filter_edit), context.getString(R.string.filter_delete)},
                    (d2, which) -> {
                        // Item 0 is edit; the other item deletes.
                        if (which == 0) listener.onItemEdit(filter);
                        else listener.onItemDelete(filter);
                    }).show();
            // The filter list closes as the edit or delete choice opens; returning true keeps the
            // long press from also counting as a tap.
            dialog.dismiss();
            return true;
        }));
        dialog.show();
    }
}
