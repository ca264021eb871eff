package cab.shashki.app.db.entities

import androidx.preference.PreferenceManager
import cab.shashki.app.ShashkiApp
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser

/** A named parameter set of a custom game. */
interface Params {
    val id: Int
    val name: String
}

/** Custom checkers: board size, rows of men and the move masks of men and kings (MoveMask bits). */
data class CheckersParams(override val id: Int, override val name: String, val size: Int, val rows: Int, val manMask: Int, val kingMask: Int) : Params {
    companion object {
        @JvmField val store = ParamsStore("custom_checkers", CheckersParams::class.java)
    }
}

/** Halma: board size, start position (w/b FEN), its options and the moves allowed to leave the start camp. */
data class HalmaParams(override val id: Int, override val name: String, val size: Int, val position: String, val positionOption: Boolean,
                       val outMoves: Int, val finalOption: Boolean) : Params {
    companion object {
        @JvmField val store = ParamsStore("custom_halma", HalmaParams::class.java)
    }
}

/** The sets of one kind as a JSON list in the default preferences, with the selected set's id. */
class ParamsStore<P : Params>(private val key: String, private val type: Class<P>) {
    private val gson = Gson()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(ShashkiApp.getInstance())

    private fun array(): JsonArray = JsonParser.parseString(prefs.getString(key, "[]")).asJsonArray

    fun list(): List<P> = array().map { gson.fromJson(it, type) }

    /** Stores p under a new id and returns it. */
    fun add(p: P): P {
        val list = array()
        val tree = gson.toJsonTree(p).asJsonObject
        tree.addProperty("id", (list().maxOfOrNull { it.id } ?: 0) + 1)
        list.add(tree)
        prefs.edit().putString(key, list.toString()).apply()
        return gson.fromJson(tree, type)
    }

    fun remove(id: Int) {
        val list = JsonArray()
        array().filter { it.asJsonObject.get("id").asInt != id }.forEach { list.add(it) }
        prefs.edit().putString(key, list.toString()).apply()
    }

    var selected: Int
        get() = prefs.getInt(key + "_selected", 0)
        set(value) = prefs.edit().putInt(key + "_selected", value).apply()

    fun toJson(p: P): String = gson.toJson(p)

    fun fromJson(text: String): P = gson.fromJson(text, type)!!.also { requireNotNull(it.name) }
}
