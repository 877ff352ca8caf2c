/*
 * Stand-in for the game's leaderboard server, which can't be had here. It answers the app's
 * Leaderboard.update: a form POST to /update with `name`, `userid` or `oldUserid`, and `score`,
 * answered with <user id=".." games=".." score=".." best=".."/>. Players are kept in memory.
 *
 * Start: java stubs/LeaderboardServer.java [port]   (port 80 by default, on 127.0.0.1;
 * stubs/hosts points game-leaderboard.example there)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LeaderboardServer
{
    static class Player
    {
        final String id;
        String name;
        int games, total, best;

        Player(String id) { this.id = id; }
    }

    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, String> idForOldId = new HashMap<>();
    private int lastId = 0;

    private String newId()
    {
        String id;
        do {
            id = "u" + (++lastId);
        } while (players.containsKey(id));
        return id;
    }

    synchronized Player update(Map<String, String> form)
    {
        String userid = form.get("userid");
        String oldUserid = form.get("oldUserid");
        if (userid == null && oldUserid != null)
            userid = idForOldId.computeIfAbsent(oldUserid, old -> newId());
        if (userid == null)
            userid = newId();
        Player p = players.computeIfAbsent(userid, Player::new);
        if (form.get("name") != null)
            p.name = form.get("name");
        int score = Integer.parseInt(form.getOrDefault("score", "0"));
        if (score > 0) {
            p.games++;
            p.total += score;
            p.best = Math.max(p.best, score);
        }
        return p;
    }

    static Map<String, String> parseForm(String body, Charset charset)
    {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), charset),
                         URLDecoder.decode(pair.substring(eq + 1), charset));
        }
        return form;
    }

    static String attribute(String value)
    {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    void handle(HttpExchange ex) throws IOException
    {
        int status = 200;
        String reply;
        try {
            if (!ex.getRequestMethod().equals("POST"))
                throw new IllegalArgumentException("POST only");
            // The app's form entity says its charset only when it is not ISO-8859-1.
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            int cs = type.indexOf("charset=");
            Charset charset = cs < 0 ? StandardCharsets.ISO_8859_1 : Charset.forName(type.substring(cs + 8).trim());
            Player p = update(parseForm(new String(ex.getRequestBody().readAllBytes(), charset), charset));
            reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<user id=\"" + attribute(p.id)
                + "\" games=\"" + p.games + "\" score=\"" + p.total + "\" best=\"" + p.best + "\"/>\n";
        } catch (IllegalArgumentException e) {
            status = 400;
            reply = "<error>" + attribute(String.valueOf(e.getMessage())) + "</error>\n";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        LeaderboardServer board = new LeaderboardServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update", board::handle);
        server.start();
        System.out.println("Leaderboard stand-in listening on 127.0.0.1:" + port);
    }
}
