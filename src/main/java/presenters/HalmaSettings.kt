/*
 * Binds the shared parameter-set list flow to the Halma settings screen, mapping each hook onto a
 * HalmaSettingsView method.
 */
package presenters

import android.graphics.Bitmap
import cab.shashki.app.ContextProvider
import cab.shashki.app.db.entities.HalmaParams
import io.reactivex.disposables.Disposable
import mvp.ParamsPresenter

interface HalmaSettingsView : ContextProvider {
    fun showError()
    fun showDeleteSnackbar(index: Int, timeout: Int, disposable: Disposable)
    fun showName(name: String)
    fun showQr(qr: Bitmap)
    fun showLoading(show: Boolean)
    fun showParams(list: List<HalmaParams>, params: HalmaParams?)
    fun showCopied()
}

/**
 * Passing type_custom_halma makes open also store that value as the game type preference and emit
 * a settings update.
 */
class HalmaSettingsPresenter : ParamsPresenter<HalmaParams, HalmaSettingsView>(HalmaParams.store, "type_custom_halma") {
    /** The second toolbar button pastes a set from the clipboard. */
    fun onBackClick() = paste()

    /**
     * Selecting row i schedules that set's deletion with undo, exactly as delete does.
     */
    fun selectPosition(i: Int) = delete(i)

    override fun show(view: HalmaSettingsView, list: List<HalmaParams>, selected: HalmaParams?) = view.showParams(list, selected)
    override fun showUndo(view: HalmaSettingsView, index: Int, timeout: Int, disposable: Disposable) = view.showDeleteSnackbar(index, timeout, disposable)
    /**
     * A failed import (null name) shows the error, and a successful one shows the imported set's
     * name.
     */
    override fun showImported(view: HalmaSettingsView, name: String?) = if (name == null) view.showError() else view.showName(name)
    override fun showQr(view: HalmaSettingsView, qr: Bitmap) = view.showQr(qr)
    override fun showCopied(view: HalmaSettingsView) = view.showCopied()
}
