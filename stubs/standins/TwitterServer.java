package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the Twitter API, which can't be had here. It answers statuses/update as the app's
 * Twitter class calls it: HTTP basic auth is checked against the accounts it was started with, each
 * posted status is kept and answered with, and a wrong account gets 401.
 */
public class TwitterServer {
    private final Map<String, String> mAccounts;
    private final HttpServer mServer;
    /** The statuses posted, as "user: status". */
    public final List<String> mStatuses = new ArrayList<>();

    public TwitterServer(Map<String, String> accounts) throws IOException {
        mAccounts = accounts;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/statuses/update.json", this::update);
        mServer.start();
    }

    /** The base address, for the app's "twitter.api" setting. */
    public String address() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void update(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String[] account = {"", null};
        if (auth != null && auth.startsWith("Basic ")) {
            account = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        }
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod()) || account.length < 2 || !account[1].equals(mAccounts.get(account[0]))) {
            answer(exchange, 401, "{\"error\":\"Could not authenticate you.\"}");
            return;
        }
        String status = "";
        for (String pair : form.split("&")) {
            if (pair.startsWith("status=")) {
                status = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
            }
        }
        int id;
        synchronized (mStatuses) {
            mStatuses.add(account[0] + ": " + status);
            id = mStatuses.size();
        }
        answer(exchange, 200, "{\"id\":" + id + ",\"text\":\"" + status.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"user\":{\"screen_name\":\"" + account[0] + "\"}}");
    }

    static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
