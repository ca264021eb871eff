package cab.shashki.app.service

/** Checks a game type chosen in the settings before it is stored. */
object EnginesInteractor {
    /** A type is available when the registry knows it. */
    fun isAvailable(type: String): Boolean = EngineRegistry.getTypeNameRes(type) != 0

    /** The settings' type preference stores a new type only when this is true. */
    fun validate(type: String): Boolean = isAvailable(type)
}
