/*
 * Presenter for the quick builder. On first attach it loads the edited config from
 * FairyRepository, or the defaults, and show pushes every field to the view. Each edit changes the
 * in-memory title, piece list, option list or page and then calls showPage. showPage builds a
 * CustomEngine from that state and shows its ini text as the description. primaryAction builds the
 * same engine and saves it.
 */
package builder

import cab.shashki.app.BasePresenter
import cab.shashki.app.ContextProvider
import cab.shashki.app.R
import cab.shashki.app.service.FairyRepository
import builder.OptionListAdapter.OptionItem
import builder.PieceListAdapter.PieceItem

interface QBuilderView : ContextProvider {
    fun setDescription(text: String)
    fun showError(text: String)
    fun setTitleText(text: String)
    fun setActionVisible(visible: Boolean)
    fun showPieces(list: List<PieceItem>, selected: Int)
    fun setFavoriteVisible(visible: Boolean)
    fun showContent()
    fun showErrorMessage()
    fun showItemsDialog(items: Array<String>)
    fun setFavoriteChecked(checked: Boolean)
    fun showLoading()
    fun showStore()
    fun setSaveVisible(visible: Boolean)
    fun showOptions(list: List<OptionItem>, selected: Int)
    fun setRulesChecked(checked: Boolean)
    fun setStatusText(text: String)
    fun setModeLabel(textRes: Int)
    fun setNotationText(hxw: String)
    fun finish()
}

/**
 * Quick builder of a fairy-chess variant on the 8x8 board: its title, the pieces and their numbers, and with custom rules
 * switched on a second page of rule options. Editing a variant overwrites it unless the favourite (edit) mark is cleared.
 */
class QBuilderPresenter(private val editId: String?) : BasePresenter<QBuilderView>() {
    private var title = ""
    private var pieces = mutableListOf<PieceItem>()
    private var options = OPTIONS.map { OptionItem(it, 0) }.toMutableList()
    private var rules = false
    private var page = 0
    /**
     * True only when an id was given; cancelEdit toggles it.
     */
    private var editing = editId != null
    /**
     * Keeps a later attach from reloading and losing unsaved edits.
     */
    private var loaded = false

    override fun attachView(view: QBuilderView) {
        super.attachView(view)
        if (!loaded) load() else show()
    }

    private fun load() {
        val engine = editId?.let { FairyRepository.get(it) }
        // An id the repository cannot find shows an error and leaves loaded false, so retry or the
        // next attach loads again.
        if (editId != null && engine == null) return getView()?.showError(getContext()!!.getString(R.string.error)) ?: Unit
        val config = engine?.config
        title = config?.name ?: ""
        // Each entry is name:count with an integer count, so "rook:2" becomes a rook with count 2.
        pieces = (config?.pieceMap ?: DEFAULT_PIECES).split(",").map { PieceItem(it.substringBefore(":"), it.substringAfter(":").toInt()) }.toMutableList()
        val enabled = config?.options?.split(",").orEmpty()
        // Rows keep the OPTIONS order; stored names outside OPTIONS are dropped.
        options = OPTIONS.map { OptionItem(it, if (it in enabled) 1 else 0) }.toMutableList()
        // An empty options string splits into one empty entry, so rules stay off; "castling" turns
        // them on.
        rules = enabled.any { it.isNotEmpty() }
        loaded = true
        show()
    }

    private fun show() {
        val view = getView() ?: return
        view.showContent()
        view.setTitleText(title)
        view.setNotationText("8x8")
        view.showPieces(pieces, -1)
        view.showOptions(options, -1)
        view.setRulesChecked(rules)
        view.setFavoriteVisible(editId != null)
        view.setFavoriteChecked(editing)
        showPage()
    }

    private fun showPage() {
        val view = getView() ?: return
        // Page 0 passes 0 instead of a string resource.
        view.setModeLabel(if (page == 0) 0 else R.string.builder_rules)
        // The next action shows only on the first page and only with rules on.
        view.setActionVisible(page == 0 && rules)
        view.setSaveVisible(title.isNotBlank())
        // With no edit id, the preview engine gets the empty id.
        view.setDescription(FairyRepository.ini(engine(editId ?: "")))
    }

    /**
     * The config id is "custom_" plus the first eight characters of the id. Options are written
     * only while rules are on, so turning rules off keeps the switches in memory but saves none of
     * them.
     */
    private fun engine(id: String) = FairyRepository.CustomEngine(id, FairyRepository.Config(title, "custom_" + id.take(8), null, true, null,
        pieces.joinToString(",") { it.name + ":" + it.count }, if (rules) options.filter { it.value != 0 }.joinToString(",") { it.name } else ""))

    fun retry() = load()

    fun setTitle(text: String) {
        title = text
        getView()?.setSaveVisible(title.isNotBlank())
    }

    fun setRulesEnabled(enabled: Boolean) {
        rules = enabled
        showPage()
    }

    fun changePiece(item: PieceItem, index: Int) {
        pieces[index] = item
        getView()?.showPieces(pieces, index)
        showPage()
    }

    fun changeOption(item: OptionItem, index: Int) {
        options[index] = item
        getView()?.showOptions(options, index)
        showPage()
    }

    /**
     * Offers only PIECES not yet listed: with the defaults, archbishop and chancellor.
     */
    fun add() = getView()?.showItemsDialog(PIECES.filter { name -> pieces.none { it.name == name } }.toTypedArray())

    fun selectItem(name: String) {
        // A new piece starts at one and becomes the selected last row.
        pieces.add(PieceItem(name, 1))
        getView()?.showPieces(pieces, pieces.size - 1)
        showPage()
    }

    fun next() {
        page = 1
        showPage()
    }

    /** The favourite mark: while set, saving overwrites the edited variant, else it saves a copy. */
    fun cancelEdit() {
        editing = !editing
        getView()?.setFavoriteChecked(editing)
    }

    fun primaryAction() {
        // Needs a non-blank title and at least one piece with a count above zero; tapping every
        // piece round to 0 fails here.
        if (title.isBlank() || pieces.none { it.count > 0 }) return getView()?.showErrorMessage() ?: Unit
        // While editing, this overwrites the edited variant; otherwise a new id keeps it and saves
        // a copy.
        FairyRepository.save(engine(if (editing) editId!! else FairyRepository.newId()))
        getView()?.finish()
    }

    fun delete() {
        // With no edit id, nothing is deleted and the screen just closes.
        editId?.let { FairyRepository.delete(it) }
        getView()?.finish()
    }

    fun onBack() {
        // Back on the first page closes the screen; on the rules page it returns to the first
        // page.
        if (page == 0) return getView()?.finish() ?: Unit
        page = 0
        showPage()
    }

    companion object {
        /**
         * Used for a new variant, in the same name:count form as a stored pieceMap.
         */
        private const val DEFAULT_PIECES = "king:1,queen:1,rook:2,bishop:2,knight:2,pawn:8"
        /** The pieces the custom type's set (the capablanca set) draws. */
        private val PIECES = listOf("king", "queen", "rook", "bishop", "knight", "pawn", "archbishop", "chancellor")
        private val OPTIONS = listOf("castling", "doubleStep", "mustCapture", "checking", "shogiStylePromotions", "blastOnCapture")
    }
}
