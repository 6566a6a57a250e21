/*
 * Exercises a live server on loopback port 4890 through both front ends: HTTP GET and POST to
 * /execute, and a raw socket carrying CRLF-terminated lines. Both tests use a KeyValueHandler
 * registered as "kv" once, before any test runs. The later HTTP requests depend on the earlier
 * "use kv" still being in effect. The socket test checks that a second connection starts with no
 * type selected.
 */
package com.jalnelix.vcommand.server;

import static org.junit.Assert.assertEquals;

import com.jalnelix.vcommand.example.KeyValueHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Talks to the server over loopback, as a client of a host program would.
 */
public class CommandServerTest {
    private static final String BASE = "http://127.0.0.1:4890";
    /**
     * HTTP/1.1 is forced so that the client makes no HTTP/2 upgrade attempt against the plain
     * server.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeClass
    public static void startServer() {
        // The tests assume that obtaining the instance leaves the server listening on 4890.
        CommandServer.getInstance().registerHandler("kv", new KeyValueHandler());
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // The 10-second timeout stops a hung server from blocking the test indefinitely.
        return CLIENT.send(request.timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void assertAnswer(int code, String body, HttpResponse<String> response) {
        assertEquals(code, response.statusCode());
        // Expected bodies include the trailing newline that the server adds to each reply.
        assertEquals(body, response.body());
    }

    @Test
    public void httpCommands() throws Exception {
        assertAnswer(200, "Handler type changed\n", send(HttpRequest.newBuilder(URI.create(BASE + "/execute?command=use+kv"))));
        // A trailing slash after /execute is accepted, and "+" in the query decodes to a space,
        // which gives "set color blue".
        assertAnswer(200, "OK\n", send(HttpRequest.newBuilder(URI.create(BASE + "/execute/?command=set+color+blue"))));
        assertAnswer(200, "blue\n", send(HttpRequest.newBuilder(URI.create(BASE + "/execute"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("command=get+color"))));
        // Paths other than /execute are answered with 404.
        assertEquals(404, send(HttpRequest.newBuilder(URI.create(BASE + "/other?command=size"))).statusCode());
        // An unknown method yields HTTP 500, and the body carries the command's own 502 status and
        // 30000 code.
        assertAnswer(500, "ERROR 502 (30000): You have an error in your command, check the manual that corresponds to your handler.\n",
                send(HttpRequest.newBuilder(URI.create(BASE + "/execute?command=hget+color"))));
    }

    private static void talk(Socket socket, String[][] session) throws Exception {
        socket.setSoTimeout(10000);
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        for (String[] step : session) {
            // A null command sends nothing and only reads the next queued line. Here it reads the
            // type list that follows the unknown-type error.
            if (step[0] != null) {
                // CRLF is written explicitly because println would use the platform line
                // separator.
                out.print(step[0] + "\r\n");
                out.flush();
            }
            // readLine drops the line terminator, so expected lines carry no CRLF.
            assertEquals(step[1], in.readLine());
        }
    }

    @Test
    public void plainSession() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 4890); Socket other = new Socket("127.0.0.1", 4890)) {
            // The final "get plain" shows that an error reply leaves the connection open and keeps
            // its selected type.
            talk(socket, new String[][] {
                    { "size", "ERROR 501 (20000): No handler type selected, please use command 'use xxx' first." },
                    { "use none", "ERROR 501 (20001): No handler configured for type: none. " },
                    { null, "Configured handler type: [kv]" },
                    { "use kv", "Handler type changed" },
                    { "set plain yes", "OK" },
                    { "get plain", "yes" },
                    { "hget plain", "ERROR 502 (30000): You have an error in your command, check the manual that corresponds to your handler." },
                    { "get plain", "yes" } });
            // each session picks its own type
            talk(other, new String[][] {
                    { "size", "ERROR 501 (20000): No handler type selected, please use command 'use xxx' first." } });
        }
    }
}
