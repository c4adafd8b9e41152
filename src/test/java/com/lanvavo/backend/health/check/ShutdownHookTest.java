package com.lanvavo.backend.health.check;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.process.ServiceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class ShutdownHookTest {
    @Test
    public void shutdownHookEndsTheLoopAsleepInItsWait() throws Exception {
        // With the service up, the first pass ends at once and the loop sleeps its full minute.
        Path plist = Paths.get("com.lanvavo.LanvavoBackgroundService.plist");
        Files.copy(Paths.get(System.getProperty("basedir"), "stubs", plist.toString()), plist, StandardCopyOption.REPLACE_EXISTING);
        ServiceManager sm = ServiceManager.getInstance();
        sm.enableAutoStart();
        sm.start();
        Thread loop = new Thread(() -> HealthCheckStarter.main(new String[0]));
        try {
            // Just after load returns, ps can miss the service now and then, so it is asked again.
            long deadline = System.currentTimeMillis() + 20000;
            while (!sm.isRunning("LanvavoBackgroundService") && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertTrue(sm.isRunning("LanvavoBackgroundService"));
            loop.start();
            while (loop.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }

            new ShutdownHook().run();

            loop.join(5000);
            assertFalse(loop.isAlive());
        } finally {
            sm.preStartCleanUp();
            Files.delete(plist);
        }
    }
}
