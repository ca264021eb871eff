/*
 * RecyclerView adapters for the builder's two lists, pieces with their counts and rule options as
 * switches, sharing one row holder and one inflate helper. A tap never changes the list itself: it
 * passes an edited copy of the item and its position to the listener. The owner then has to
 * replace that entry and call refresh, or the row keeps its old state.
 */
package builder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cab.shashki.app.R

class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * The !! throws at creation if the builder_item layout has no view with id name.
     */
    val text: TextView = view.findViewById<TextView>(R.id.name)!!
}

/**
 * attachToRoot is false because the RecyclerView adds the row itself.
 */
private fun inflate(parent: ViewGroup) = ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.builder_item, parent, false))

/** The variant's pieces and their numbers; a tap adds one more, up to eight, then none. Empty: no piece is on the board. */
class PieceListAdapter(var items: List<PieceItem>, var selectedIndex: Int, var empty: Boolean,
                       var onPieceChangeListener: ((PieceItem, Int) -> Unit)?) : RecyclerView.Adapter<ItemHolder>() {
    data class PieceItem(val name: String, val count: Int) {
        fun value() = count
    }

    // Rebinds every row; the public vars do not notify on their own, so changing items,
    // selectedIndex or empty needs this call.
    fun refresh() = notifyDataSetChanged()

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = inflate(parent)

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val item = items[position]
        holder.text.text = "${item.name} ×${item.count}"
        // A selectedIndex of -1 marks no row.
        holder.text.isSelected = position == selectedIndex
        holder.text.alpha = if (empty) 0.5f else 1f
        // The count wraps at nine: 3 gives 4, 8 gives 0. The item is the one bound here, so a
        // later tap still sends a copy of it.
        holder.text.setOnClickListener { onPieceChangeListener?.invoke(item.copy(count = (item.count + 1) % 9), position) }
    }
}

/** The rule options as switches: a tap turns one on or off. */
class OptionListAdapter(var items: List<OptionItem>, var selectedIndex: Int,
                        var onOptionChangeListener: ((OptionItem, Int) -> Unit)?) : RecyclerView.Adapter<ItemHolder>() {
    data class OptionItem(val name: String, val value: Int)

    fun refresh() = notifyDataSetChanged()

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = inflate(parent)

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val item = items[position]
        holder.text.text = item.name
        // Any nonzero value shows the switch as on.
        holder.text.isSelected = item.value != 0
        // Flips 0 to 1 and 1 to 0.
        holder.text.setOnClickListener { onOptionChangeListener?.invoke(item.copy(value = 1 - item.value), position) }
    }
}
