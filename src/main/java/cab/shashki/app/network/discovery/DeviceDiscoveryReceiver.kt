/*
 * Collects nearby peers from two sources into maps keyed by address: Bluetooth system broadcasts
 * through onReceive, and resolved Wi-Fi services through the discovery observer callbacks.
 * Whenever a source gains or replaces an entry, the listener receives that source's full current
 * list, so each sendDevices call carries only Bluetooth or only Wi-Fi devices. Wi-Fi results are
 * posted to the main looper before notifying. Entries are stored even while no listener is set.
 */
package cab.shashki.app.network.discovery

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import cab.shashki.app.bluetooth.BluetoothEngine
import cab.shashki.app.game.DeviceInfoFormatter.DeviceInfo
import cab.shashki.app.multiplayer.ServerApi
import cab.shashki.app.multiplayer.wifi.NsdDiscovery
import java.util.concurrent.ConcurrentHashMap

class DeviceDiscoveryReceiver : BroadcastReceiver(), NsdDiscovery.DiscoveryObserver {
    // Найденные BluetoothDevice по адресу
    private val bluetoothDevices = ConcurrentHashMap<String, BluetoothDevice>()
    // Храним NsdServiceInfo для Wi-Fi по адресу хоста
    private val wifiServices = ConcurrentHashMap<String, NsdServiceInfo>()
    /**
     * Moves Wi-Fi notifications onto the main thread, where broadcast receivers run by default.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Every use goes through ?., so updates arriving while this is null are dropped.
     */
    private var listener: ServerApi? = null

    fun setListener(listener: ServerApi?) {
        this.listener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return

        when (action) {
            BluetoothDevice.ACTION_FOUND -> {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return

                // Сохраняем устройство
                val address = device.address
                // Keying by address means a device reported twice replaces its entry; three
                // ACTION_FOUND events for two devices yield a two-item list.
                bluetoothDevices[address] = device

                listener?.sendDevices(
                    ArrayList(
                        bluetoothDevices.values.map {
                            DeviceInfo.fromBluetoothDevice(it).toString()
                        }
                    ).toTypedArray()
                )
            }
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                listener?.sendDiscoveryFinished()
            }
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // A missing extra gives -1, which never equals STATE_OFF.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                if (state == BluetoothAdapter.STATE_OFF) {
                    // Если БТ выключен, а активен Bluetooth-движок — останавливаем его
                    if (listener?.getPlayerState() is BluetoothEngine) {
                        listener?.getPlayerState()?.stop()
                    }
                }
            }
        }
    }

    fun getBluetoothDevices(): Iterable<BluetoothDevice> {
        // Returns a live view of the concurrent map rather than a snapshot.
        return bluetoothDevices.values
    }

    // NsdDiscovery.DiscoveryObserver
    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
        // Сохраняем сервис
        serviceInfo.host?.hostAddress?.let { host ->
            wifiServices[host] = serviceInfo
            mainHandler.post { notifyWifiServicesChanged() }
        }
    }

    override fun onDiscoveryFinished() {
        mainHandler.post { notifyDiscoveryFinished() }
    }

    fun getWifiServices(): Iterable<NsdServiceInfo> {
        return wifiServices.values
    }

    private fun notifyWifiServicesChanged() {
        listener?.sendDevices(
            ArrayList(
                wifiServices.values.map {
                    DeviceInfo.fromNsdService(it).toString()
                }
            ).toTypedArray()
        )
    }

    private fun notifyDiscoveryFinished() {
        listener?.sendDiscoveryFinished()
    }

    companion object {
        /**
         * Lists exactly the actions that onReceive handles.
         */
        val discoveryFilter: IntentFilter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }
    }
}
