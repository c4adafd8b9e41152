/*
 * Runs UnixServiceManager.enableAutoStart against a plist in the working folder, which is where
 * getPlistPath looks when the platform is not macOS. Each test creates the file and removePlist
 * deletes it afterwards, so no test sees another's plist. The result is read from the file's text
 * with a pattern rather than by parsing it.
 */
package app.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

public class UnixServiceManagerTest {
    private static final Path PLIST = Paths.get("com.lanvavo.LanvavoBackgroundService.plist");
    /**
     * Whitespace is allowed between the pair because the written-back layout can differ from the
     * input; a false value or a missing pair fails the match.
     */
    private static final Pattern RUN_AT_LOAD_TRUE = Pattern.compile("<key>RunAtLoad</key>\\s*<true/>");

    @After
    public void removePlist() throws Exception {
        Files.deleteIfExists(PLIST);
    }

    private static boolean runAtLoad() throws Exception {
        return RUN_AT_LOAD_TRUE.matcher(new String(Files.readAllBytes(PLIST), StandardCharsets.UTF_8)).find();
    }

    @Test
    public void enableAutoStartTurnsRunAtLoadOn() throws Exception {
        Files.copy(Paths.get(System.getProperty("basedir"), "stubs", PLIST.toString()), PLIST, StandardCopyOption.REPLACE_EXISTING);
        assertFalse(runAtLoad());

        ServiceManager.getInstance().enableAutoStart();

        assertTrue(runAtLoad());
    }

    @Test
    public void enableAutoStartAddsAMissingPairAndLeavesATrueOrMissingPlistAlone() throws Exception {
        Files.write(PLIST, "<plist><dict><key>Program</key><string>x</string></dict></plist>".getBytes(StandardCharsets.UTF_8));
        ServiceManager sm = ServiceManager.getInstance();
        sm.enableAutoStart();
        assertTrue(runAtLoad());

        // Already true: not written again.
        FileTime old = FileTime.fromMillis(0);
        // Moving the timestamp back to the epoch makes a rewrite visible, since any write would
        // move it forward.
        Files.setLastModifiedTime(PLIST, old);
        sm.enableAutoStart();
        assertEquals(old, Files.getLastModifiedTime(PLIST));

        Files.delete(PLIST);
        sm.enableAutoStart();
        assertFalse(Files.exists(PLIST));
    }
}
