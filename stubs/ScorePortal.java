/*
 * Stand-in for the score portal (the game's own server is not part of this project). JDK only:
 * run it with `java stubs/ScorePortal.java [port]` (8080 by default); it listens on 127.0.0.1 and
 * keeps everything in memory, per game and table: each player's account (name and password) and
 * best score.
 *
 *   GET /submit?game=G&table=T&name=N&password=P&score=S  ->  "OK <rank>" or "ERR <reason>"
 *   GET /top?game=G&table=T                               ->  up to 10 lines "<score> <name>", best first
 *
 * An unknown name creates the account; a known name with another password is refused; a lower
 * score does not replace the name's better one; the rank is the name's place in the list.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScorePortal {

    /** One player of one table. */
    static final class Player {
        final String name;
        final String password;
        int score;

        Player(String name, String password, int score) {
            this.name = name;
            this.password = password;
            this.score = score;
        }
    }

    /** Players per "game table", best first; equal scores keep their order of arrival. */
    private final Map<String, List<Player>> tables = new HashMap<>();

    synchronized String submit(Map<String, String> query) {
        String name = query.get("name");
        String password = query.get("password");
        if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
            return "ERR name and password are needed";
        }
        int score;
        try {
            score = Integer.parseInt(query.get("score"));
        } catch (NumberFormatException e) {
            return "ERR bad score";
        }
        List<Player> players = tables.computeIfAbsent(query.get("game") + " " + query.get("table"), k -> new ArrayList<>());
        Player player = null;
        for (Player p : players) {
            if (p.name.equals(name)) {
                player = p;
            }
        }
        if (player == null) {
            player = new Player(name, password, score);
            players.add(player);
        } else if (!player.password.equals(password)) {
            return "ERR this name has another password";
        } else if (score > player.score) {
            player.score = score;
        }
        players.remove(player);
        int rank = 0;
        while (rank < players.size() && players.get(rank).score >= player.score) {
            rank++;
        }
        players.add(rank, player);
        return "OK " + (rank + 1);
    }

    synchronized String top(Map<String, String> query) {
        StringBuilder lines = new StringBuilder();
        List<Player> players = tables.getOrDefault(query.get("game") + " " + query.get("table"), new ArrayList<>());
        for (int i = 0; i < players.size() && i < 10; i++) {
            lines.append(players.get(i).score).append(' ').append(players.get(i).name).append('\n');
        }
        return lines.toString();
    }

    static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String body = path.endsWith("/submit") ? submit(query) : path.endsWith("/top") ? top(query) : null;
        byte[] bytes = (body == null ? "ERR unknown request" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ScorePortal portal = new ScorePortal();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", portal::handle);
        server.start();
        System.out.println("score portal stand-in on http://127.0.0.1:" + port + "/");
    }
}
