package cab.shashki.app.service

/** Checks a game type chosen in the settings before it is stored. */
object EnginesInteractor {
    /** A type caption is available when it names a game type that the registry has an engine for. */
    fun isAvailable(type: String): Boolean {
        val id = EngineRegistry.getTypeId(type)
        return EngineRegistry.isKnownEngine(id) && EngineRegistry.getCaption(id) == type
    }

    /** The settings' type preference stores a new type only when this is true. */
    fun validate(type: String): Boolean = isAvailable(type)
}
