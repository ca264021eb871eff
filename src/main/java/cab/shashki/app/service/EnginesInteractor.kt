package cab.shashki.app.service

import cab.shashki.app.ShashkiApp
import java.io.File

/** What an engine needs besides its program: the data files that are downloaded for it. */
object EnginesInteractor {
    object EngineValidator {
        /** The reversi engine's book and coefficients are in filesDir/reversi. */
        @JvmStatic
        fun isValid(): Boolean = File(ShashkiApp.getInstance().filesDir, "reversi").let {
            File(it, "book.bin").exists() && File(it, "coeffs2.bin").exists()
        }
    }
}
