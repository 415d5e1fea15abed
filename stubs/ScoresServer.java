import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's scores server (www.blowfishgames.example/backend), which can't be had
 * here. The phone reaches it as its HTTP proxy, so the game's URLs stay as written. It keeps the
 * scores really submitted to it, in memory, and answers the game's two requests:
 * globalhighscore1.asp, the best ten of a game as "1 NAME SCORE~~...{count", and submitscore.asp,
 * which stores an entry and answers with its standing.
 *
 * Run: java stubs/ScoresServer.java PORT
 */
public final class ScoresServer {
    static final int SCORECARD_SIZE = 10;

    static final class Entry {
        final String name;
        final int score;

        Entry(String name, int score) {
            this.name = name;
            this.score = score;
        }
    }

    /**
     * Each game's entries, highest score first.
     */
    private final Map<String, List<Entry>> games = new HashMap<>();
    private final HttpServer server;

    public ScoresServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/backend/globalhighscore1.asp", exchange -> {
            Map<String, String> query = query(exchange);
            answer(exchange, 200, scorecard(query.get("game")));
        });
        server.createContext("/backend/submitscore.asp", exchange -> {
            Map<String, String> query = query(exchange);
            try {
                int score = Integer.parseInt(query.get("score"));
                answer(exchange, 200, submit(query.get("game"), query.get("name"), score));
            } catch (NumberFormatException e) {
                answer(exchange, 400, "Bad score");
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    synchronized String scorecard(String game) {
        List<Entry> entries = games.getOrDefault(game, new ArrayList<>());
        int count = Math.min(SCORECARD_SIZE, entries.size());
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) {
            Entry e = entries.get(i);
            out.append(i + 1).append(' ').append(e.name).append(' ').append(e.score).append("~~");
        }
        return out.append('{').append(count).toString();
    }

    /**
     * A tie goes below the entries already there.
     */
    synchronized String submit(String game, String name, int score) {
        List<Entry> entries = games.computeIfAbsent(game, g -> new ArrayList<>());
        int rank = 0;
        while (rank < entries.size() && entries.get(rank).score >= score) {
            rank++;
        }
        // The scorecard's stripe fits about twenty characters of name.
        String shown = (name == null || name.trim().isEmpty()) ? "Anonymous" : name.trim();
        entries.add(rank, new Entry(shown.length() > 20 ? shown.substring(0, 20) : shown, score));
        return "Rank " + (rank + 1) + " of " + entries.size();
    }

    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    /**
     * One byte a character, as the game reads its answers.
     */
    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("ISO-8859-1");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=iso-8859-1");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ScoresServer s = new ScoresServer(Integer.parseInt(args[0]));
        System.out.println("Scores server stand-in on 127.0.0.1:" + s.port());
    }
}
