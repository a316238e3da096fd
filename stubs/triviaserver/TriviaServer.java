// Replacement for the app's web server, which can't be had here: it answers the two calls that
// the app makes itself, POST /login.php and GET /challengesdata.php, for the members and
// challenges that it is given. It listens on this machine's ports 80 (http) and 443 (https, for
// logins alone, with the key in the keystore that -Djavax.net.ssl.keyStore names), since the app's
// URLs have no port; the JVM setting -Djdk.net.hosts.file points www.triviaserver.example at it.
package triviaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.net.ssl.SSLContext;

public class TriviaServer {

    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    private final Set<String> premiumMembers = ConcurrentHashMap.newKeySet();
    private final ConcurrentSkipListMap<Integer, String> challenges = new ConcurrentSkipListMap<Integer, String>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private HttpsServer secureServer;

    public void addMember(String userid, String password, boolean premium) {
        passwords.put(userid, password);
        if (premium) {
            premiumMembers.add(userid);
        }
    }

    public void addChallenge(int sn, String name) {
        challenges.put(sn, name);
    }

    public void start() throws IOException, GeneralSecurityException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/challengesdata.php", this::challengesData);
        server.start();
        secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        secureServer.createContext("/login.php", this::login);
        secureServer.start();
    }

    public void stop() {
        server.stop(0);
        secureServer.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String userid = form.getOrDefault("userid", "");
        String password = passwords.get(userid);
        if (password == null || !password.equals(form.get("pass"))) {
            send(exchange, "Invalid user id or password.");
            return;
        }
        String session = new BigInteger(128, random).toString(16);
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
        send(exchange, premiumMembers.contains(userid) ? "Logged in successfully" : "Logged in successfully.");
    }

    private void challengesData(HttpExchange exchange) throws IOException {
        String lastsn = parse(exchange.getRequestURI().getRawQuery()).getOrDefault("lastsn", "0");
        StringBuilder json = new StringBuilder("{\"challenges\":[");
        for (Map.Entry<Integer, String> challenge : challenges.tailMap(Integer.parseInt(lastsn), false).entrySet()) {
            if (json.charAt(json.length() - 1) == '}') {
                json.append(',');
            }
            String name = challenge.getValue().replace("\\", "\\\\").replace("\"", "\\\"");
            json.append("{\"sn\":\"").append(challenge.getKey()).append("\",\"name\":\"").append(name).append("\"}");
        }
        send(exchange, json.append("]}").toString());
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> fields = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] field = pair.split("=", 2);
                fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                        field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: member=USERID:PASSWORD (an ordinary member) and challenge=SN:NAME, as many as wanted. */
    public static void main(String[] args) throws Exception {
        TriviaServer triviaServer = new TriviaServer();
        for (String arg : args) {
            String[] value = arg.substring(arg.indexOf('=') + 1).split(":", 2);
            if (arg.startsWith("member=")) {
                triviaServer.addMember(value[0], value[1], false);
            } else if (arg.startsWith("challenge=")) {
                triviaServer.addChallenge(Integer.parseInt(value[0]), value[1]);
            }
        }
        triviaServer.start();
        System.out.println("Trivia server listening on ports 80 and 443");
    }
}
