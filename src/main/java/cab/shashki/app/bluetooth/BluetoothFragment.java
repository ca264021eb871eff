/*
 * Drives Bluetooth setup before a game. onPlayerReadyChanged picks hosting or joining, and the
 * results of the system dialogs come back through onActivityResult by request code: 101 for
 * enable, 102 for discoverable and 104 for the device chooser. Hosting makes the device
 * discoverable and then calls startServer; joining enables the adapter if needed, restarts
 * discovery and calls startSearch. In Wi-Fi mode the Bluetooth dialogs are skipped. A per-view
 * lookup cache is kept and dropped with the view.
 */
package cab.shashki.app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import cab.shashki.app.R;
import cab.shashki.app.multiplayer.MultiplayerBaseFragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BluetoothFragment extends MultiplayerBaseFragment {
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Maps view ids to views found under getView(); the entries are valid only for the current
     * view hierarchy, so onDestroyView clears them.
     */
    public Map<Integer, View> viewCache2 = new LinkedHashMap<>();

    private final void startHosting() {
        setMyPlayer(true);
        requestDiscoverable();
    }

    private final void stopHosting() {
        setMyPlayer(false);
        BluetoothAdapter adapter = this.bluetoothAdapter;
        // Requests enabling only when an adapter exists and is off; with no adapter the code falls
        // through to startDiscovery, whose null checks leave just startSearch.
        if (!(adapter == null || adapter.isEnabled())) {
            startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 101);
        } else {
            startDiscovery();
        }
    }

    /**
     * Cancels any running scan and then starts the server; this is the last step of hosting.
     */
    private final void stopDiscovery() {
        BluetoothAdapter adapter = this.bluetoothAdapter;
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        startServer();
    }

    private final void requestDiscoverable() {
        BluetoothAdapter adapter = this.bluetoothAdapter;
        // 23 is BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE
        if (adapter != null && adapter.getScanMode() == 23) {
            stopDiscovery();
            return;
        }
        Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
        // Asks the system for 120 seconds of discoverability.
        intent.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 120);
        startActivityForResult(intent, 102);
    }

    private final void onDiscoverableResult(int resultCode) {
        // The system returns the granted duration as the result code and 0 on refusal, so any
        // non-zero value means the device is now discoverable.
        if (resultCode != 0) {
            stopDiscovery();
        } else {
            Snackbar.make(requireView(), R.string.rejected, -1).show();
        }
    }

    private final void onEnableResult(int resultCode) {
        // -1 is Activity.RESULT_OK; the flow then resumes by isMyPlayer: hosting asks for
        // discoverability, and joining starts discovery.
        if (resultCode == -1) {
            if (isMyPlayer()) {
                requestDiscoverable();
            } else {
                startDiscovery();
            }
        } else {
            Snackbar.make(requireView(), R.string.rejected, -1).show();
        }
    }

    private final void onDeviceChooserResult(int resultCode, Intent data) {
        // The chooser result is used only on API 26 and up; a cancelled result or an older
        // platform only shows the rejection message.
        if (resultCode != -1 || Build.VERSION.SDK_INT < 26) {
            Snackbar.make(requireView(), R.string.rejected, -1).show();
            return;
        }
        // A missing intent or a missing device extra ends silently, with no message.
        BluetoothDevice device = data == null ? null : (BluetoothDevice) data.getParcelableExtra("android.companion.extra.DEVICE");
        if (device != null) {
            onDeviceSelected(device);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            onEnableResult(resultCode);
        } else if (requestCode == 102) {
            onDiscoverableResult(resultCode);
        } else if (requestCode == 104) {
            onDeviceChooserResult(resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null on hardware without Bluetooth; every use below checks for that.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (Build.VERSION.SDK_INT >= 26) {
            Activity activity = getActivity();
            CompanionDeviceManager companionDeviceManager = null;
            if (activity != null) {
                companionDeviceManager = activity.getSystemService(CompanionDeviceManager.class);
            }
        }
        setFragmentTag("MultiPlayerFragment");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    private final void startDiscovery() {
        BluetoothAdapter adapter = this.bluetoothAdapter;
        // A scan that is already running is cancelled first, so discovery starts fresh.
        if (adapter != null && adapter.isDiscovering()) {
            BluetoothAdapter discoveringAdapter = this.bluetoothAdapter;
            if (discoveringAdapter != null) {
                discoveringAdapter.cancelDiscovery();
            }
        }
        BluetoothAdapter currentAdapter = this.bluetoothAdapter;
        if (currentAdapter != null) {
            currentAdapter.startDiscovery();
        }
        startSearch();
    }

    private final void startHostingWithDiscovery() {
        setMyPlayer(true);
        startServer();
    }

    private final void stopHostingWithDiscovery() {
        setMyPlayer(false);
        startSearch();
    }

    @Override
    protected void onPlayerReadyChanged(boolean ready) {
        // Wi-Fi mode never touches the Bluetooth adapter: ready starts the server at once, and not
        // ready starts the search.
        if (isWifi() && ready) {
            startHostingWithDiscovery();
        } else if (isWifi()) {
            stopHostingWithDiscovery();
        } else if (ready) {
            startHosting();
        } else {
            stopHosting();
        }
    }

    protected abstract void onDeviceSelected(BluetoothDevice bluetoothDevice);

    @Override
    public void clearViewCache() {
        this.viewCache2.clear();
    }

    @Override
    public View findViewCached(int id) {
        View view = this.viewCache2.get(Integer.valueOf(id));
        // Only non-null lookups are cached, so a view that is missing now is looked up again on
        // the next call; with no root view the result is null.
        if (view == null) {
            View root = getView();
            if (root != null) {
                view = root.findViewById(id);
            } else {
                view = null;
            }
            if (view != null) {
                this.viewCache2.put(Integer.valueOf(id), view);
                return view;
            }
        }
        return view;
    }
}
