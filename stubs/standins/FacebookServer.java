package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A stand-in for the Facebook REST API and its two pages that the app opens, which can't be had
 * here. code_gen.php hands out one-time codes and authorize.php grants publish_stream. The REST
 * methods that the app's FacebookClient calls are answered in JSON for the one user it was started
 * with: auth.getSession gives a session for a code it handed out, and users.isAppUser,
 * users.getInfo, users.hasAppPermission and stream.publish act on that session. Calls must carry
 * the md5 signature made with the app's secret.
 */
public class FacebookServer {
    private static final String UID = "100001";
    private final String mName;
    private final String mSecret;
    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final Set<String> mCodes = new HashSet<>();
    private final Set<String> mSessions = new HashSet<>();
    private boolean mPublishGranted;
    /** The messages posted to the user's stream. */
    public final List<String> mPosts = new ArrayList<>();

    public FacebookServer(String name, String secret) throws IOException {
        mName = name;
        mSecret = secret;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/code_gen.php", this::codeGen);
        mServer.createContext("/authorize.php", this::authorize);
        mServer.createContext("/restserver.php", this::rest);
        mServer.start();
    }

    /** The base address; the app's "facebook.api" setting is this followed by /restserver.php. */
    public String address() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void codeGen(HttpExchange exchange) throws IOException {
        String code = new BigInteger(30, mRandom).toString(36).toUpperCase();
        mCodes.add(code);
        TwitterServer.answer(exchange, 200, "<html><body>Your code: <b>" + code + "</b></body></html>");
    }

    private synchronized void authorize(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        mPublishGranted |= query != null && query.contains("ext_perm=publish_stream");
        TwitterServer.answer(exchange, 200, "<html><body>Permissions: " + (mPublishGranted ? "publish_stream" : "none") + "</body></html>");
    }

    private static String error(int code, String message) {
        return "{\"error_code\":" + code + ",\"error_msg\":\"" + message + "\"}";
    }

    private synchronized void rest(HttpExchange exchange) throws IOException {
        TreeMap<String, String> params = new TreeMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        String answer;
        String method = params.getOrDefault("method", "");
        if (!signature(params).equals(params.get("sig"))) {
            answer = error(104, "Incorrect signature");
        } else if (method.equals("auth.getSession")) {
            if (mCodes.remove(params.get("auth_token"))) {
                String session = new BigInteger(64, mRandom).toString(16) + "-" + UID;
                mSessions.add(session);
                answer = "{\"session_key\":\"" + session + "\",\"uid\":\"" + UID + "\",\"expires\":0}";
            } else {
                answer = error(100, "Invalid parameter");
            }
        } else if (!mSessions.contains(params.get("session_key"))) {
            answer = error(102, "Session key invalid or no longer valid");
        } else if (method.equals("users.isAppUser")) {
            answer = "true";
        } else if (method.equals("users.getInfo")) {
            answer = "[{\"uid\":" + UID + ",\"name\":\"" + mName + "\"}]";
        } else if (method.equals("users.hasAppPermission")) {
            answer = String.valueOf("publish_stream".equals(params.get("ext_perm")) && mPublishGranted);
        } else if (method.equals("stream.publish") && mPublishGranted) {
            mPosts.add(params.get("message"));
            answer = "\"" + UID + "_" + mPosts.size() + "\"";
        } else if (method.equals("stream.publish")) {
            answer = error(200, "Permissions error");
        } else {
            answer = error(3, "Unknown method");
        }
        TwitterServer.answer(exchange, 200, answer);
    }

    /** The md5 of the sorted name=value pairs, less sig, followed by the secret. */
    private String signature(TreeMap<String, String> params) {
        StringBuilder base = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("sig")) {
                base.append(param.getKey()).append('=').append(param.getValue());
            }
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest((base + mSecret).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
