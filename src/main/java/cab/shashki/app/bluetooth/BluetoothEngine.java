/*
 * Provides the Bluetooth transport for a multiplayer game by building a BluetoothConnection,
 * either listening through the device's default adapter or dialing a chosen device. Either way it
 * hands the connection to the base game through attachConnection. Both paths check the base
 * class's connection-state string first.
 */
package cab.shashki.app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import cab.shashki.app.multiplayer.MultiPlayerGame;
import cab.shashki.app.multiplayer.MultiplayerContract;

public final class BluetoothEngine extends MultiPlayerGame {
    private final BluetoothAdapter adapter;

    public BluetoothEngine(MultiplayerContract.Presenter presenter, String engineName) {
        super(presenter, engineName);
        setTag("BluetoothShashki");
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    // Starts waiting for an incoming connection through the local adapter when not connected.
    @Override
    public boolean isHost() {
        if ("MP_DISCONNECTED".equals(getConnectionState())) {
            attachConnection(new BluetoothConnection(new ConnectionListener(), adapter, getEngineName(), getEngineId(), getInitMessage()));
            // True only when a listening connection was just attached; in any other state nothing
            // is created.
            return true;
        }
        return false;
    }

    // Connects to the given device while disconnected or still searching.
    public final void connect(BluetoothDevice device) {
        // Unlike hosting, this also accepts the search state, so a device picked during a scan can
        // still be dialed.
        if ("MP_DISCONNECTED".equals(getConnectionState()) || "MP_SEARCH".equals(getConnectionState())) {
            attachConnection(new BluetoothConnection(new ConnectionListener(), device, getEngineId(), getInitMessage()));
        }
    }
}
