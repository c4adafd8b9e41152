/*
 * Checks SupportUtils.readLogFiles with log files written into the working folder. The tests show
 * that it picks InitErrors- and hs_err_pid files but not others, labels them as an init error or
 * JVM crash, reports a file over 1 MiB by its size alone, cuts longer text to the given length
 * with "..." added, reads at most the given number of files and deletes what it read when asked.
 * log records each file so removeLogs deletes it after the test.
 */
package com.lanvavo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The log folder here is the working folder of the tests.
 */
public class SupportUtilsTest {
    private final List<Path> files = new ArrayList<>();

    private Path log(String name, String text) throws Exception {
        Path path = Paths.get(name);
        files.add(path);
        return Files.write(path, text.getBytes(Charset.defaultCharset()));
    }

    @After
    public void removeLogs() throws Exception {
        for (Path path : files) {
            Files.deleteIfExists(path);
        }
    }

    private static int logsLeft() throws Exception {
        int count = 0;
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(Paths.get(""), "*.log")) {
            for (Path ignored : dir) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void readsInitErrorAndCrashLogs() throws Exception {
        log("InitErrors-1.log", "init failed");
        log("hs_err_pid42.log", "crashed");
        log("other.log", "not a crash");

        List<String[]> logs = SupportUtils.readLogFiles(false, 100, 1000);

        logs.sort((a, b) -> a[0].compareTo(b[0]));
        assertEquals(2, logs.size());
        assertArrayEquals(new String[]{"Init error", "init failed"}, logs.get(0));
        assertArrayEquals(new String[]{"JVM Crash", "crashed"}, logs.get(1));
        // All three files remain, so false as the first argument deletes nothing.
        assertEquals(3, logsLeft());
    }

    @Test
    public void cutsLongLogsAndOnlySizesTooBigOnes() throws Exception {
        // 1048577 x characters make 1048577 bytes, one past 1 MiB, which gives the size message;
        // the 1048576-byte file is read and cut to 1000 characters plus "...".
        char[] big = new char[1048577];
        Arrays.fill(big, 'x');
        log("hs_err_pid1.log", new String(big));
        List<String[]> logs = SupportUtils.readLogFiles(false, 100, 1000);
        assertEquals("File is too big. Size = 1048577", logs.get(0)[1]);

        log("hs_err_pid1.log", new String(big, 0, 1048576));
        logs = SupportUtils.readLogFiles(false, 100, 1000);
        assertEquals(new String(big, 0, 1000) + "...", logs.get(0)[1]);
    }

    @Test
    public void readsAndDeletesAtMostMaxFiles() throws Exception {
        log("InitErrors-1.log", "one");
        log("InitErrors-2.log", "two");

        // With at most 0 files nothing is read or deleted; with 1, one file is read and removed.
        assertEquals(0, SupportUtils.readLogFiles(true, 0, 1000).size());
        assertEquals(2, logsLeft());

        assertEquals(1, SupportUtils.readLogFiles(true, 1, 1000).size());
        assertEquals(1, logsLeft());
    }

    @Test
    public void keepsOnlyTheCharactersReadFromMultiByteText() throws Exception {
        // Text with non-ASCII characters, written in the default charset, comes back unchanged.
        log("InitErrors-1.log", "Fehler: Größe €");
        assertEquals("Fehler: Größe €", SupportUtils.readLogFiles(false, 100, 1000).get(0)[1]);
    }
}
