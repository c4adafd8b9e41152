/*
 * Checks how WindowsServiceManager.isProcessRunning reports failure when no lookup works: the
 * IOException names tasklist.exe and holds exactly one suppressed exception, which names
 * tlist.exe, so both failures reach the caller in one error.
 */
package app.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class WindowsServiceManagerTest {
    @Test
    public void lookupThrowsTheTasklistErrorWithTheTlistErrorSuppressedWhenAllFail() {
        // Here kernel32 does not load, and neither tasklist.exe nor tlist.exe runs.
        IOException e = assertThrows(IOException.class,
                () -> new WindowsServiceManager().isProcessRunning("LanvavoBackgroundService"));
        assertTrue(e.getMessage(), e.getMessage().contains("tasklist.exe"));
        assertEquals(1, e.getSuppressed().length);
        assertTrue(e.getSuppressed()[0].getMessage().contains("tlist.exe"));
    }
}
