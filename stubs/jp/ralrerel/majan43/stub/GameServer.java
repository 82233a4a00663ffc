// Stand-in for the game servers: a small HTTP server on localhost answering getinfo.php (update
// info: status, next delay and the twenty messages it holds) and the online ranking (ranking.php
// registers a score or only reads the list, comment.php sets the comment of a ranked entry). The
// ranking entries it is sent are kept in memory. Replies are '|'-separated and Shift_JIS, as the
// game reads them. Started by the start command (main) and by tests (start/stop).
package jp.ralrerel.majan43.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GameServer {
    /** All-time ranks are told up to this rank, and the recent list holds this many entries. */
    static final int LIST = 100;
    /** Longest comment, as the entry dialog allows. */
    static final int COMMENT_LENGTH = 20;

    private static HttpServer server;
    private static int nextDelay;
    private static String[] messages = new String[0];
    /** Table 0 (best score) and table 1 (most money), each in the order the entries came. */
    private static final List<List<Entry>> tables = List.of(new ArrayList<>(), new ArrayList<>());

    private static final class Entry {
        final int score;
        String comment = "";

        Entry(int score) {
            this.score = score;
        }
    }

    private GameServer() {
    }

    /** Starts on 127.0.0.1 (port 0: any free port) with an empty ranking; returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        tables.forEach(List::clear);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", GameServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The value for the majan43.server property: scheme, host and port of the running server. */
    public static synchronized String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** What getinfo.php answers: the next delay (yyyymm) and up to twenty messages, text and link alternating. */
    public static synchronized void setInfo(int delay, String... texts) {
        if (texts.length > 20 || String.join("", texts).indexOf('|') >= 0) {
            throw new IllegalArgumentException("at most 20 messages, without '|'");
        }
        nextDelay = delay;
        messages = texts.clone();
    }

    /** The entries of a table, best first, each as "score|comment". */
    public static synchronized List<String> entries(int table) {
        List<String> list = new ArrayList<>();
        for (Entry entry : sorted(tables.get(table))) {
            list.add(entry.score + "|" + entry.comment);
        }
        return list;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String reply;
        synchronized (GameServer.class) {
            try {
                reply = path.endsWith("/getinfo.php") ? info()
                        : path.endsWith("/ranking.php") ? ranking(query)
                        : path.endsWith("/comment.php") ? comment(query) : null;
            } catch (RuntimeException e) {
                reply = "NG";
            }
        }
        byte[] body = (reply == null ? "Not Found" : reply).getBytes(Charset.forName("Shift_JIS"));
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    // OK|next delay|message 0|...|message 19
    private static String info() {
        StringBuilder reply = new StringBuilder("OK|").append(nextDelay);
        for (int i = 0; i < 20; i++) {
            reply.append('|').append(i < messages.length ? messages[i] : "");
        }
        return reply.toString();
    }

    // table, score (-1 only reads): OK|entries|1st|2nd|3rd|all-time rank|beyond the list (0/1)|rank among the latest
    private static String ranking(Map<String, String> query) {
        List<Entry> all = tables.get(Integer.parseInt(query.get("table")));
        int score = Integer.parseInt(query.get("score"));
        Entry added = score == -1 ? null : new Entry(score);
        if (added != null) {
            all.add(added);
        }
        List<Entry> best = sorted(all);
        StringBuilder reply = new StringBuilder("OK|").append(all.size());
        for (int i = 0; i < 3; i++) {
            reply.append('|').append(i < best.size() ? String.valueOf(best.get(i).score) : "");
        }
        if (added == null) {
            return reply.append("|0|0|0").toString();
        }
        int rank = best.indexOf(added) + 1;
        int recent = sorted(all.subList(Math.max(0, all.size() - LIST), all.size())).indexOf(added) + 1;
        return reply.append('|').append(Math.min(rank, LIST)).append('|').append(rank > LIST ? 1 : 0)
                .append('|').append(recent).toString();
    }

    // table, rank, comment: OK once the entry at that all-time rank has the comment, else NG
    private static String comment(Map<String, String> query) {
        List<Entry> best = sorted(tables.get(Integer.parseInt(query.get("table"))));
        int rank = Integer.parseInt(query.get("rank"));
        String text = query.getOrDefault("comment", "");
        if (rank < 1 || rank > Math.min(LIST, best.size()) || text.isEmpty() || text.length() > COMMENT_LENGTH
                || text.indexOf('|') >= 0) {
            return "NG";
        }
        best.get(rank - 1).comment = text;
        return "OK";
    }

    // Highest first; a tie keeps the earlier entry ahead (the sort is stable).
    private static List<Entry> sorted(List<Entry> entries) {
        List<Entry> list = new ArrayList<>(entries);
        list.sort(Comparator.comparingInt((Entry entry) -> entry.score).reversed());
        return list;
    }

    /**
     * Arguments: [port (0 or none: any free port)] [messages file: UTF-8, one message a line, text
     * and link alternating, "\n" in a line for a line break] [next delay]. Prints the server's URL
     * and runs until the process is ended.
     */
    public static void main(String[] args) throws IOException {
        if (args.length > 1) {
            List<String> lines = Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8);
            lines.replaceAll(line -> line.replace("\\n", "\n"));
            setInfo(args.length > 2 ? Integer.parseInt(args[2]) : 0, lines.toArray(new String[0]));
        }
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(GameServer::stop));
        System.out.println("majan43.server=" + url());
    }
}
