package cab.shashki.app.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import cab.shashki.app.game.DeviceInfoFormatter;

/**
 * The devices found for a game over Bluetooth or Wi-Fi, listed under the search.
 */
public final class DeviceAdapter extends ArrayAdapter<DeviceInfoFormatter.DeviceInfo> {
    public DeviceAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    /**
     * Each entry is a DeviceInfo's text: the name, a new line and the address.
     */
    public void setDevices(String[] devices) {
        clear();
        if (devices == null) return;
        for (String device : devices) {
            int cut = device.lastIndexOf('\n');
            add(new DeviceInfoFormatter.DeviceInfo(device.substring(0, Math.max(cut, 0)), device.substring(cut + 1)));
        }
    }

    public void clearItems() {
        clear();
    }
}
