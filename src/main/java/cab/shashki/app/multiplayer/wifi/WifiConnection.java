/*
 * Runs one side of a two-player link over TCP on a background thread. The hosting constructor
 * opens a server socket on a free port, reports the port through onPortReady and accepts one peer.
 * The joining constructor dials a given address and port. Each worker passes the socket's streams
 * to the inherited connect and, however it ends, sets state to 2, closes its sockets and reports
 * onDisconnected, or onClosed(1) when an exception escapes. onTimeout closes the sockets from
 * another thread to end a worker that is still blocked.
 */
package cab.shashki.app.multiplayer.wifi;

import cab.shashki.app.multiplayer.ProtocolConnection;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class WifiConnection extends ProtocolConnection {
    private Socket clientSocket;
    private ServerSocket serverSocket;

    /**
     * Adds the port callback the host needs, since the port is chosen at run time.
     */
    public interface WifiConnectionListener extends ProtocolConnection.ProtocolListener {
        void onPortReady(int port);
    }

    private final void runServer(WifiConnectionListener iConnection) {
        try {
            this.state = 0;
            // Port 0 lets the system pick any free port; the chosen number is known only through
            // getLocalPort.
            this.serverSocket = new ServerSocket(0);
            ServerSocket listening = this.serverSocket;
            Intrinsics.checkNotNull(listening);
            // Reported before accept blocks, so the port can be passed on while the server waits.
            iConnection.onPortReady(listening.getLocalPort());
            Socket accepted = null;
            try {
                ServerSocket server = this.serverSocket;
                Intrinsics.checkNotNull(server);
                // Blocks until a peer connects, or throws once onTimeout closes the server socket.
                accepted = server.accept();
                this.clientSocket = accepted;
                iConnection.onConnected();
                connect(accepted.getInputStream(), accepted.getOutputStream());
            } finally {
                this.state = 2;
                ServerSocket server = this.serverSocket;
                if (server != null) {
                    server.close();
                }
                if (accepted != null) {
                    // Null when accept threw, so only an accepted socket is closed.
                    accepted.close();
                }
                iConnection.onDisconnected();
            }
        } catch (Exception e) {
            this.state = 2;
            iConnection.onClosed(1);
            e.printStackTrace();
        } finally {
            try {
                ServerSocket server = this.serverSocket;
                if (server != null) {
                    server.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    private static void runServerThread(WifiConnection connection, WifiConnectionListener iConnection) {
        Intrinsics.checkNotNullParameter(connection, "this$0");
        Intrinsics.checkNotNullParameter(iConnection, "$iConnection");
        connection.runServer(iConnection);
    }

    public WifiConnection(WifiConnectionListener iConnection, int gameId, String opponent) {
        super(iConnection, true, gameId, opponent);
        Intrinsics.checkNotNullParameter(iConnection, "iConnection");
        new Thread(() -> runServerThread(this, iConnection)).start();
    }

    private final void runClient(InetAddress address, int port) {
        try {
            Socket socket = null;
            try {
                // The constructor blocks until it connects or throws; clientSocket is set only
                // afterwards, so onTimeout can close it only once the link exists.
                socket = new Socket(address, port);
                this.clientSocket = socket;
                this.listener.onConnected();
                connect(socket.getInputStream(), socket.getOutputStream());
            } finally {
                this.state = 2;
                if (socket != null) {
                    socket.close();
                }
                // On a failed connect this still runs, so the listener gets onDisconnected
                // followed by onClosed(1).
                this.listener.onDisconnected();
            }
        } catch (Exception e) {
            this.state = 2;
            this.listener.onClosed(1);
            e.printStackTrace();
        }
    }

    private static void runClientThread(InetAddress address, int port, WifiConnection connection) {
        Intrinsics.checkNotNullParameter(address, "$address");
        Intrinsics.checkNotNullParameter(connection, "this$0");
        connection.runClient(address, port);
    }

    public WifiConnection(ProtocolConnection.ProtocolListener iConn, InetAddress address, int port, int gameId, String opponent) {
        super(iConn, false, gameId, opponent);
        Intrinsics.checkNotNullParameter(iConn, "iConn");
        Intrinsics.checkNotNullParameter(address, "address");
        new Thread(() -> runClientThread(address, port, this)).start();
    }

    @Override
    public void onTimeout() {
        synchronized (this) {
            int i = this.state;
            // Acts only while state is 0 or 1; closing either socket makes a blocked accept or
            // socket operation in the worker throw, which sends the worker through its cleanup.
            if (i == 1 || i == 0) {
                try {
                    ServerSocket server = this.serverSocket;
                    if (server != null) {
                        server.close();
                    }
                    Socket socket = this.clientSocket;
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Set in every case, so a later timeout finds state 2 and closes nothing.
            this.state = 2;
            Unit unit = Unit.INSTANCE;
        }
    }
}
