/*
 * Checks that a Bluetooth ACTION_FOUND broadcast, sent while an EngineImpl exists, comes back as a
 * local MainService.MP broadcast carrying a device list, and that ACTION_DISCOVERY_FINISHED comes
 * back as a second such broadcast with the discovery_finished flag set. The receiver is registered
 * before the engine is built, and the main looper is idled before shutdown, so both system
 * broadcasts are handled while the engine still exists.
 */
package cab.shashki.app.network.discovery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cab.shashki.app.service.EngineImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A Bluetooth device found while searching reaches the screens' device list through the engine. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryTest {
    @Test
    public void aFoundDeviceIsListedAndTheEndOfTheSearchTold() {
        Context app = RuntimeEnvironment.getApplication();
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("MainService.MP"));
        EngineImpl engine = new EngineImpl();
        // The fixed address is what the expected device entry below is built from.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        engine.shutdown();

        // Exactly two: one for the found device and one for the end of the search, in that order.
        assertEquals(2, received.size());
        // A single entry is expected, holding the address on two lines joined by a newline.
        assertArrayEquals(new String[]{"00:11:22:33:44:55\n00:11:22:33:44:55"}, received.get(0).getStringArrayExtra("devices"));
        // The default is false, so a broadcast without the extra fails here.
        assertTrue(received.get(1).getBooleanExtra("discovery_finished", false));
    }
}
