// Stand-in for the app's HTTP API (the /newApi paths under Constant.host), which can't be had here:
// a small server on 127.0.0.1. getVPNServerlist serves the servers listed in a JSON data file,
// updateVpnUser records each user's online flag, and verify_device, the sign-in and
// subscription-expiry check, stays in force: it grants no login and answers "no user".
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {
    /** The online flag last posted to updateVpnUser, by user id. */
    public final Map<String, String> online = new ConcurrentHashMap<>();
    /** The form fields last posted to each path, by the path's last part. */
    public final Map<String, Map<String, String>> lastForms = new ConcurrentHashMap<>();
    private final Path servers;
    private final HttpServer server;

    public ApiServer(int port, Path servers) throws IOException {
        this.servers = servers;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/newApi/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/newApi/".length());
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        lastForms.put(name, form);
        int status = 200;
        String answer;
        if (name.equals("getVPNServerlist")) {
            JsonArray list = JsonParser.parseString(Files.readString(servers)).getAsJsonArray();
            answer = list.size() == 0 ? "\"no available vpn server\"" : list.toString();
        } else if (name.equals("updateVpnUser") && form.containsKey("id") && form.containsKey("online")) {
            online.put(form.get("id"), form.get("online"));
            answer = "\"updated\"";
        } else if (name.equals("verify_device")) {
            answer = "\"no user\"";
        } else {
            status = 404;
            answer = "\"not found\"";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: the port (18080 unless given) and the servers' data file. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        new ApiServer(port, Paths.get(args.length > 1 ? args[1] : "stubs/api/apistub/servers.json"));
        System.out.println("API stand-in on http://127.0.0.1:" + port + "/newApi");
    }
}
