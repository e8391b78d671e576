/*
 * Stand-in for the game's ranking server, which is not part of this project and is not rebuilt
 * here: only what the game calls, on this machine. GET /ranking answers the best five entries as
 * rows "NAME SCORE" joined by "\n"; the parameters name and score, when both are given, add an
 * entry first. Entries are kept in memory, as ISO-8859-1 so that the phone's bytes come back as
 * they were sent.
 *
 * Start: java stubs/RankingServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class RankingServer {
    private RankingServer() {
    }

    public static HttpServer start(int port) throws IOException {
        List<String[]> entries = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ranking", exchange -> {
            String name = null;
            String score = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int at = pair.indexOf('=');
                String value = at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), StandardCharsets.ISO_8859_1);
                if (pair.startsWith("name=")) {
                    name = value;
                } else if (pair.startsWith("score=")) {
                    score = value;
                }
            }
            if (name != null && score != null) {
                entries.add(new String[] {name, Integer.toString(Integer.parseInt(score))});
            }
            // A stable sort keeps the earlier of two equal scores first.
            entries.sort(Comparator.comparingInt((String[] entry) -> -Integer.parseInt(entry[1])));
            StringBuilder rows = new StringBuilder();
            for (int i = 0; i < Math.min(5, entries.size()); ++i) {
                rows.append(i == 0 ? "" : "\n").append(entries.get(i)[0]).append(' ').append(entries.get(i)[1]);
            }
            byte[] body = rows.toString().getBytes(StandardCharsets.ISO_8859_1);
            // -1 sends Content-Length 0; the game's download needs a length.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("ranking stand-in on http://localhost:" + args[0] + "/ranking");
    }
}
