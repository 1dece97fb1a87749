import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the card host that the game sends its e-cards to (CakeGame.uploadUrl,
 * .../mobile/ecard/php/create.php), a server outside this project. It does the host's work on
 * this machine: it checks the card's fields, keeps each card and answers the new card's id; a
 * request it cannot take gets an error status. The game's fixed address reaches it through Java's
 * proxy settings, -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 *
 * Run: java stubs/cardhost/CardHost.java [port]   (default 8080)
 */
public class CardHost {
    static final List<String> cards = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mobile/ecard/php/create.php", CardHost::create);
        server.start();
        System.out.println("Card host stand-in listening on 127.0.0.1:" + port);
    }

    static void create(HttpExchange exchange) throws IOException {
        Map<String, String> fields = fields(exchange.getRequestURI().getRawQuery());
        String problem = check(fields);
        if (problem != null) {
            answer(exchange, 400, problem);
            return;
        }
        int id;
        synchronized (cards) {
            cards.add(fields.get("sname") + " <" + fields.get("semail") + "> to " + fields.get("rname") + " <"
                    + fields.get("email") + ">, card " + fields.get("msg"));
            id = cards.size();
        }
        System.out.println("card " + id + ": " + cards.get(id - 1));
        answer(exchange, 200, String.valueOf(id));
    }

    /** Returns what is wrong with the card's fields, or null when they can be taken. */
    static String check(Map<String, String> fields) {
        for (String name : new String[] {"sname", "rname", "msg", "email", "semail", "gameid"}) {
            if (!fields.containsKey(name) || fields.get(name).isEmpty()) {
                return "missing " + name;
            }
        }
        if (fields.get("sname").length() != 3 || fields.get("rname").length() != 3) {
            return "names are three letters";
        }
        if (!fields.get("msg").matches("[1-4]")) {
            return "no such card " + fields.get("msg");
        }
        if (!fields.get("email").matches("[^@\\s]+@[^@\\s]+") || !fields.get("semail").matches("[^@\\s]+@[^@\\s]+")) {
            return "not an e-mail address";
        }
        return null;
    }

    static Map<String, String> fields(String query) throws UnsupportedEncodingException {
        Map<String, String> fields = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return fields;
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
