package com.lanvavo.util;

/**
 * Tells the platform from the "os.name" system property, read at each call.
 */
public class PlatformLight {
    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase();
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isMacOSX() {
        return osName().startsWith("mac");
    }

    public static boolean isLinux() {
        return osName().startsWith("linux");
    }
}
