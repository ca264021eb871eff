/*
 * Shows up to six piece images from a piece collection in a row of image views inflated from a
 * fixed layout. initViews inflates the layout once and collects the six slots in display order.
 * setCollection fills the slots from the loader's drawables and clears any slot left over.
 */
package cab.shashki.app.ui.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cab.shashki.app.R;
import cab.shashki.app.ResourceIds;
import cab.shashki.app.pieces.PieceImageLoader;
import cab.shashki.app.pieces.PieceMap;

import kotlin.ranges.RangesKt;
import kotlin.collections.IntIterator;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CollectionPreview extends FrameLayout {

    /**
     * The six slots in display order; slot i shows drawable i of the current collection.
     */
    private List<? extends ImageView> imageViews;

    public CollectionPreview(final Context context) {
        super(context);
        initViews(context);
    }

    public CollectionPreview(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * Remembers each view found by id so later lookups skip findViewById. A missing id is not
     * cached, so it returns null and is searched again on every call.
     */
    public View findCachedView(int viewId) {
        Map<Integer, View> viewCache = this.viewCache;
        View cachedView = viewCache.get(viewId);
        if (cachedView == null) {
            View newView = findViewById(viewId);
            if (newView == null)
                return null;
            viewCache.put(viewId, newView);
            return newView;
        } else {
            return cachedView;
        }
    }

    private void initViews(Context context) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.pieces_collection, this, true);
        // The order of this list is the order pieces appear on screen; any slot whose id is absent
        // becomes a null entry.
        imageViews = CollectionsKt.listOf(new ImageView[]{
                (ImageView) findCachedView(R.id.pieceImage1),
                (ImageView) findCachedView(R.id.pieceImage2),
                (ImageView) findCachedView(R.id.pieceImage3),
                (ImageView) findCachedView(R.id.pieceImage4),
                (ImageView) findCachedView(R.id.pieceImage5),
                (ImageView) findCachedView(R.id.pieceImage6)
        });
    }

    public final void setCollection(PieceMap collection) {
        Intrinsics.checkNotNullParameter(collection, "collection");
        // Only as many slots as the collection has pieces are filled; for example, 6 slots and 4
        // pieces give size 4.
        int size = Math.min(imageViews.size(), collection.getPieceOrder().size());
        PieceImageLoader loader = PieceImageLoader.INSTANCE;
        Context context = this.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "context");
        List<Drawable> drawables = loader.getDrawables(context, collection);
        for (int i = 0; i < size; i++) {
            imageViews.get(i).setImageDrawable(drawables.get(i));
        }

        // Clear the image views that have no piece to show
        Iterator it = RangesKt.until(size, imageViews.size()).iterator();
        while (it.hasNext()) {
            // With size 4 this clears slots 4 and 5, so images from an earlier, larger collection
            // do not stay visible.
            imageViews.get(((IntIterator) it).nextInt()).setImageResource(0);
        }

    }
}
