/*
 * Runs one side of a two-player game link over an insecure Bluetooth RFCOMM channel on a
 * background thread, so both public constructors return at once. The hosting constructor listens
 * under APP_UUID and accepts the first peer. The joining constructor dials that same UUID on a
 * chosen device. Either worker hands the socket's streams to the inherited connect. On exit it
 * sets state to 2, closes the socket and reports onDisconnected, or onClosed(1) when an exception
 * escapes. onTimeout, called from another thread, closes the sockets to unblock a worker that is
 * still waiting.
 */
package cab.shashki.app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.companion.CompanionDeviceManager;
import android.os.Build;

import cab.shashki.app.ShashkiApp;
import cab.shashki.app.multiplayer.ProtocolConnection;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.io.InputStream;
import java.util.UUID;

public final class BluetoothConnection extends ProtocolConnection {
    /**
     * The server publishes this service record identifier and the client looks it up, so both
     * sides must use the same value or the client never finds the listener.
     */
    private static final UUID APP_UUID;
    /**
     * Assigned by whichever worker runs once a link exists, and read by onTimeout; it stays null
     * while the server is still waiting in accept.
     */
    private BluetoothSocket socket;
    /**
     * Volatile because onTimeout reads it from another thread while the server thread is blocked
     * in accept; closing it there makes accept throw.
     */
    private volatile BluetoothServerSocket listenSocket;

    static {
        UUID uuid = UUID.fromString("b2ff4b1d-1c28-4185-9f36-ea1993dfd7f6");
        Intrinsics.checkNotNullExpressionValue(uuid, "fromString(\"b2ff4b1d-1c28-4185-9f36-ea1993dfd7f6\")");
        APP_UUID = uuid;
    }

    private BluetoothConnection(ProtocolConnection.ProtocolListener iConnection, boolean server, int gameId, String opponent) {
        super(iConnection, server, gameId, opponent);
        this.tag = "BluetoothConnection";
    }

    /**
     * Hosting side: name is the service name published with the record, and listening starts on a
     * new thread.
     */
    public BluetoothConnection(ProtocolConnection.ProtocolListener iConnection, BluetoothAdapter bluetoothAdapter, String name, int gameId, String opponent) {
        this(iConnection, true, gameId, opponent);
        Intrinsics.checkNotNullParameter(iConnection, "iConnection");
        Intrinsics.checkNotNullParameter(bluetoothAdapter, "bluetoothAdapter");
        Intrinsics.checkNotNullParameter(name, "name");
        new Thread(() -> BluetoothConnection.runServerThread(this, bluetoothAdapter, name)).start();
    }

    /**
     * Client worker: if connect fails, the finally block still runs, so the listener gets
     * onDisconnected and then onClosed(1) from the outer catch.
     */
    private final void runClient(BluetoothDevice device) {
        try {
            this.state = 0;
            // The insecure variant opens the RFCOMM channel without an authenticated link key.
            BluetoothSocket clientSocket = device.createInsecureRfcommSocketToServiceRecord(APP_UUID);
            Intrinsics.checkNotNullExpressionValue(clientSocket, "device.createInsecureRfc\u2026ToServiceRecord(APP_UUID)");
            this.socket = clientSocket;
            try {
                clientSocket.connect();
                this.listener.onConnected();
                BluetoothSocket bluetoothSocket = this.socket;
                if (bluetoothSocket != null) {
                    InputStream inputStream = bluetoothSocket.getInputStream();
                    BluetoothSocket bluetoothSocket2 = this.socket;
                    if (bluetoothSocket2 != null) {
                        connect(inputStream, bluetoothSocket2.getOutputStream());
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("socket");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("socket");
                    throw null;
                }
            } finally {
                // Runs whether the streams ended normally or threw; state 2 makes a later
                // onTimeout skip closing the sockets.
                this.state = 2;
                BluetoothSocket bluetoothSocket = this.socket;
                if (bluetoothSocket == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("socket");
                    throw null;
                }
                bluetoothSocket.close();
                // The pairing made through the companion device chooser is dropped once the game ends
                if (Build.VERSION.SDK_INT >= 26) {
                    CompanionDeviceManager companionDeviceManager = ShashkiApp.Companion.getInstance().getSystemService(CompanionDeviceManager.class);
                    // a device found by the scan was never associated: there is nothing to drop
                    if (companionDeviceManager != null && companionDeviceManager.getAssociations().contains(device.getAddress())) {
                        companionDeviceManager.disassociate(device.getAddress());
                    }
                }
                // If close or disassociate throws, this call is skipped and only the outer catch's
                // onClosed(1) reaches the listener.
                this.listener.onDisconnected();
            }
        } catch (Exception e) {
            this.state = 2;
            this.listener.onClosed(1);
            e.printStackTrace();
        }
    }

    private static void runClientThread(BluetoothConnection connection, BluetoothDevice device) {
        Intrinsics.checkNotNullParameter(connection, "this$0");
        Intrinsics.checkNotNullParameter(device, "$device");
        connection.runClient(device);
    }

    /**
     * Server worker: it accepts a single peer and then stops listening, so a second device cannot
     * join the same game.
     */
    private final void runServer(BluetoothAdapter bluetoothAdapter, String name) {
        try {
            this.state = 0;
            BluetoothServerSocket serverSocket = null;
            try {
                serverSocket = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(name, APP_UUID);
                this.listenSocket = serverSocket;
                // Blocks until a peer connects, or throws when onTimeout closes listenSocket.
                BluetoothSocket accepted = serverSocket.accept();
                Intrinsics.checkNotNullExpressionValue(accepted, "serverSocket.accept()");
                this.socket = accepted;
                // Closed right after the first accept and then nulled, so the finally block does
                // not close it a second time.
                serverSocket.close();
                serverSocket = null;
                this.listener.onConnected();
                BluetoothSocket bluetoothSocket = this.socket;
                if (bluetoothSocket != null) {
                    InputStream inputStream = bluetoothSocket.getInputStream();
                    BluetoothSocket bluetoothSocket2 = this.socket;
                    if (bluetoothSocket2 != null) {
                        connect(inputStream, bluetoothSocket2.getOutputStream());
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("socket");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("socket");
                    throw null;
                }
            } finally {
                this.state = 2;
                // Non-null only when listening or accept threw, that is, when no peer was
                // accepted.
                if (serverSocket != null) {
                    serverSocket.close();
                }
                // Trace: a timeout before any peer connects makes accept throw. The listen socket
                // is closed above, socket is still null, so the throw below skips onDisconnected,
                // and the catch reports onClosed(1).
                BluetoothSocket bluetoothSocket = this.socket;
                if (bluetoothSocket == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("socket");
                    throw null;
                }
                bluetoothSocket.close();
                this.listener.onDisconnected();
            }
        } catch (Exception e) {
            this.state = 2;
            this.listener.onClosed(1);
            e.printStackTrace();
        }
    }

    private static void runServerThread(BluetoothConnection connection, BluetoothAdapter bluetoothAdapter, String name) {
        Intrinsics.checkNotNullParameter(connection, "this$0");
        Intrinsics.checkNotNullParameter(bluetoothAdapter, "$bluetoothAdapter");
        Intrinsics.checkNotNullParameter(name, "$name");
        connection.runServer(bluetoothAdapter, name);
    }

    public BluetoothConnection(ProtocolConnection.ProtocolListener iConnection, BluetoothDevice device, int gameId, String opponent) {
        this(iConnection, false, gameId, opponent);
        Intrinsics.checkNotNullParameter(iConnection, "iConnection");
        Intrinsics.checkNotNullParameter(device, "device");
        new Thread(() -> BluetoothConnection.runClientThread(this, device)).start();
    }

    @Override
    public void onTimeout() {
        // Serializes concurrent onTimeout calls; the worker threads do not take this lock.
        synchronized (this) {
            int i = this.state;
            // Acts only in state 0 or 1; once state is 2 the worker is already in its own cleanup
            // and closes its sockets itself.
            if (i == 1 || i == 0) {
                try {
                    BluetoothServerSocket listen = this.listenSocket;
                    // Null in client mode, because only runServer assigns it.
                    if (listen != null) {
                        listen.close();
                    }
                    // If the server is still waiting in accept, socket is null, and the throw
                    // below lands in the catch after the listen socket has already been closed.
                    BluetoothSocket bluetoothSocket = this.socket;
                    if (bluetoothSocket != null) {
                        bluetoothSocket.close();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("socket");
                        throw null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Set in every case, so a repeated timeout closes nothing.
            this.state = 2;
            Unit unit = Unit.INSTANCE;
        }
    }
}
