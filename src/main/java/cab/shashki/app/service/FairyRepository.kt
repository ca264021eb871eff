package cab.shashki.app.service

import androidx.preference.PreferenceManager
import cab.shashki.app.ShashkiApp
import com.google.gson.Gson
import java.io.File
import java.util.UUID

/** The user's fairy-chess variants, one JSON file each in filesDir/fairy; the selected one's id in the preferences. */
object FairyRepository {
    /** pieceMap: "piece:count" pairs; options: the rule options switched on; lib: an engine library the variant needs. */
    data class Config(val name: String, val variant: String?, val lib: String?, val universalBoard: Boolean, val boardFile: String?,
                      val pieceMap: String?, val options: String?)

    data class CustomEngine(val id: String, val config: Config)

    private val gson = Gson()
    private val dir get() = File(ShashkiApp.getInstance().filesDir, "fairy").apply { mkdirs() }
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(ShashkiApp.getInstance())

    fun list(): List<CustomEngine> = dir.listFiles { f -> f.name.endsWith(".json") }.orEmpty().sortedBy { it.lastModified() }
        .mapNotNull { runCatching { fromJson(it.readText()) }.getOrNull() }

    fun get(id: String): CustomEngine? = list().firstOrNull { it.id == id }

    fun save(engine: CustomEngine) = File(dir, engine.id + ".json").writeText(toJson(engine))

    /** Stores a variant read from elsewhere under a new id. */
    fun import(json: String): CustomEngine = fromJson(json).copy(id = newId()).also { save(it) }

    fun delete(id: String) = File(dir, "$id.json").delete()

    /** Deletes the library file and forgets it in the variants that named it. */
    fun deleteLib(lib: String) {
        File(lib).delete()
        list().filter { it.config.lib == lib }.forEach { save(it.copy(config = it.config.copy(lib = null))) }
    }

    fun newId(): String = UUID.randomUUID().toString()

    var currentId: String?
        get() = prefs.getString("fairy_current", null)
        set(value) = prefs.edit().putString("fairy_current", value).apply()

    fun toJson(engine: CustomEngine): String = gson.toJson(engine)

    fun fromJson(json: String): CustomEngine = gson.fromJson(json, CustomEngine::class.java)!!.also { requireNotNull(it.config.name) }

    /** The builder's pieces and the letters they are written with; the chess ones keep their own. */
    private val letters = mapOf("king" to 'k', "queen" to 'q', "rook" to 'r', "bishop" to 'b', "knight" to 'n', "pawn" to 'p',
        "archbishop" to 'a', "chancellor" to 'c', "amazon" to 'm', "commoner" to 'o', "fers" to 'f', "wazir" to 'w', "alfil" to 'e',
        "dabbaba" to 'd', "camel" to 'l', "zebra" to 'z', "centaur" to 'u', "knibis" to 'i')

    /**
     * The variant as a Fairy-Stockfish variants.ini section. Its start position: the pieces in the order listed, pawns last,
     * from a1 along the ranks; black's the same from a8.
     */
    fun ini(engine: CustomEngine): String = buildString {
        append("[${engine.config.variant}:chess]\n")
        val pieces = engine.config.pieceMap?.split(",")?.filter { it.contains(":") }.orEmpty().map { it.substringBefore(":") to it.substringAfter(":").toInt() }
        pieces.forEach { append(it.first + " = " + letters[it.first] + "\n") }
        engine.config.options?.split(",")?.filter { it.isNotEmpty() }?.forEach { append("$it = true\n") }
        val cells = pieces.sortedBy { it.first == "pawn" }.flatMap { p -> List(p.second) { letters[p.first] } }.chunked(8)
        val rank = { row: List<Char?> -> (row.joinToString("") + ".".repeat(8 - row.size)).replace(Regex("\\.+")) { it.value.length.toString() } }
        val white = cells.map { rank(it).uppercase() }.reversed()
        append("startFen = " + (cells.map(rank) + List(8 - 2 * cells.size) { "8" } + white).joinToString("/") + " w - - 0 1\n")
    }
}
