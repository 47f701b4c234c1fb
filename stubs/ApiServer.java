/*
 * Stand-in for the device-management server that easytec talks to (https://api.service.example/api/v1/),
 * which can't be had here. It is not that server: a plain program on the JDK's HTTP server, on
 * 127.0.0.1, with its state in memory. Start it with `java stubs/ApiServer.java <port>` and point
 * the app at it with -Deasytec.api=http://127.0.0.1:<port>/api/v1/.
 *
 * Its subscription (registration) check always refuses: no code is valid here.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ApiServer {
    private static final String PREFIX = "/api/v1/";
    private static final Map<String, String> deviceOfToken = new HashMap<>();
    private static final Map<String, List<Map<String, Object>>> rowsOfDevice = new HashMap<>();
    private static final Map<String, Integer> changesOfDevice = new HashMap<>();
    private static final Map<String, String> pushTokenOfDevice = new HashMap<>();
    private static final Map<String, List<String>> logOfDevice = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static int nextRowId = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, ApiServer::handle);
        server.start();
        System.out.println("API stand-in on http://127.0.0.1:" + port + PREFIX);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String answer;
        if (method.equals("GET") && path[0].equals("authenticate") && path.length == 3) {
            if (path[2].equals(md5("API_PASSWORD"))) {
                String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                deviceOfToken.put(token, path[1]);
                answer = json(Map.of("token", token));
            } else {
                code = 401;
                answer = json(Map.of("message", "wrong password"));
            }
        } else if (method.equals("GET") && path[0].equals("register") && path.length == 5) {
            answer = json(Map.of("status", 0, "message", "Subscription code " + path[3] + " is not valid"));
        } else if (method.equals("POST") && path[0].equals("apps_analytics")) {
            Map<String, Object> request = parseObject(body);
            String device = deviceOfToken.get(String.valueOf(request.get("token")));
            if (device == null) {
                answer = json(Map.of("status", 0));
            } else {
                for (Object row : (List<?>) request.getOrDefault("applications", List.of())) {
                    Map<String, Object> kept = new LinkedHashMap<>((Map<String, Object>) row);
                    kept.put("id", nextRowId++);
                    rowsOfDevice.computeIfAbsent(device, d -> new ArrayList<>()).add(kept);
                }
                changed(device);
                answer = json(Map.of("status", 1));
            }
        } else if (method.equals("GET") && path[0].equals("apps_analytics") && path.length == 2) {
            String device = deviceOfToken.get(path[1]);
            answer = device == null ? json(Map.of("status", 0))
                    : json(Map.of("status", 1, "data", rowsOfDevice.getOrDefault(device, List.of())));
        } else if (method.equals("GET") && path[0].equals("profile_counter") && path.length == 2) {
            String device = deviceOfToken.get(path[1]);
            answer = device == null ? json(Map.of("status", 0))
                    : json(Map.of("status", 1, "profile_counter", changesOfDevice.getOrDefault(device, 0)));
        } else if (method.equals("POST") && path[0].equals("fcm_token")) {
            Map<String, Object> request = parseObject(body);
            String device = deviceOfToken.get(String.valueOf(request.get("token")));
            if (device != null) {
                pushTokenOfDevice.put(device, String.valueOf(request.get("firebase_token")));
                changed(device);
            }
            answer = json(Map.of("status", device == null ? 0 : 1));
        } else if (method.equals("POST") && path[0].equals("log")) {
            Map<String, Object> request = parseObject(body);
            String device = String.valueOf(request.get("device_serial_number"));
            logOfDevice.computeIfAbsent(device, d -> new ArrayList<>()).add(request.get("status") + " " + request.get("message"));
            changed(device);
            answer = json(Map.of("status", 1));
        } else {
            code = 404;
            answer = json(Map.of("message", "no such path"));
        }
        System.out.println(method + " " + exchange.getRequestURI().getPath() + " -> " + code + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void changed(String device) {
        changesOfDevice.merge(device, 1, Integer::sum);
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(json(item));
            }
            return sb.append(']').toString();
        }
        if (value instanceof String) {
            return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        return String.valueOf(value);
    }

    /** A JSON object read from the request body; only what the app sends is understood. */
    private static Map<String, Object> parseObject(String text) {
        Object value = new Parser(text).value();
        return value instanceof Map ? (Map<String, Object>) value : new HashMap<>();
    }

    private static class Parser {
        private final String text;
        private int at;

        Parser(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    at++; // ':'
                    map.put(key, value());
                    if (skip() == ',') {
                        at++;
                    }
                }
                at++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                while (skip() != ']') {
                    list.add(value());
                    if (skip() == ',') {
                        at++;
                    }
                }
                at++;
                return list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    if (text.charAt(at) == '\\') {
                        at++;
                    }
                    sb.append(text.charAt(at));
                }
                at++;
                return sb.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : Double.valueOf(word);
        }

        char skip() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return text.charAt(at);
        }
    }
}
