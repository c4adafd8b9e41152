/*
 * Helpers for the health check. They collect files in the log directory whose names contain a
 * known key, read each up to a limit, and return pairs of description and content. Also provided
 * are blank and empty text checks, stack-trace formatting and reading the package version. The log
 * directory is a fixed path on macOS and the current working directory elsewhere.
 */
package com.lanvavo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SupportUtils {
    //Format is key -> description
    //key appears inside the filename
    public static List<String[]> readLogFiles(boolean deleteFiles, int maxFiles, int maxCharsPerFile) throws IOException {
        HashMap<String, String> logFilesToRead = new HashMap<>(2);
        logFilesToRead.put("InitErrors", "Init error");
        logFilesToRead.put("hs_err_pid", "JVM Crash");
        return readLogFilesFrom(logFilesToRead, deleteFiles, maxFiles, maxCharsPerFile);
    }

    public static Path getLogDir() {
        if (PlatformLight.isMacOSX()) {
            return Paths.get("/Library/Logs/Lanvavo");
        }
        return getWorkingDir();
    }

    public static Path getWorkingDir() {
        return Paths.get("").toAbsolutePath();
    }

    private static List<String[]> readLogFilesFrom(HashMap<String, String> logFilesToRead, boolean deleteFiles, int maxFiles, int maxCharsPerFile)
            throws IOException {
        List<String[]> result = new ArrayList<>();
        List<String> keys = new ArrayList<>(logFilesToRead.keySet());
        String dirPath = getLogDir().toString();
        // listFiles returns null when the path is not a readable directory, and the result is then
        // an empty list.
        File[] files = new File(dirPath).listFiles();
        if (files != null) {
            int filesProcessed = 0;
            for (File file : files) {
                if (file.isDirectory()) {
                    continue;
                }
                // Keys come from a HashMap, so when a name contains both keys, the key that wins
                // depends on map iteration order.
                String key = findMatchingKey(file.getName(), keys);
                if (isBlank(key)) {
                    continue;
                }
                // Only matched files count, and at most maxFiles of them are read.
                if (filesProcessed >= maxFiles) {
                    return result;
                }
                Path path = file.toPath();
                long fileSize = file.length();
                String desc = logFilesToRead.get(key);
                String content;
                // Files of 1048576 bytes or less are read, with the character count capped by
                // their byte size. For example, a 5000-byte file with a limit of 1000 yields its
                // first 1000 characters plus "...". A larger file yields only a size message.
                if (fileSize <= 1048576) { //1 Mb
                    int length = Math.min((int) fileSize, maxCharsPerFile);
                    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                        char[] cbuf = new char[length];
                        int read = reader.read(cbuf, 0, length);
                        content = new String(cbuf, 0, read);
                        if (fileSize > maxCharsPerFile) {
                            //Truncated to the first maxCharsPerFile characters
                            content += "...";
                        }
                    }
                } else {
                    content = "File is too big. Size = " + fileSize;
                }
                if (deleteFiles) {
                    // Deletion happens only after reading, and only when the caller asks for it.
                    Files.delete(path);
                }
                result.add(new String[]{desc, content});
                filesProcessed++;
            }
        }
        return result;
    }

    private static String findMatchingKey(String fileName, List<String> keys) {
        if (isEmpty(fileName)) {
            return "";
        }
        for (String key : keys) {
            if (isEmpty(key)) {
                continue;
            }
            // A key matches when it appears anywhere in the file name; the comparison is
            // case-sensitive.
            if (fileName.indexOf(key, 0) > -1) {
                return key;
            }
        }
        return "";
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().equals("");
    }

    private static boolean isEmpty(String val) {
        return val == null || val.length() == 0;
    }

    /**
     * Writes each frame on its own line with a leading space, then a blank line. A null or empty
     * trace adds nothing.
     */
    public static void appendStackTrace(StringBuilder sb, StackTraceElement[] trace) {
        if (trace == null) {
            return;
        }

        if (trace.length == 0) {
            return;
        }

        for (StackTraceElement ste : trace) {
            sb.append(' ').append(ste).append('\n');
        }

        sb.append('\n');
    }

    public static String getVersion(Class anyClass) {
        // Reads the Implementation-Version of the class's package, usually taken from the jar
        // manifest. A missing or empty value gives the fixed default.
        String implVersion = anyClass.getPackage().getImplementationVersion();
        return (implVersion != null && implVersion.length() != 0) ? implVersion : "1.0.0-SNAPSHOT";
    }
}
