/*
 * Stand-in for the remote WebDriver hub (a grid of remote browsers), which can't be had here.
 * It speaks the W3C endpoints that RemoteWebDriver calls: a new session echoes the requested
 * capabilities (appium: ones unprefixed) under a new session id, navigation keeps each session's
 * URL, and every script it is asked to run is printed with its arguments (answered with null).
 * No browser runs.
 *
 * Run: java stubs/WebDriverHub.java [port]   (default 4444; 0 takes a free port)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unchecked")
public class WebDriverHub {

    private static final Map<String, String> urlsBySession = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 4444), 0);
        server.createContext("/", WebDriverHub::handle);
        server.start();
        System.out.println("WebDriver hub listening on port " + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/wd/hub", "").replaceAll("^/|/$", "").split("/");
        try {
            if (method.equals("POST") && path.length == 1 && path[0].equals("session")) {
                reply(exchange, 200, newSession((Map<String, Object>) new Json(body).read()));
                return;
            }
            if (path.length < 2 || !path[0].equals("session")) {
                error(exchange, 404, "unknown command", method + " " + exchange.getRequestURI());
                return;
            }
            String sessionId = path[1];
            if (!urlsBySession.containsKey(sessionId)) {
                error(exchange, 404, "invalid session id", "No session " + sessionId);
                return;
            }
            String command = method + " " + String.join("/", java.util.Arrays.copyOfRange(path, 2, path.length));
            Map<String, Object> request = body.isBlank() ? Map.of() : (Map<String, Object>) new Json(body).read();
            switch (command) {
                case "DELETE ":
                    urlsBySession.remove(sessionId);
                    System.out.println("Session " + sessionId + " deleted");
                    reply(exchange, 200, null);
                    break;
                case "POST url":
                    urlsBySession.put(sessionId, String.valueOf(request.get("url")));
                    reply(exchange, 200, null);
                    break;
                case "GET url":
                    // Gives back the last URL posted, whereas a real browser reports the page it
                    // ended on, after any redirects.
                    reply(exchange, 200, urlsBySession.get(sessionId));
                    break;
                case "POST execute/async":
                    System.out.println("Session " + sessionId + " script: " + request.get("script"));
                    System.out.println("Session " + sessionId + " args: " + Json.write(request.get("args")));
                    reply(exchange, 200, null);
                    break;
                // Synchronous execute and every command not listed above fall through to unknown
                // command here, while a real hub carries them out in the browser.
                default:
                    error(exchange, 404, "unknown command", command);
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "invalid argument", e.toString());
        }
    }

    /**
     * alwaysMatch merged with the first firstMatch entry, under a new session id.
     */
    private static Map<String, Object> newSession(Map<String, Object> request) {
        // The W3C rules check each firstMatch entry in turn and take the first one a browser can
        // meet, and they reject a key set in both alwaysMatch and firstMatch. This stub takes
        // entry 0 unchecked and lets it overwrite alwaysMatch keys.
        Map<String, Object> requested = (Map<String, Object>) request.get("capabilities");
        Map<String, Object> capabilities = new LinkedHashMap<>();
        if (requested.get("alwaysMatch") != null) {
            capabilities.putAll((Map<String, Object>) requested.get("alwaysMatch"));
        }
        List<Object> firstMatch = (List<Object>) requested.get("firstMatch");
        if (firstMatch != null && !firstMatch.isEmpty()) {
            capabilities.putAll((Map<String, Object>) firstMatch.get(0));
        }
        // An Appium-backed grid answers with its vendor capabilities unprefixed.
        Map<String, Object> answered = new LinkedHashMap<>();
        capabilities.forEach((key, value) -> answered.put(key.replaceFirst("^appium:", ""), value));
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        urlsBySession.put(sessionId, "about:blank");
        System.out.println("Session " + sessionId + " started with " + Json.write(answered));
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("sessionId", sessionId);
        session.put("capabilities", answered);
        return session;
    }

    private static void error(HttpExchange exchange, int status, String error, String message) throws IOException {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("error", error);
        value.put("message", message);
        value.put("stacktrace", "");
        reply(exchange, status, value);
    }

    private static void reply(HttpExchange exchange, int status, Object value) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("value", value);
        byte[] bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Just enough JSON for the W3C wire protocol: objects, arrays, strings, numbers, literals.
     */
    static class Json {
        private final String text;
        private int pos = 0;

        Json(String text) {
            this.text = text;
        }

        Object read() {
            skipSpace();
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                while (next() != '}') {
                    String key = (String) read();
                    next();
                    pos++;
                    map.put(key, read());
                    if (next() == ',') {
                        pos++;
                    }
                }
                pos++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                while (next() != ']') {
                    list.add(read());
                    if (next() == ',') {
                        pos++;
                    }
                }
                pos++;
                return list;
            }
            if (c == '"') {
                StringBuilder value = new StringBuilder();
                for (pos++; text.charAt(pos) != '"'; pos++) {
                    char ch = text.charAt(pos);
                    if (ch == '\\') {
                        ch = text.charAt(++pos);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16);
                            pos += 4;
                        } else {
                            ch = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(ch));
                        }
                    }
                    value.append(ch);
                }
                pos++;
                return value.toString();
            }
            int start = pos;
            while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String literal = text.substring(start, pos);
            switch (literal) {
                case "true": return true;
                case "false": return false;
                case "null": return null;
                default: return literal.matches("-?\\d+") ? (Object) Long.parseLong(literal) : (Object) Double.parseDouble(literal);
            }
        }

        private char next() {
            skipSpace();
            return text.charAt(pos);
        }

        private void skipSpace() {
            while (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        static String write(Object value) {
            if (value instanceof Map) {
                List<String> fields = new ArrayList<>();
                ((Map<?, ?>) value).forEach((k, v) -> fields.add(write(String.valueOf(k)) + ":" + write(v)));
                return "{" + String.join(",", fields) + "}";
            }
            if (value instanceof List) {
                List<String> items = new ArrayList<>();
                ((List<?>) value).forEach(item -> items.add(write(item)));
                return "[" + String.join(",", items) + "]";
            }
            if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char ch : ((String) value).toCharArray()) {
                    if (ch == '"' || ch == '\\') {
                        out.append('\\').append(ch);
                    } else if (ch < 0x20) {
                        out.append(String.format("\\u%04x", (int) ch));
                    } else {
                        out.append(ch);
                    }
                }
                return out.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
