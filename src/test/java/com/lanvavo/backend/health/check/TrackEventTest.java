/*
 * Checks trackEvent and describeThrowable of HealthCheckStarter. The first test starts an
 * HttpServer on the loopback address, points Segment's Analytics client at it, calls trackEvent
 * and searches the request body for the event name, user id, error text, OS name and client
 * version, next to what was printed to System.out and System.err. The second checks how an
 * exception with a suppressed one is turned into text.
 */
package com.lanvavo.backend.health.check;

import static org.junit.Assert.assertTrue;

import com.github.segmentio.Analytics;
import com.github.segmentio.Options;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;

public class TrackEventTest {
    private final PrintStream console = System.out;
    private final PrintStream consoleErr = System.err;

    @After
    public void restoreConsole() {
        System.setOut(console);
        System.setErr(consoleErr);
    }

    @Test
    public void trackEventPrintsTheEventAndSendsItToSegment() throws Exception {
        // Segment's client is pointed at a server on this machine before the program initializes it.
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Port 0 lets the system pick a free port, read back through getAddress to build the
        // client's host URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                // Appends every request body to received, which waitFor then searches for the
                // event name.
                for (int n; (n = body.read(buffer)) > 0; ) {
                    received.write(buffer, 0, n);
                }
            }
            // A length of -1 sends the 200 reply with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Analytics.initialize("test", new Options().setHost("http://localhost:" + server.getAddress().getPort()));
            ByteArrayOutputStream out = StarterInternals.captureOut();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            System.setErr(new PrintStream(err, true));

            StarterInternals.call("trackEvent", new Class<?>[]{String.class, String.class}, "Test event", "boom");
            // flush asks the client to send queued events; received is then polled for up to 10 s,
            // as it may fill after flush returns.
            Analytics.flush();
            StarterInternals.waitFor(received, "Test event", 10000);

            assertTrue(out.toString().contains("Event: Test event"));
            assertTrue(err.toString().contains("Error: boom"));
            String sent = received.toString("UTF-8");
            assertTrue(sent, sent.contains("\"event\":\"Test event\""));
            // The user id is expected to be this machine's host name.
            assertTrue(sent, sent.contains("\"userId\":\"" + InetAddress.getLocalHost().getHostName() + "\""));
            assertTrue(sent, sent.contains("\"Error\":\"boom\""));
            assertTrue(sent, sent.contains("\"OS version\":\"" + System.getProperty("os.name") + "\""));
            assertTrue(sent, sent.contains("\"Client version\":\"1.0.0-SNAPSHOT\""));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void errorsAreDescribedWithStackTraceAndSuppressedErrors() throws Exception {
        IOException error = new IOException("tasklist failed");
        error.addSuppressed(new IOException("tlist failed"));

        String text = (String) StarterInternals.call("describeThrowable", new Class<?>[]{Throwable.class}, error);

        // The text starts with the exception's class and message followed by its first stack
        // frame, here in this test class, and also holds the suppressed exception in the same
        // form.
        assertTrue(text, text.startsWith("java.io.IOException: tasklist failed " + getClass().getName() + "."));
        assertTrue(text, text.contains("java.io.IOException: tlist failed " + getClass().getName() + "."));
    }
}
