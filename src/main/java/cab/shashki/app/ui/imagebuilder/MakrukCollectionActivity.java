/*
 * Specializes ChessCollectionActivity by reporting the variant "makruk" through getVariant and
 * keeping its own id-to-view cache for findCachedViewById. The companion object holds no state.
 */
package cab.shashki.app.ui.imagebuilder;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MakrukCollectionActivity
extends ChessCollectionActivity {
    public static final Companion companion = new Companion(null);
    public Map<Integer, View> viewCache;
    private final String variant;

    public MakrukCollectionActivity() {
        this.viewCache = new LinkedHashMap();
        this.variant = "makruk";
    }

    @Override
    protected String getVariant() {
        return this.variant;
    }

    /**
     * On a miss the view is found with findViewById and stored only when non-null, so an absent id
     * returns null on each call.
     */
    @Override
    public View findCachedViewById(int id) {
        Map<Integer, View> map = this.viewCache;
        View view = map.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                map.put(id, view);
            }
        }
        return view;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

}
