/*
 * Drives a screen listing stored parameter sets of a custom game. ParamsPresenter changes the
 * ParamsStore on each action, then updates the attached view through five abstract hooks, which
 * UniversalSettingsPresenter maps onto UniversalSettingsView. Sets travel as the store's JSON,
 * through the clipboard or a QR bitmap, and pasted and scanned text share one import path.
 */
package mvp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import cab.shashki.app.BasePresenter
import cab.shashki.app.ContextProvider
import cab.shashki.app.R
import androidx.preference.PreferenceManager
import cab.shashki.app.service.UpdateEventBus
import cab.shashki.app.db.entities.CheckersParams
import cab.shashki.app.db.entities.Params
import cab.shashki.app.db.entities.ParamsStore
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import io.reactivex.disposables.Disposable

interface UniversalSettingsView : ContextProvider {
    fun showList(list: List<CheckersParams>, selected: CheckersParams?)
    fun showError()
    fun showQr(qr: Bitmap)
    fun showDeleteUndo(deletedIndex: Int, timeout: Int, disposable: Disposable)
    fun showProgress(show: Boolean)
    fun showCopied()
    fun showName(name: String)
}

/** The list of a custom game's parameter sets: select, copy and paste as JSON, share and scan as QR, delete with undo. */
/** [type]: the game type a chosen set is played as (the key_type caption), null for sets no rules here can play. */
abstract class ParamsPresenter<P : Params, V : ContextProvider>(private val store: ParamsStore<P>, private val type: String? = null) : BasePresenter<V>() {
    /**
     * The base class calls these only when getView() returns a view, so with none attached an
     * action still changes the store but shows nothing.
     */
    protected abstract fun show(view: V, list: List<P>, selected: P?)
    protected abstract fun showUndo(view: V, index: Int, timeout: Int, disposable: Disposable)
    protected abstract fun showImported(view: V, name: String?)
    protected abstract fun showQr(view: V, qr: Bitmap)
    protected abstract fun showCopied(view: V)

    override fun attachView(view: V) {
        super.attachView(view)
        refresh()
    }

    private fun refresh() {
        val list = store.list()
        // The selection is matched by id against the fresh list, so a selected id that is no
        // longer stored shows as no selection.
        getView()?.let { show(it, list, list.firstOrNull { it.id == store.selected }) }
    }

    private val clipboard get() = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?

    fun open(params: P) {
        store.selected = params.id
        // The game type goes to the default preferences under key_type, followed by a settings
        // update event, only when there is a context and a non-null type. The selection is stored
        // either way.
        context?.takeIf { type != null }?.let { PreferenceManager.getDefaultSharedPreferences(it).edit().putString(it.getString(R.string.key_type), type).apply()
            UpdateEventBus.INSTANCE.emitUpdateSettings() }
        refresh()
    }

    fun copy(params: P) {
        clipboard?.setPrimaryClip(ClipData.newPlainText(params.name, store.toJson(params)))
        getView()?.let { showCopied(it) }
    }

    /**
     * An absent clipboard or an empty clip gives null, which import reports as a failed import.
     */
    fun paste() = import(clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString())

    fun onQrScanned(text: String) = import(text)

    private fun import(text: String?) {
        // Any exception from parsing or adding becomes null, so malformed text reaches the view
        // only as a null name.
        val params = text?.let { runCatching { store.add(store.fromJson(it)) }.getOrNull() }
        if (params != null) refresh()
        getView()?.let { showImported(it, params?.name) }
    }

    fun shareQR(params: P) {
        val qr = BarcodeEncoder().encodeBitmap(store.toJson(params), BarcodeFormat.QR_CODE, 512, 512)
        getView()?.let { showQr(it, qr) }
    }

    /** The set leaves the store when the undo time is over. */
    fun delete(index: Int) {
        // An index outside the current list does nothing. The set is captured now and removed by
        // id later, so a list that changes during the delay still loses this set.
        val params = store.list().getOrNull(index) ?: return
        val disposable = postDelayed(UNDO_TIME) {
            store.remove(params.id)
            refresh()
        }
        getView()?.let { showUndo(it, index, UNDO_TIME, disposable) }
    }

    companion object {
        const val UNDO_TIME = 3000
    }
}

/**
 * No type is given, so open here only changes the selection.
 */
class UniversalSettingsPresenter : ParamsPresenter<CheckersParams, UniversalSettingsView>(CheckersParams.store) {
    override fun show(view: UniversalSettingsView, list: List<CheckersParams>, selected: CheckersParams?) = view.showList(list, selected)
    override fun showUndo(view: UniversalSettingsView, index: Int, timeout: Int, disposable: Disposable) = view.showDeleteUndo(index, timeout, disposable)
    override fun showImported(view: UniversalSettingsView, name: String?) = if (name == null) view.showError() else view.showName(name)
    override fun showQr(view: UniversalSettingsView, qr: Bitmap) = view.showQr(qr)
    override fun showCopied(view: UniversalSettingsView) = view.showCopied()
}
