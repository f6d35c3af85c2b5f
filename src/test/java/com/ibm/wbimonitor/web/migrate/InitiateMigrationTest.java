/*
 * Tests InitiateMigration against an in-process HTTP server on a free localhost port. The server
 * records the path, Cookie and Authorization of each request and answers 200 with BODY only for
 * the expected Basic credentials, otherwise 401 with a challenge. It starts once before all tests
 * and stops after them. Each request overwrites the seen fields, so each test checks them right
 * after its own call.
 */
package com.ibm.wbimonitor.web.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class InitiateMigrationTest {
    /**
     * The non-ASCII characters make the equality checks fail if any step reads or prints the body
     * in a charset other than UTF-8.
     */
    static final String BODY = "<p>Grüße € ok</p>";
    static final String DEFAULT_PATH = "/BusinessSpace/upgradeMonitorDashboards.jsp";
    /**
     * The exact header value that a client sends for the user and password used in these tests.
     */
    static final String CREDENTIALS = "Basic " + Base64.getEncoder().encodeToString("alice:s3cret".getBytes(StandardCharsets.UTF_8));
    static HttpServer server;
    static String port;
    /**
     * These are volatile because the handler thread writes them and the test thread reads them.
     */
    static volatile String seenPath, seenCookie, seenAuthorization;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 keeps the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            seenPath = exchange.getRequestURI().getPath();
            seenCookie = exchange.getRequestHeaders().getFirst("Cookie");
            seenAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body;
            if (CREDENTIALS.equals(seenAuthorization)) {
                body = BODY.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                // The length counts encoded bytes, not characters, since the body has multibyte
                // UTF-8 characters.
                exchange.sendResponseHeaders(200, body.length);
            } else {
                body = "denied".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
                exchange.sendResponseHeaders(401, body.length);
            }
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The port is kept as a string because InitiateMigration takes the port as a string in its
        // arguments, constructor and setter.
        port = String.valueOf(server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void commandLinePrintsBodyAfterAuthenticating() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Output is captured as UTF-8, and the finally block restores System.out even when main
        // throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            InitiateMigration.main(new String[] {"-port", port, "-path", "/up.jsp", "-userID", "alice", "-password", "s3cret"});
        } finally {
            System.setOut(old);
        }
        // trim ignores surrounding whitespace such as a line ending.
        assertEquals(BODY, out.toString("UTF-8").trim());
        assertEquals("/up.jsp", seenPath);
        assertEquals(CREDENTIALS, seenAuthorization);
        assertTrue(seenCookie, seenCookie.startsWith("com.ibm.wbimonitor.UserName=alice;"));
        // The cookie must carry an expires attribute whose date ends in " GMT".
        Matcher expires = Pattern.compile("expires=([^;]*)").matcher(seenCookie);
        assertTrue(seenCookie, expires.find() && expires.group(1).endsWith(" GMT"));
    }

    @Test
    public void libraryJobUsesDefaultPath() {
        InitiateMigration migration = new InitiateMigration("http", "localhost", port, "s3cret", "alice");
        assertEquals(BODY, migration.getMigrateData());
        // The constructor gets no path, so the request must go to DEFAULT_PATH.
        assertEquals(DEFAULT_PATH, seenPath);
    }

    @Test
    public void errorPaths() throws Exception {
        InitiateMigration migration = new InitiateMigration();
        migration.setPort(port);
        migration.setUserID("alice");
        migration.setPassword("wrong");
        RuntimeException denied = assertThrows(RuntimeException.class, migration::getMigrateData);
        assertTrue(denied.getMessage(), denied.getMessage().contains("401"));

        // The port is bound and released at once, so it is most likely unused and a connection
        // there is refused.
        ServerSocket socket = new ServerSocket(0);
        String freePort = String.valueOf(socket.getLocalPort());
        socket.close();
        migration.setPort(freePort);
        assertTrue(assertThrows(RuntimeException.class, migration::getMigrateData).getCause() instanceof ConnectException);

        // With a repeated flag, the first value wins. A flag at the end with no value gives null.
        String[] args = {"-host", "a", "-host", "b", "-port"};
        assertEquals("a", InitiateMigration.getArg("-host", args));
        assertNull(InitiateMigration.getArg("-port", args));
    }
}
