/*
 * Stores two board colours in one persisted long, front in the high 32 bits and back in the low 32
 * bits, with dark or light defaults chosen by whether the key contains "dark".
 */
package cab.shashki.app.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import cab.shashki.app.R;

public final class BoardColorsPreference extends DialogPreference {

    public static final ColorPacker packer = new ColorPacker();

    private final boolean dark;

    private long frontColor;
    private long backColor;

    public BoardColorsPreference(Context context) {
        this(context, null);
    }

    public BoardColorsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        String key = getKey();
        // The key comes from the XML attributes passed to super, so it has to be read after the
        // super call.
        dark = key != null && key.contains("dark");
        frontColor = dark ? 0xFF000000L : 0xFFA8834CL;
        backColor = dark ? 0xFF454545L : 0xFFE9C99CL;
    }

    public final long getFrontColor() {
        return frontColor;
    }

    public final long getBackColor() {
        return backColor;
    }

    // Front color is stored in the high 32 bits, back color in the low 32 bits.
    private void setPackedColors(long colors) {
        frontColor = packer.high(colors);
        backColor = packer.low(colors);
        persistLong(colors);
        notifyChanged();
    }

    /**
     * Packs the two colours the same way ColorPacker unpacks them: back is masked to 32 bits and
     * front is shifted into the upper half.
     */
    public final void setColors(long back, long front) {
        frontColor = front;
        backColor = back;
        persistLong((back & 0xffffffffL) | front << 32);
        notifyChanged();
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.colors_dialog;
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // The packed default for the dark or light variant, used when nothing is persisted and no
        // Long default is given.
        long colors = dark ? -72057589755198139L : -24625431216272996L;
        if (restore) {
            colors = getPersistedLong(colors);
        } else if (defaultValue instanceof Long) {
            colors = (Long) defaultValue;
        }
        setPackedColors(colors);
    }

    /**
     * Splits a packed long: high takes the upper 32 bits by an arithmetic shift, and low keeps the
     * lower 32 bits.
     */
    public static final class ColorPacker {
        private ColorPacker() {
        }

        public final int high(long all) {
            return (int) (all >> 32);
        }

        public final int low(long all) {
            return (int) (all & 0xffffffffL);
        }
    }
}
