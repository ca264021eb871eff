package cab.shashki.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the download hosts (eval files, nets, reversi books): a plain HTTP file server on
 * 127.0.0.1 serving the files of one folder. A request's path and query name the file under the
 * folder ("/api/nn/x.nnue" is folder/api/nn/x.nnue, "/uc?id=1" is folder/"uc?id=1"); a missing
 * file answers 404. Point the app at it by the preference key_download_host = {@link #getBaseUrl()}.
 * Run: java cab.shashki.stub.LocalFileServer folder [port]
 */
public final class LocalFileServer {
    private final HttpServer server;

    public LocalFileServer(File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            File file = new File(folder, exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query));
            if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LocalFileServer server = new LocalFileServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.getBaseUrl());
    }
}
