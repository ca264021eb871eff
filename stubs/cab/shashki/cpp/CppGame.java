package cab.shashki.cpp;

/**
 * Stand-in for the native draughts engine (libshashki.so, not to be had here): it keeps the
 * engine options that the app pushes to it.
 */
public final class CppGame {
    static boolean kestoAlphaNotation, thaiRandomization, kestoRandomization, cakeRandomization;

    public static void setKestoAlphaNotation(boolean enabled) { kestoAlphaNotation = enabled; }

    public static void setThaiRandomization(boolean enabled) { thaiRandomization = enabled; }

    public static void setKestoRandomization(boolean enabled) { kestoRandomization = enabled; }

    public static void setCakeRandomization(boolean enabled) { cakeRandomization = enabled; }
}
