/*
 * Runs HealthCheckStarter against the launchd job defined by a plist in the working folder,
 * reaching its private state through StarterInternals. One test runs main on its own thread until
 * it prints a successful start. The other calls checkHealth directly with a job whose program
 * fails and follows the growth of currentCheckInterval. checkPending is set to true before each
 * test, and again before the second checkHealth call. After each test the console is restored, the
 * job unloaded and the plist removed.
 */
package com.lanvavo.backend.health.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.process.ServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The service here is the stand-in of stubs/, driven through the launchctl stand-in.
 */
public class HealthCheckStarterTest {
    private static final String SERVICE = "LanvavoBackgroundService";
    private static final Path PLIST = Paths.get("com.lanvavo.LanvavoBackgroundService.plist");
    private final PrintStream console = System.out;

    @Before
    public void checkNow() throws Exception {
        StarterInternals.set("checkPending", true);
    }

    @After
    public void cleanUp() throws Exception {
        System.setOut(console);
        // preStartCleanUp unloads the job, so a service one test started does not stay loaded into
        // the next.
        ServiceManager.getInstance().preStartCleanUp();
        Files.deleteIfExists(PLIST);
    }

    @Test
    public void loopStartsTheServiceWhenItIsDown() throws Exception {
        Files.copy(Paths.get(System.getProperty("basedir"), "stubs", PLIST.toString()), PLIST, StandardCopyOption.REPLACE_EXISTING);
        ServiceManager sm = ServiceManager.getInstance();
        assertFalse(sm.isRunning(SERVICE));
        StarterInternals.set("msPerSecond", 100); // the waits of 5 s, 30 s and 60 s become 0.5 s, 3 s and 6 s
        ByteArrayOutputStream out = StarterInternals.captureOut();

        Thread loop = new Thread(() -> HealthCheckStarter.main(new String[0]));
        loop.start();
        try {
            StarterInternals.waitFor(out, "Event: Successfully started BackgroundService", 20000);
            assertTrue(out.toString(), out.toString().contains("Event: Successfully started BackgroundService"));
            assertTrue(sm.isRunning(SERVICE));
        } finally {
            HealthCheckStarter.stop();
            // The timed join keeps a loop that does not end from hanging the test run.
            loop.join(10000);
        }
    }

    @Test
    public void failedStartsDoubleTheCheckIntervalUpToAnHour() throws Exception {
        // A job that load does not start.
        Files.write(PLIST, "<plist><dict><key>Program</key><string>/bin/false</string></dict></plist>".getBytes(StandardCharsets.UTF_8));
        StarterInternals.set("msPerSecond", 10);
        long minute = StarterInternals.getLong("normalCheckInterval");
        ByteArrayOutputStream out = StarterInternals.captureOut();

        StarterInternals.call("checkHealth", new Class<?>[0]);
        assertTrue(out.toString(), out.toString().contains("Event: Unable to start BackgroundService"));
        assertEquals(2 * minute, StarterInternals.getLong("currentCheckInterval"));

        // From the one-minute start a failed start gives 2 minutes; from 32 minutes doubling would
        // give 64, which is capped at 60, an hour.
        StarterInternals.set("currentCheckInterval", 32 * minute);
        StarterInternals.set("checkPending", true);
        StarterInternals.call("checkHealth", new Class<?>[0]);
        assertEquals(60 * minute, StarterInternals.getLong("currentCheckInterval"));
    }
}
