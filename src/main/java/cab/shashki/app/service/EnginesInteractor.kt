package cab.shashki.app.service

import cab.shashki.app.ShashkiApp
import java.io.File

/** What an engine needs besides its program: the data files that are downloaded for it; the check of a chosen game type. */
object EnginesInteractor {
    object EngineValidator {
        /** The reversi engine's book and coefficients are in filesDir/reversi. */
        @JvmStatic
        fun isValid(): Boolean = File(ShashkiApp.getInstance().filesDir, "reversi").let {
            File(it, "book.bin").exists() && File(it, "coeffs2.bin").exists()
        }
    }

    /** A type caption is available when it names a game type that the registry has an engine for; the custom UCI engine once one is set. */
    fun isAvailable(type: String): Boolean {
        val id = EngineRegistry.getTypeId(type)
        return EngineRegistry.isKnownEngine(id) && EngineRegistry.getCaption(id) == type &&
            (id != EngineRegistry.GameKind.UCI.id || CustomEngineSettings.INSTANCE.activeEnginePath != null)
    }

    /** The settings' type preference stores a new type only when this is true. */
    fun validate(type: String): Boolean = isAvailable(type)
}
