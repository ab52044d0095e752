/*
 * Stand-in for the analytics and feedback server, which can't be had here. JDK classes only:
 *   java stubs/server/GalaxyServer.java PORT
 * The SDK keeps its own URLs; an app reaches this server through the standard proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so request lines come in absolute form.
 *   POST /news/c      uploads (gzip or plain): prints each session record on one line
 *   POST /fb/feedback new feedback (id, n, c, ...) or, with fid, a message added to one
 *   POST /fb/reply    the replies to fids that are not acknowledged yet
 *   POST /fb/receive  acknowledges the replies to fids
 * A line "FID reply text" on standard input stores a reply to that feedback.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class GalaxyServer {

    /** A reply to a feedback; acknowledged replies are not sent again. */
    static class Reply {
        final String text;
        final String time;
        volatile boolean acknowledged;

        Reply(String text, String time) {
            this.text = text;
            this.time = time;
        }
    }

    /** Feedback id to its messages. */
    static final Map<String, List<String>> FEEDBACK = new ConcurrentHashMap<>();
    static final Map<String, List<Reply>> REPLIES = new ConcurrentHashMap<>();
    static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GalaxyServer::handle);
        server.start();
        System.out.println("Galaxy server stand-in on port " + port + "; reply with a line: FID text");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length < 2) {
                continue;
            }
            if (!FEEDBACK.containsKey(parts[0])) {
                System.out.println("unknown feedback id " + parts[0] + ", reply dropped");
                continue;
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            REPLIES.computeIfAbsent(parts[0], k -> new CopyOnWriteArrayList<>()).add(new Reply(parts[1], time));
            System.out.println("reply stored for " + parts[0]);
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        InputStream body = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        switch (path) {
            case "/news/c":
                answer = upload(text);
                break;
            case "/fb/feedback":
                answer = feedback(form(text));
                break;
            case "/fb/reply":
                answer = replies(form(text).get("fids"));
                break;
            case "/fb/receive":
                acknowledge(form(text).get("fids"));
                answer = "{\"s\":\"ok\"}";
                break;
            default:
                status = 404;
                answer = "";
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Prints each record of the uploaded JSON array on one line. */
    static String upload(String array) {
        List<String> records = topLevelElements(array);
        for (String record : records) {
            System.out.println("record " + record);
        }
        return "{\"stored\":" + records.size() + "}";
    }

    static String feedback(Map<String, String> form) {
        String fid = form.get("fid");
        String c = form.get("c");
        if (fid != null) {
            List<String> messages = FEEDBACK.get(fid);
            if (messages == null || c == null || c.isEmpty()) {
                return "{\"s\":\"err\"}";
            }
            messages.add(c);
            return "{\"s\":\"ok\"}";
        }
        if (isEmpty(form.get("id")) || isEmpty(form.get("n")) || isEmpty(c)) {
            return "{\"fid\":\"err\"}";
        }
        String id = newId();
        List<String> messages = new CopyOnWriteArrayList<>();
        messages.add(c);
        FEEDBACK.put(id, messages);
        System.out.println("feedback " + id + " from " + form.get("n") + ": " + c);
        return "{\"fid\":\"" + id + "\"}";
    }

    static String replies(String fids) {
        StringBuilder json = new StringBuilder("[");
        for (String fid : split(fids)) {
            for (Reply reply : REPLIES.getOrDefault(fid, new ArrayList<>())) {
                if (!reply.acknowledged) {
                    json.append(json.length() > 1 ? "," : "").append("{\"fid\":").append(quote(fid))
                            .append(",\"c\":").append(quote(reply.text)).append(",\"t\":")
                            .append(quote(reply.time)).append('}');
                }
            }
        }
        return json.append(']').toString();
    }

    static void acknowledge(String fids) {
        for (String fid : split(fids)) {
            for (Reply reply : REPLIES.getOrDefault(fid, new ArrayList<>())) {
                reply.acknowledged = true;
            }
        }
    }

    static String newId() {
        String digits = "0123456789abcdef";
        StringBuilder id = new StringBuilder();
        while (id.length() < 16) {
            id.append(digits.charAt(RANDOM.nextInt(digits.length())));
        }
        return FEEDBACK.containsKey(id.toString()) ? newId() : id.toString();
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static List<String> split(String fids) {
        List<String> result = new ArrayList<>();
        for (String fid : (fids == null ? "" : fids).split(",")) {
            if (!fid.trim().isEmpty()) {
                result.add(fid.trim());
            }
        }
        return result;
    }

    /** The elements of a JSON array, found by nesting depth outside strings. */
    static List<String> topLevelElements(String array) {
        List<String> elements = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int i = 0; i < array.length(); i++) {
            char ch = array.charAt(i);
            if (inString) {
                if (ch == '\\') {
                    i++;
                } else if (ch == '"') {
                    inString = false;
                }
            } else if (ch == '"') {
                inString = true;
            } else if (ch == '{' || ch == '[') {
                if (++depth == 2) {
                    start = i;
                }
            } else if (ch == '}' || ch == ']') {
                if (depth-- == 2) {
                    elements.add(array.substring(start, i + 1));
                }
            }
        }
        return elements;
    }

    static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char ch : text.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                quoted.append('\\').append(ch);
            } else if (ch < 0x20) {
                quoted.append(String.format("\\u%04x", (int) ch));
            } else {
                quoted.append(ch);
            }
        }
        return quoted.append('"').toString();
    }

    static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
