package cab.shashki.stub;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Firebase Cloud Messaging's send service: an HTTP server on 127.0.0.1 taking
 * POST /fcm/send {"to": token, "data": {...}} and handing the data, as the extras of a
 * com.google.firebase.MESSAGING_EVENT intent, to the program of this process whose token it names
 * (the FirebaseMessaging stand-in registers each token it makes). It answers {"success": 1}, or
 * {"success": 0} for an unknown token. Point the app at it by the preference
 * key_push_server = {@link #getBaseUrl()}.
 */
public final class PushRelay {
    private static final Map<String, Context> devices = new ConcurrentHashMap<>();
    private final HttpServer server;

    public static void register(String token, Context context) {
        devices.put(token, context.getApplicationContext());
    }

    public PushRelay(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/fcm/send", exchange -> {
            JsonObject request = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            Context device = devices.get(request.get("to").getAsString());
            if (device != null) {
                Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(device.getPackageName());
                for (Map.Entry<String, JsonElement> entry : request.getAsJsonObject("data").entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue().getAsString());
                }
                device.startService(intent);
            }
            byte[] body = ("{\"success\":" + (device != null ? 1 : 0) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
