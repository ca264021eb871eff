/*
 * Shows the rules of a chosen draughts type as a list of sections with radio buttons next to a
 * board that plays each rule's example. The presenter fills the type spinner through showTypes and
 * sends a description with board settings through showRules. The activity then queues every rule
 * of every section on one main-thread Handler, each step delayed by the running total of earlier
 * delays, so the board plays all examples in order. Tapping a radio button cancels the queue and
 * replays only that rule. The view attaches to the presenter on resume and detaches on pause.
 */
package cab.shashki.app.ui.help

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.RecyclerView
import cab.shashki.app.R
import cab.shashki.app.ui.custom.board.BoardTypes
import cab.shashki.app.ui.custom.board.ShashkiBoardView
import cab.shashki.app.BaseActivity
import cab.shashki.app.R.id as ViewIds
import cab.shashki.app.ui.help.RulesModel
import cab.shashki.app.ui.help.RulesPresenter
import cab.shashki.app.ui.help.RulesView
import util.SpinnerHelper
import java.util.Locale
import kotlin.math.min

class RulesActivity : BaseActivity<RulesPresenter>(), RulesView {

    private lateinit var boardView: ShashkiBoardView
    private lateinit var sections: RecyclerView
    private lateinit var spinner: AppCompatSpinner

    private lateinit var adapter: RulesAdapter
    private lateinit var typeAdapter: ArrayAdapter<String>

    private lateinit var rules: RulesModel.Description
    /**
     * Every playback step is posted here, so one removeCallbacksAndMessages(null) call cancels all
     * pending steps at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * A missing intent or a missing "type" extra both fall back to the Russian draughts string
     * resource.
     */
    override fun createPresenter() =
        RulesPresenter(intent?.getIntExtra("type", R.string.type_russian_draughts) ?: R.string.type_russian_draughts)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rules_activity)
        initDefaultToolbar(R.string.rules, true)
        boardView = findViewById<ShashkiBoardView>(ViewIds.board)!!
        // The board only displays positions here; a tap flips its rotation instead of moving
        // pieces.
        boardView.setTouchControl(false)
        boardView.setOnClickListener {
            boardView.setRotate(!boardView.isRotated())
        }
        // A rule click clears the whole queue and replays that rule from delay 0, so the automatic
        // walk-through does not resume afterwards.
        adapter = RulesAdapter { section, rule ->
            handler.removeCallbacksAndMessages(null)
            scheduleRule(section, rule, 0)
        }
        sections = findViewById<RecyclerView>(ViewIds.details)!!
        sections.setAdapter(adapter)

        typeAdapter = ArrayAdapter(this, R.layout.pdn_type_item, android.R.id.text1)
        // With auto-notify off, clear and addAll in showTypes do not each refresh the spinner; it
        // is notified once after both.
        typeAdapter.setNotifyOnChange(false)
        spinner = findViewById<AppCompatSpinner>(ViewIds.typeSpinner)!!
        spinner.setAdapter(typeAdapter)
        SpinnerHelper.setOnSelected(spinner) { presenter.selectType(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onPause() {
        super.onPause()
        presenter.detachView(this)
    }

    override fun onResume() {
        super.onResume()
        presenter.attachView(this)
    }

    override fun showTypes(types: List<Int>, selected: Int) {
        typeAdapter.clear()
        typeAdapter.addAll(types.map { getString(it) })
        typeAdapter.notifyDataSetChanged()
        spinner.setSelection(selected)
    }

    // Posts the rule's position and its samples one after another; returns the delay after the last one
    private fun scheduleRule(section: Int, rule: Int, initialDelay: Int): Int {
        // Delays add up. With initialDelay 0, a rule delay of 1000 and samples with delays 500 and
        // 700, the position is posted at 0, the samples at 1000 and 1500, and 2200 is returned as
        // the start for the next rule. If the item is not a Section or the rule index is out of
        // range, nothing is posted and initialDelay comes back unchanged.
        var delay = initialDelay
        (rules.items[section] as? RulesModel.Section)?.rules?.getOrNull(rule)?.let { ruleItem ->
            handler.postDelayed({
                // The list selection follows playback, so the checked radio matches the position
                // on the board.
                adapter.selectRule(section, rule)
                boardView.setPosition(ruleItem.position)
            }, delay.toLong())
            delay += ruleItem.delay
            for (sample in ruleItem.samples) {
                handler.postDelayed({
                    // Each sample field is optional and only the non-null ones are applied. They
                    // are drawn onto the current board without resetting it first.
                    sample.lines?.let(boardView::setLines)
                    sample.texts?.forEach { text ->
                        boardView.setCellText(text.square, *text.args.toTypedArray())
                    }
                    sample.highlights?.forEach { item ->
                        boardView.setMarker(item.state, item.square)
                        item.marks.forEach(boardView::addMark)
                        item.number?.let { boardView.setNumber(item.square, it) }
                    }
                }, delay.toLong())
                delay += sample.delay
            }
        }
        return delay
    }

    override fun showRules(description: RulesModel.Description, params: BoardTypes.Params) {
        // Steps queued for the previous description are cancelled before the rules are swapped, so
        // none of them index into the new one.
        handler.removeCallbacksAndMessages(null)
        this.rules = description
        adapter.rules = description
        adapter.notifyDataSetChanged()
        // The presenter receives board events from here on.
        boardView.setListener(presenter)
        boardView.setGridMode(params.gridMode)
        boardView.setShowCoords(params.showCoords)
        boardView.setPieces(params.pieces, params.firstMove)
        // Each rule's returned delay becomes the next rule's start, so all sections play back to
        // back in list order.
        var delay = 0
        description.items.forEachIndexed { index, it ->
            if (it is RulesModel.Section) {
                for (i in it.rules.indices) {
                    delay = scheduleRule(index, i, delay)
                }
            }
        }
    }

    companion object

    class RulesAdapter(
        var rules: RulesModel.Description? = null,
        var selectedSection: Int = 0,
        var selectedRule: Int = 0,
        private val onRule: (Int, Int) -> Unit
    ) : RecyclerView.Adapter<SectionHolder>() {

        /**
         * The new section is always refreshed, and the old one only if it differs, so its radio is
         * unchecked. A rule change inside the same section needs just one refresh.
         */
        fun selectRule(section: Int, rule: Int) {
            val oldSection = selectedSection
            selectedSection = section
            selectedRule = rule
            notifyItemChanged(section)
            if (oldSection != selectedSection) {
                notifyItemChanged(oldSection)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionHolder =
            SectionHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.rules_section, parent, false)
            )

        override fun onBindViewHolder(holder: SectionHolder, position: Int) {
            rules?.items?.getOrNull(position)?.let { ruleItem ->
                when (ruleItem) {
                    is RulesModel.Section -> {
                        holder.title.setText(ruleItem.title)
                        // A holder has only eight radio buttons, so any rule past the eighth gets
                        // no button. Buttons left over are hidden because holders are recycled
                        // between sections.
                        val size = min(holder.radios.size, ruleItem.rules.size)
                        for (rule in 0 until size) {
                            holder.radios[rule].apply {
                                visibility = View.VISIBLE
                                // Only the button matching both the selected section and the
                                // selected rule is checked.
                                isChecked = position == selectedSection && selectedRule == rule
                                setOnClickListener { onRule(position, rule) }
                            }
                        }
                        for (rule in size until holder.radios.size) {
                            holder.radios[rule].visibility = View.GONE
                        }
                    }
                    is RulesModel.Header -> {
                        val ctx = holder.itemView.context
                        // Headers have no rules of their own, so all radios are hidden and the
                        // title is joined with the lowercased rule name.
                        holder.title.text = "${ctx.getString(ruleItem.title)} ${
                                ctx.getString(ruleItem.rule).lowercase(Locale.ROOT)
                            }"
                        holder.radios.forEach { it.visibility = View.GONE }
                    }
                }
            }
        }

        /**
         * Before the first showRules call the list is empty.
         */
        override fun getItemCount(): Int = rules?.items?.size ?: 0
    }

    class SectionHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById<TextView>(ViewIds.title)!!
        private val radio1: RadioButton = view.findViewById<RadioButton>(ViewIds.radio1)!!
        private val radio2: RadioButton = view.findViewById<RadioButton>(ViewIds.radio2)!!
        private val radio3: RadioButton = view.findViewById<RadioButton>(ViewIds.radio3)!!
        private val radio4: RadioButton = view.findViewById<RadioButton>(ViewIds.radio4)!!
        private val radio5: RadioButton = view.findViewById<RadioButton>(ViewIds.radio5)!!
        private val radio6: RadioButton = view.findViewById<RadioButton>(ViewIds.radio6)!!
        private val radio7: RadioButton = view.findViewById<RadioButton>(ViewIds.radio7)!!
        private val radio8: RadioButton = view.findViewById<RadioButton>(ViewIds.radio8)!!
        /**
         * A button's index in this list equals the rule index in its section.
         */
        val radios = listOf(radio1, radio2, radio3, radio4, radio5, radio6, radio7, radio8)
    }
}
