/*
 * A view of eight toggleable tiles whose selection is held as an 8-bit mask, bit i for the tile at
 * list index i. Tiles are stored in the order tl, t, tr, r, br, b, bl, l, so tl is bit 0 and l is
 * bit 7. A tile click flips that tile and its bit and reports the new mask to the listener.
 * setMaskState loads a mask from outside, can hide tiles 3 and 7, and reports only when masking
 * changed the value.
 */
package cab.shashki.app.ui.universal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cab.shashki.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MoveMask extends FrameLayout {
    private MaskChangeListener changeListener;
    private int mask;
    public Map<Integer, View> viewCache;
    /**
     * The index in this list equals the bit position in mask, so the add order below must not
     * change.
     */
    private final List<ImageView> tiles;

    public MoveMask(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.viewCache = new LinkedHashMap();
        this.tiles = new ArrayList();
        this.initTiles(context);
    }

    private final void initTiles(Context context) {
        FrameLayout.inflate(context, R.layout.move_mask, this);
        List<ImageView> list = this.tiles;
        ImageView imageView = this.findViewById(R.id.tl);
        list.add(imageView);
        list = this.tiles;
        imageView = this.findViewById(R.id.t);
        list.add(imageView);
        list = this.tiles;
        imageView = this.findViewById(R.id.tr);
        list.add(imageView);
        list = this.tiles;
        imageView = this.findViewById(R.id.r);
        list.add(imageView);
        list = this.tiles;
        imageView = this.findViewById(R.id.br);
        list.add(imageView);
        list = this.tiles;
        imageView = this.findViewById(R.id.b);
        list.add(imageView);
        list = this.tiles;
        imageView = this.findViewById(R.id.bl);
        list.add(imageView);
        list = this.tiles;
        imageView = this.findViewById(R.id.l);
        list.add(imageView);
        // index copies i on each pass so every lambda captures its own tile number.
        for (int i = 0; i < 8; ++i) {
            int index = i;
            MoveMask moveMask = this;
            ((View)this.tiles.get(i)).setOnClickListener(view -> MoveMask.onTileClick(index, moveMask, view));
        }
    }

    private static final void onTileClick(int index, MoveMask moveMask, View view) {
        int bit = 1 << index;
        view.setSelected(view.isSelected() ^ true);
        // Example: clicking tile 2 with mask 0b0001 selects it, bit is 4, and mask becomes 0b0101;
        // a second click clears bit 2 back to 0b0001.
        moveMask.mask = moveMask.mask & (bit ^ -1) | (view.isSelected() ? bit : 0);
        MaskChangeListener listener = moveMask.changeListener;
        // The listener is optional; with none set the mask still changes.
        if (listener == null) {
            return;
        }
        listener.onMaskChanged(moveMask.mask);
    }

    public final int getMask() {
        return this.mask;
    }

    public final void setChangeListener(MaskChangeListener maskChangeListener) {
        this.changeListener = maskChangeListener;
    }

    public final void setMaskState(int value, boolean restricted) {
        // 119 clears the bits of the right and left tiles
        this.mask = value & (restricted ? 119 : 255);
        for (int index = 0; index < 8; ++index) {
            ImageView imageView = this.tiles.get(index);
            // Selection follows value, not the reduced mask; tiles 3 and 7 are hidden below when
            // restricted.
            imageView.setSelected((value & 1 << index) != 0);
        }
        // 4 is View.INVISIBLE and 0 is View.VISIBLE, so hidden tiles keep their space; tile 7
        // copies tile 3's visibility.
        this.tiles.get(3).setVisibility(restricted ? 4 : 0);
        this.tiles.get(7).setVisibility(this.tiles.get(3).getVisibility());
        // Notifies only when masking dropped bits: value 0b10001000 restricted gives mask 0, which
        // differs, so 0 is reported; an unrestricted value within 0..255 reports nothing.
        if (value == this.mask) {
            return;
        }
        MaskChangeListener maskChangeListener = this.changeListener;
        if (maskChangeListener == null) {
            return;
        }
        maskChangeListener.onMaskChanged(this.mask);
    }

    public static interface MaskChangeListener {
        public void onMaskChanged(int mask);
    }

}
