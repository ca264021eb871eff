package cab.shashki.app.multiplayer2;

import h.a.w.c;

public final class StringSaver implements c {
    public static final StringSaver INSTANCE = new StringSaver();

    private StringSaver() { }

    /**
     * Logs the String and Boolean pair through FireGamePresenter and returns the String unchanged.
     */
    @Override
    public final Object a(Object obj, Object obj2) {
        String str = (String) obj;
        FireGamePresenter.logAndReturn(str, (Boolean) obj2);
        return str;
    }
}
