/*
 * Advertises and finds network games over DNS-SD through Android's NsdManager, on top of the
 * shared MultiPlayerGame flow. To host, isHost attaches a listening WifiConnection, and its
 * onPortReady callback registers the service on that port. To join, startSearch begins discovery:
 * each service of the matching type is resolved and handed to the DiscoveryObserver, and connect
 * then attaches a WifiConnection to the chosen address. Both listener fields are set only from
 * NsdManager callbacks. stopServices, reached from onConnected, stop and finalize, releases
 * whichever of them is set.
 */
package cab.shashki.app.multiplayer.wifi

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import cab.shashki.app.game.InviteManager
import cab.shashki.app.multiplayer.MultiPlayerGame
import cab.shashki.app.multiplayer.MultiplayerContract
import cab.shashki.app.service.EngineRegistry
import java.net.InetAddress

open class NsdDiscovery(context: Context, owner: MultiplayerContract.Presenter, private val iDiscoveryObserver: DiscoveryObserver, engine: String) :
    MultiPlayerGame(owner, engine) {

    private val nsdManager: NsdManager =
        context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager

    /**
     * Set in onServiceRegistered and cleared in onServiceUnregistered, so it is non-null only
     * while a registration is confirmed; isHost reads non-null as already hosting.
     */
    private var registrationListener: ServiceRegistrationListener? = null
    /**
     * Set in onDiscoveryStarted and cleared in onDiscoveryStopped; while it is non-null,
     * startSearch will not begin a second discovery.
     */
    private var discoveryListener: ServiceDiscoveryListener? = null

    interface DiscoveryObserver {
        fun onServiceResolved(serviceInfo: NsdServiceInfo)
        fun onDiscoveryFinished()
    }

    protected val callbacks = DiscoveryCallbacks()

    /**
     * Shared by every WifiConnection this class creates, so host and guest connections report to
     * the same handlers.
     */
    protected inner class DiscoveryCallbacks : ConnectionListener(), WifiConnection.WifiConnectionListener {
        override fun onPortReady(port: Int) {
            registerService(port)
        }

        // Once a peer is connected there is nothing left to find or advertise, so both discovery
        // and registration stop after the base handling.
        override fun onConnected() {
            super.onConnected()
            stopServices()
        }
    }

    // Advertises the hosted game on the local network under the current game type's name
    private fun registerService(port: Int) {

        Log.d(tag, "registerService on port $port")

        val serviceInfo = NsdServiceInfo().also {
            it.port = port
            // The service name is the path of the current engine's game type, or "-" when
            // getTypePath returns null.
            it.serviceName = InviteManager.getTypePath(EngineRegistry.getTitleResByCaption(engineName)) ?: "-"
            // This type must match the one passed to discoverServices and checked in
            // onServiceFound, or hosts and searchers will not see each other.
            it.serviceType = "_chess_and_draughts._tcp."
        }

        // A fresh listener is passed here; it only becomes registrationListener once NsdManager
        // confirms the registration.
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, ServiceRegistrationListener())
    }

    /**
     * Each listener is released only if its callback has already set the field, so calling this
     * when nothing has started does nothing.
     */
    private fun stopServices() {
        registrationListener?.let { nsdManager.unregisterService(it) }
        discoveryListener?.let { nsdManager.stopServiceDiscovery(it) }
    }

    fun connect(address: InetAddress, port: Int) {
        // Joining is allowed while idle or searching; in any other state the call is ignored.
        if (connectionState == "MP_DISCONNECTED" || connectionState == "MP_SEARCH") {
            attachConnection(WifiConnection(callbacks, address, port, engineId, initMessage))
        }
    }

    protected fun finalize() {
        stopServices()
    }

    override fun startSearch() {
        if (connectionState == "MP_DISCONNECTED" && discoveryListener == null) {
            nsdManager.discoverServices("_chess_and_draughts._tcp.", NsdManager.PROTOCOL_DNS_SD, ServiceDiscoveryListener())
            super.startSearch()
        }
    }

    override fun stop() {
        super.stop()
        stopServices()
    }

    override fun isHost(): Boolean {
        // Returns true only when it actually starts hosting, which needs an idle state with no
        // confirmed registration. The listening connection reports its port through onPortReady,
        // and that triggers registerService.
        if (connectionState == "MP_DISCONNECTED" && registrationListener == null) {
            attachConnection(WifiConnection(callbacks, engineId, initMessage))
            return true
        }
        return false
    }

    inner class ServiceDiscoveryListener : NsdManager.DiscoveryListener {

        override fun onDiscoveryStarted(serviceType: String) {
            discoveryListener = this
        }

        override fun onDiscoveryStopped(serviceType: String) {
            discoveryListener = null
            iDiscoveryObserver.onDiscoveryFinished()
        }

        override fun onServiceLost(serviceInfo: NsdServiceInfo) {}

        override fun onServiceFound(serviceInfo: NsdServiceInfo) {
            // Only services of exactly this type are resolved; the resolved info, carrying host
            // and port, goes straight to the observer.
            if ("_chess_and_draughts._tcp." == serviceInfo.serviceType) {
                nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {

                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        Log.d(tag, "onResolveFailed: $errorCode")
                    }

                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        iDiscoveryObserver.onServiceResolved(serviceInfo)
                    }
                })
            }
        }

        /**
         * Failing to start or to stop discovery is reported as a closed connection with code -1.
         */
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            callbacks.onClosed(-1)
        }

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            callbacks.onClosed(-1)
        }
    }

    inner class ServiceRegistrationListener : NsdManager.RegistrationListener {

        override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
            Log.d(tag, "onServiceRegistered: " + serviceInfo.serviceName)
            registrationListener = this
        }

        override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            Log.d(tag, "onRegistrationFailed: $errorCode")
            // A failed registration ends the whole game through stop, which also tears down any
            // discovery.
            stop()
        }

        override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
            Log.d(tag, "onServiceUnregistered: " + serviceInfo.serviceName)
            registrationListener = null
        }

        override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            Log.d(tag, "onUnregistrationFailed: $errorCode")
            stop()
        }
    }
}
