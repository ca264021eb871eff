/*
 * Bottom sheet for choosing a game type in two steps, first a category and then a type within it.
 * It starts with one row per category. Tapping a row calls showCategory, which hides the other
 * rows, turns the tapped row's icon into a back arrow and fills a list with that category's types,
 * built by getTypesForCategory from two parallel string arrays filtered through CATEGORY_TYPES.
 * Tapping the row again restores the full category list. Picking a type stores it in default
 * shared preferences, broadcasts a settings update and closes the sheet. selectedCategory is the
 * single piece of state: it drives both the toggle and which settings screen the settings button
 * opens.
 */
package cab.shashki.app.ui.boardcolors

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import cab.shashki.app.R
import cab.shashki.app.ResourceIds
import cab.shashki.app.service.EngineRegistry
import cab.shashki.app.service.EnginesInteractor
import cab.shashki.app.service.UpdateEventBus
import cab.shashki.app.ui.checkers.Checkers10SettingsActivity
import cab.shashki.app.ui.checkers.CheckersSettingsActivity
import cab.shashki.app.ui.chess.ChessSettingsActivity
import cab.shashki.othello.OthelloSettingsActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class TypeSelectionSheet : BottomSheetDialogFragment() {

    /**
     * -1 means the full list of category rows is shown. Values 0 to 8 name the open category and
     * index CATEGORY_TYPES. The mapping comes from the click handlers: chessGroup 0, russianGroup
     * 1, internationalGroup 2, ugolkiGroup 3, reversiGroup 4, turkishGroup 5, portugalGroup 6,
     * canadianGroup 7, xiangqiGroup 8.
     */
    private var selectedCategory: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the style is in place before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.MyBottomSheetStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.type_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each row passes its fixed category index to showCategory; the numbers must stay in step
        // with the CATEGORY_TYPES order and with the branches in showCategory and openSettings.
        view.findViewById<LinearLayout>(R.id.chessGroup)!!.setOnClickListener(this::onCategory0Click)
        view.findViewById<LinearLayout>(R.id.xiangqiGroup)!!.setOnClickListener(this::onCategory8Click)
        view.findViewById<LinearLayout>(R.id.russianGroup)!!.setOnClickListener(this::onCategory1Click)
        view.findViewById<LinearLayout>(R.id.portugalGroup)!!.setOnClickListener(this::onCategory6Click)
        view.findViewById<LinearLayout>(R.id.internationalGroup)!!.setOnClickListener(this::onCategory2Click)
        view.findViewById<LinearLayout>(R.id.canadianGroup)!!.setOnClickListener(this::onCategory7Click)
        view.findViewById<LinearLayout>(R.id.turkishGroup)!!.setOnClickListener(this::onCategory5Click)
        view.findViewById<LinearLayout>(R.id.ugolkiGroup)!!.setOnClickListener(this::onCategory3Click)
        view.findViewById<LinearLayout>(R.id.reversiGroup)!!.setOnClickListener(this::onCategory4Click)

        view.findViewById<ImageView>(R.id.settingsButton)!!.setOnClickListener(this::onSettingsButtonClick)

    }

    private fun onCategory0Click(view: View) {
        showCategory(0)
    }

    private fun onCategory8Click(view: View) {
        showCategory(8)
    }

    private fun onCategory1Click(view: View) {
        showCategory(1)
    }

    private fun onCategory6Click(view: View) {
        showCategory(6)
    }

    private fun onCategory2Click(view: View) {
        showCategory(2)
    }

    private fun onCategory7Click(view: View) {
        showCategory(7)
    }

    private fun onCategory5Click(view: View) {
        showCategory(5)
    }

    private fun onCategory3Click(view: View) {
        showCategory(3)
    }

    private fun onCategory4Click(view: View) {
        showCategory(4)
    }

    private fun onSettingsButtonClick(view: View) {
        openSettings()
    }

    private fun saveType(type: String) {
        // A type reported as unavailable is ignored without closing the sheet, so the user can
        // pick another.
        if (!EnginesInteractor.isAvailable(type))
            return

        // The choice is stored under the key_type preference; apply writes it asynchronously.
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .edit()
            .putString(getString(R.string.key_type), type)
            .apply()
        // Listeners are told to reload settings before the sheet is dismissed.
        UpdateEventBus.INSTANCE.emitUpdateSettings()
        dismiss()
    }

    // Toggles between the list of categories and the types of one category
    private fun showCategory(category: Int) {
        // This must run before the visibility changes below so that they are animated inside
        // typeContainer.
        TransitionManager.beginDelayedTransition(requireView().findViewById<LinearLayout>(R.id.typeContainer)!!)

        // Collapsing ignores the category argument: only the open row is visible at this point, so
        // tapping it again (its icon now a back arrow) always returns to the full list.
        if (selectedCategory >= 0) {
            requireView().findViewById<RecyclerView>(R.id.typeList)!!.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.chessGroup)!!.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.xiangqiGroup)!!.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.russianGroup)!!.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.internationalGroup)!!.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.canadianGroup)!!.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.turkishGroup)!!.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.portugalGroup)!!.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ugolkiGroup)!!.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.reversiGroup)!!.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.settingsButton)!!.visibility = View.GONE
            // Restores each row's own icon, undoing the back arrow set when a category was opened.
            requireView().findViewById<ImageView>(R.id.chessIcon)!!.setImageResource(R.drawable.ic_piece)
            requireView().findViewById<ImageView>(R.id.russianIcon)!!.setImageResource(R.drawable.ic_piece_checkers)
            requireView().findViewById<ImageView>(R.id.internationalIcon)!!.setImageResource(R.drawable.ic_piece_checkers)
            requireView().findViewById<ImageView>(R.id.canadianIcon)!!.setImageResource(R.drawable.ic_piece_checkers)
            requireView().findViewById<ImageView>(R.id.ugolkiIcon)!!.setImageResource(R.drawable.ic_piece_ugolki)
            requireView().findViewById<ImageView>(R.id.reversiIcon)!!.setImageResource(R.drawable.ic_piece_reversi)
            requireView().findViewById<ImageView>(R.id.turkishIcon)!!.setImageResource(R.drawable.ic_piece_checkers)
            requireView().findViewById<ImageView>(R.id.portugalIcon)!!.setImageResource(R.drawable.ic_piece_checkers)
            requireView().findViewById<ImageView>(R.id.xiangqiIcon)!!.setImageResource(R.drawable.ic_xi_piece)
            selectedCategory = -1
        } else {
            // The state is recorded first, so the settings button, if visible, opens the screen
            // for this category.
            selectedCategory = category
            val types = getTypesForCategory(category)
            requireView().findViewById<ImageView>(R.id.settingsButton)!!
                .visibility = if (category in arrayOf(0, 1, 2, 4, 8)) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(R.id.chessGroup)!!.visibility = if (category == 0) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(R.id.xiangqiGroup)!!.visibility = if (category == 8) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(R.id.russianGroup)!!.visibility = if (category == 1) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(R.id.internationalGroup)!!.visibility = if (category == 2) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(R.id.canadianGroup)!!.visibility = if (category == 7) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(R.id.turkishGroup)!!.visibility = if (category == 5) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(R.id.portugalGroup)!!.visibility = if (category == 6) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(R.id.ugolkiGroup)!!.visibility = if (category == 3) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(R.id.reversiGroup)!!.visibility = if (category == 4) View.VISIBLE else View.GONE
            // Only the open row gets the back arrow, showing that tapping it leads back.
            when (category) {
                0 -> requireView().findViewById<ImageView>(R.id.chessIcon)!!.setImageResource(R.drawable.ic_back)
                1 -> requireView().findViewById<ImageView>(R.id.russianIcon)!!.setImageResource(R.drawable.ic_back)
                2 -> requireView().findViewById<ImageView>(R.id.internationalIcon)!!.setImageResource(R.drawable.ic_back)
                3 -> requireView().findViewById<ImageView>(R.id.ugolkiIcon)!!.setImageResource(R.drawable.ic_back)
                4 -> requireView().findViewById<ImageView>(R.id.reversiIcon)!!.setImageResource(R.drawable.ic_back)
                5 -> requireView().findViewById<ImageView>(R.id.turkishIcon)!!.setImageResource(R.drawable.ic_back)
                6 -> requireView().findViewById<ImageView>(R.id.portugalIcon)!!.setImageResource(R.drawable.ic_back)
                7 -> requireView().findViewById<ImageView>(R.id.canadianIcon)!!.setImageResource(R.drawable.ic_back)
                8 -> requireView().findViewById<ImageView>(R.id.xiangqiIcon)!!.setImageResource(R.drawable.ic_back)
            }
            requireView().findViewById<RecyclerView>(R.id.typeList)!!.visibility = View.VISIBLE
            // A new adapter is built on every open, so the list always reflects the current
            // filter.
            requireView().findViewById<RecyclerView>(R.id.typeList)!!.adapter = TypeAdapter(types)
        }
    }

    private fun openSettings() {
        // Category 8 reuses the chess settings screen. Any other value, such as 3 or -1, makes the
        // when expression return from openSettings, so no activity is started.
        Intent(context, when (selectedCategory) {
            0 -> ChessSettingsActivity::class.java
            1 -> CheckersSettingsActivity::class.java
            2 -> Checkers10SettingsActivity::class.java
            4 -> OthelloSettingsActivity::class.java
            8 -> ChessSettingsActivity::class.java
            else -> return
        }).also {
            startActivity(it)
        }
    }

    // Pairs of type key and display name for the types belonging to the category
    private fun getTypesForCategory(category: Int): List<Pair<String, String>> {
        // pref_ai_types and pref_ai_names are parallel arrays: the name at index i labels the type
        // at index i, so names must be at least as long as types.
        val types = resources.getStringArray(R.array.pref_ai_types)
        val names = resources.getStringArray(R.array.pref_ai_names)
        // The result keeps the order of pref_ai_types, not the order of CATEGORY_TYPES. For
        // example, if the type at index 3 maps through EngineRegistry.getTypeNameRes to
        // R.string.type_thai, opening category 1 yields Pair(types[3], names[3]) in that position.
        return types.withIndex()
            .filter { CATEGORY_TYPES[category].contains(EngineRegistry.getTypeNameRes(it.value)) }
            .map { Pair(it.value, names[it.index]) }
    }

    /**
     * Each item is a Pair of stored type key (first) and display name (second); only the key is
     * saved.
     */
    private inner class TypeAdapter(
        private val items: List<Pair<String, String>>
    ) : RecyclerView.Adapter<TypeViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeViewHolder {
            // The type_item layout's root must be a TextView, or this cast throws.
            val v = LayoutInflater.from(parent.context).inflate(R.layout.type_item, parent, false) as TextView
            return TypeViewHolder(v)
        }

        override fun onBindViewHolder(holder: TypeViewHolder, position: Int) {
            val item = items[position]
            holder.textView.text = item.second
            // The listener is reset on every bind, so a recycled view always acts on the item it
            // currently shows.
            holder.textView.setOnClickListener { onItemClicked(item, it) }
        }

        private fun onItemClicked(item: Pair<String, String>, view: View) {
            saveType(item.first)
        }

        override fun getItemCount(): Int = items.size
    }

    private class TypeViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    companion object {
        /**
         * Indexed by category number. Each list holds the string resource ids that
         * EngineRegistry.getTypeNameRes returns for the types of that category. A type whose
         * resource id is in no list never appears in the sheet.
         */
        private val CATEGORY_TYPES = arrayOf(
            listOf(
                R.string.type_chess,
                R.string.type_antichess,
                R.string.type_horde,
                R.string.type_amazon,
                R.string.type_nightrider,
                R.string.type_minichess,
                R.string.type_capablanca
            ),
            listOf(
                R.string.type_russian_draughts,
                R.string.type_poddavki,
                R.string.type_brazil,
                R.string.type_checkers,
                R.string.type_pool_checkers,
                R.string.type_thai,
                R.string.type_czech,
                R.string.type_tanzanian
            ),
            listOf(
                R.string.type_international,
                R.string.type_antidraughts,
                R.string.type_frisian,
                R.string.type_bt,
                R.string.type_killer
            ),
            listOf(
                R.string.type_ugolki_3x4,
                R.string.type_ugolki_3x3,
                R.string.type_ugolki_4x4,
                R.string.type_ugolki_10,
                R.string.type_ugolki_mini
            ),
            listOf(
                R.string.type_reversi,
                R.string.type_laska,
                R.string.type_towers,
                R.string.type_columns,
                R.string.type_stavropol,
                R.string.type_c4
            ),
            listOf(
                R.string.type_turkish,
                R.string.type_greek,
                R.string.type_armenian,
                R.string.type_gothic
            ),
            listOf(
                R.string.type_portugal,
                R.string.type_spanish,
                R.string.type_italian,
                R.string.type_jamaican,
                R.string.type_argentinian,
                R.string.type_filipino,
                R.string.type_mozambican
            ),
            listOf(
                R.string.type_canadian,
                R.string.type_sri,
                R.string.type_malaysian
            ),
            listOf(
                R.string.type_xiangqi,
                R.string.type_shogi,
                R.string.type_janggi,
                R.string.type_makruk,
                R.string.type_chaturanga,
                R.string.type_shatar,
                R.string.type_jesonmor,
                R.string.type_bt_chess
            )
        )
    }
}
