/*
 * Checks ServiceManager.execute against system commands: it returns the command's standard output
 * with its line breaks kept, and a non-zero exit raises ProcessExitException with a message ending
 * in the exit value.
 */
package app.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServiceManagerTest {
    @Test
    public void executeReturnsTheOutputLines() throws Exception {
        assertEquals("a\nb\n", ServiceManager.execute("printf a\\nb\\n"));
    }

    @Test
    public void nonZeroExitThrowsProcessExitException() {
        ProcessExitException e = assertThrows(ProcessExitException.class, () -> ServiceManager.execute("false"));
        assertTrue(e.getMessage(), e.getMessage().endsWith("Exit value: 1"));
    }
}
