/*
 * Stand-in for the dashboard server, which is not rebuilt here: it only lets InitiateMigration run.
 * Start: java stubs/DashboardServer.java [port] [user] [password]   (defaults 9086 wasadmin wasadmin)
 * Listens on localhost. Without Basic credentials of that user and password it answers 401 with a
 * Basic challenge; with them, 200 and a page naming the path asked for and the user-name cookie's user.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DashboardServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "9086");
        String user = args.length > 1 ? args[1] : "wasadmin";
        String password = args.length > 2 ? args[2] : "wasadmin";
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> handle(exchange, expected));
        server.start();
        System.out.println("Stand-in dashboard server on http://localhost:" + port + "/ for user " + user);
    }

    static void handle(HttpExchange exchange, String expected) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        boolean accepted = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
        System.out.println(exchange.getRequestMethod() + " " + path + (accepted ? " accepted" : " refused"));
        String page;
        int status;
        if (accepted) {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            Matcher m = Pattern.compile("UserName=([^;]*)").matcher(cookie == null ? "" : cookie);
            status = 200;
            page = "<html><body><p>Upgrade page " + path + "</p><p>User from cookie: "
                + (m.find() ? m.group(1) : "none") + "</p></body></html>\n";
        } else {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"dashboards\"");
            status = 401;
            page = "<html><body><p>Error 401: authentication required</p></body></html>\n";
        }
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
