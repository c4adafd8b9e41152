/*
 * Checks ProcessPriority.adjustPriority by setting os.name to another platform's value, which
 * restoreOsName puts back after each test. The macOS test reads the JVM's nice value through ps;
 * the Windows test reads the private preferIdle field.
 */
package com.lanvavo.priority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

public class ProcessPriorityTest {
    private final String osName = System.getProperty("os.name");

    @After
    public void restoreOsName() {
        System.setProperty("os.name", osName);
    }

    private static String niceValue() throws Exception {
        // The RuntimeMXBean name has the form pid@host, so the part before @ is the process id.
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        Process ps = Runtime.getRuntime().exec("ps -o ni= -p " + pid);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(ps.getInputStream()))) {
            // ni= prints the nice value with no header, so the first line is the value, with its
            // padding trimmed.
            return reader.readLine().trim();
        }
    }

    @Test
    public void macOSRenicesTheProcessTo20() throws Exception {
        System.setProperty("os.name", "Mac OS X");
        ProcessPriority.adjustPriority(false, true);

        // Linux caps a nice value at 19; renice runs without being waited for.
        long deadline = System.currentTimeMillis() + 10000;
        while (!niceValue().equals("19") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals("19", niceValue());
    }

    @Test
    public void windowsPrefersIdleOnlyWhenAsked() throws Exception {
        // kernel32 does not load here; the failure is swallowed after the choice is made.
        System.setProperty("os.name", "Windows 10");
        ProcessPriority.adjustPriority(false, false);

        Field preferIdle = ProcessPriority.class.getDeclaredField("preferIdle");
        preferIdle.setAccessible(true);
        assertFalse(preferIdle.getBoolean(null));
    }
}
