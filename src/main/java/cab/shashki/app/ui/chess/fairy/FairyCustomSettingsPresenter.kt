/*
 * Drives the list screen of the user's fairy-chess variants kept by FairyRepository; each attach
 * reads them again and marks which ones fit QR_LIMIT and which one is current. Choosing a variant
 * writes its id and the custom chess type to the preferences and emits a settings update. Deleting
 * waits UNDO_TIME before removing the file and hands the view the pending task's Disposable.
 * Variants leave as a zip holding one JSON entry, as a QR code or as variants.ini text, and come
 * back from a zip or a QR under a new id; exportZip has to run before exportTo, which copies the
 * file exportZip kept.
 */
package cab.shashki.app.ui.chess.fairy

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import cab.shashki.app.BasePresenter
import cab.shashki.app.ContextProvider
import cab.shashki.app.R
import androidx.preference.PreferenceManager
import cab.shashki.app.service.UpdateEventBus
import cab.shashki.app.service.FairyRepository
import cab.shashki.app.ui.chess.fairy.builder.quick.QBuilderActivity
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * showUndo gets the row index, the wait in ms and the Disposable of the pending deletion.
 */
interface ICustomSettings : ContextProvider {
    /** hasQr: the variant's JSON fits into a QR code. */
    data class ListItem(val engine: FairyRepository.CustomEngine, val hasQr: Boolean)

    fun showEngines(list: List<ListItem>, current: FairyRepository.CustomEngine?)
    fun showError()
    fun showQr(bitmap: Bitmap)
    fun showProgress(show: Boolean)
    fun showUndo(index: Int, timeout: Int, disposable: Disposable)
    fun saveZip(zip: File)
    fun shareZip(uri: Uri)
}

/** The list of the user's fairy-chess variants: select, delete with undo, edit, share and move them as zip or QR. */
class FairyCustomSettingsPresenter : BasePresenter<ICustomSettings>() {
    /**
     * Set by exportZip and copied by exportTo once a destination is picked; while it is null,
     * exportTo does nothing.
     */
    private var zip: File? = null

    override fun attachView(view: ICustomSettings) {
        super.attachView(view)
        refresh()
    }

    private fun refresh() {
        val list = FairyRepository.list()
        // A JSON text of up to QR_LIMIT characters gets a QR, so one of 2100 characters does not;
        // current is the variant whose id equals currentId, or null.
        getView()?.showEngines(list.map { ICustomSettings.ListItem(it, FairyRepository.toJson(it).length <= QR_LIMIT) },
            list.firstOrNull { it.id == FairyRepository.currentId })
    }

    /** The list is read again when the builder closes. */
    fun startBuilder() = getView()?.showProgress(true)

    /** The variant chosen is the one played: the game type becomes custom chess, as the type sheet sets a type. */
    fun open(engine: FairyRepository.CustomEngine) {
        FairyRepository.currentId = engine.id
        // The type is written only while a context is there; the settings update below is emitted
        // after the write.
        context?.let { PreferenceManager.getDefaultSharedPreferences(it).edit().putString(it.getString(R.string.key_type), "type_custom_chess").apply() }
        UpdateEventBus.INSTANCE.emitUpdateSettings()
        refresh()
    }

    fun delete(i: Int) {
        // i indexes a fresh read, in the same order by modification time as the shown list; an
        // index out of range does nothing.
        val engine = FairyRepository.list().getOrNull(i) ?: return
        // The file is deleted and the list read again only after UNDO_TIME ms.
        val disposable = postDelayed(UNDO_TIME) {
            FairyRepository.delete(engine.id)
            refresh()
        }
        getView()?.showUndo(i, UNDO_TIME, disposable)
    }

    fun deleteLib(lib: String) {
        FairyRepository.deleteLib(lib)
        refresh()
    }

    /** Hands the variants.ini section to another app. */
    fun showUci(engine: FairyRepository.CustomEngine) {
        context?.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, FairyRepository.ini(engine)), engine.config.name))
    }

    fun edit(engine: FairyRepository.CustomEngine) {
        val context = context ?: return
        context.startActivity(Intent(context, QBuilderActivity::class.java).putExtra("edit_id", engine.id))
    }

    private fun zipOf(engine: FairyRepository.CustomEngine): File {
        // Non-word characters become underscores: "Big Board!" gives "Big_Board_.zip" under
        // cacheDir/fairy, and a later variant with the same name writes over it.
        val file = File(context!!.cacheDir, "fairy/" + engine.config.name.replace(Regex("\\W"), "_") + ".zip")
        file.parentFile!!.mkdirs()
        ZipOutputStream(file.outputStream()).use {
            // The entry is named by id, but importFrom takes any .json entry and import gives it a
            // new id anyway.
            it.putNextEntry(ZipEntry(engine.id + ".json"))
            it.write(FairyRepository.toJson(engine).toByteArray())
        }
        return file
    }

    fun share(engine: FairyRepository.CustomEngine) {
        val context = context ?: return
        // The zip goes out as a content URI from FileProvider, not as a file path.
        getView()?.shareZip(FileProvider.getUriForFile(context, "cab.shashki.app.fileprovider", zipOf(engine)))
    }

    fun exportZip(engine: FairyRepository.CustomEngine) {
        zip = zipOf(engine).also { getView()?.saveZip(it) }
    }

    fun exportTo(uri: Uri) {
        val file = zip ?: return
        // Any failure, including a missing context or stream, shows the error instead of throwing.
        runCatching { context!!.contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } } }
            .onFailure { getView()?.showError() }
    }

    fun importFrom(uri: Uri) {
        runCatching {
            // Every .json entry is imported under a new id and other entries are skipped.
            ZipInputStream(context!!.contentResolver.openInputStream(uri)!!).use { zip ->
                var imported = 0
                while (true) {
                    val entry = zip.nextEntry ?: break
                    // readBytes reads only the current entry.
                    if (entry.name.endsWith(".json")) FairyRepository.import(zip.readBytes().decodeToString()).also { imported++ }
                }
                // A zip with no .json entry fails here and shows the error; entries imported
                // before a failure stay saved.
                check(imported > 0)
            }
        }.onFailure { getView()?.showError() }
        // Runs after failure too, so a partial import is shown.
        refresh()
    }

    fun importQr(text: String) {
        // import parses and saves in one step; bad JSON or a config with no name shows the error
        // and saves nothing.
        if (runCatching { FairyRepository.import(text) }.isFailure) getView()?.showError()
        refresh()
    }

    fun showQr(engine: FairyRepository.CustomEngine) {
        // Encodes the same JSON the zip carries into a 512 by 512 QR bitmap.
        getView()?.showQr(BarcodeEncoder().encodeBitmap(FairyRepository.toJson(engine), BarcodeFormat.QR_CODE, 512, 512))
    }

    companion object {
        /**
         * UNDO_TIME is in milliseconds and QR_LIMIT in characters of JSON.
         */
        const val UNDO_TIME = 3000
        const val QR_LIMIT = 2000
    }
}
