/*
 * Lowers the current process's scheduling priority. On Windows it calls SetPriorityClass through a
 * Kernel32 binding; on macOS it runs renice on its own pid. The requested mode, the last nice
 * value and whether background mode is on are shared static state, and adjustPriority changes them
 * under a lock. Every failure in adjustPriority is swallowed.
 */
package com.lanvavo.priority;

import com.lanvavo.util.PlatformLight;

import com.sun.jna.platform.win32.WinError;

import java.io.IOException;
import java.lang.management.ManagementFactory;

public class ProcessPriority {
    private static final Object lock = new Object();

    public static void adjustPriority(boolean linuxUseNice, boolean makeProcessesIdle) {
        try {
            synchronized (lock) {
                preferIdle = makeProcessesIdle;

                if (isWindows()) {
                    applyPriority();
                    return;
                }

                if (!isLinux() && isMacOS()) {
                    if (!linuxUseNice) {
                        // Runs only when linuxUseNice is false; the value 20 is passed to renice
                        // as is.
                        setNiceLevel(20);
                    }
                    return;
                }
            }
        } catch (Throwable ignored) { //ignored
        }

    }

    private static int currentNiceValue = -1;

    private static void setNiceLevel(int niceLevel) throws IOException {
        // Skips the command when the same level was already requested. The cached value is set
        // without waiting for renice to finish or checking whether it succeeded.
        if (currentNiceValue != niceLevel) {
            int pid = getPid();
            Runtime.getRuntime().exec("renice " + niceLevel + " " + pid);
            currentNiceValue = niceLevel;
        }
    }

    private static int cachedPid = -1;

    private static int getPid() {
        if (cachedPid < 0) {
            // The runtime bean name takes the form pid@host on common JVMs; the part before @ is
            // parsed once and cached.
            String pidS = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
            cachedPid = Integer.parseInt(pidS);
        }
        return cachedPid;
    }

    private static boolean isMacOS() {
        return PlatformLight.isMacOSX();
    }

    private static boolean isLinux() {
        return PlatformLight.isLinux();
    }

    private static boolean isWindows() {
        return PlatformLight.isWindows();
    }

    private static void setIdlePriority() {
        setProcessPriority(64);
    }

    private static boolean backgroundMode = false;
    private static void applyPriority() {
        // With preferIdle set, it applies 64 directly. Otherwise it tries to enter background
        // mode, and falls back to 64 unless the failure reports that background mode was already
        // on.
        if (preferIdle) {
            setIdlePriority();
        } else if (!setProcessPriority(1048576) && Kernel32.INSTANCE.GetLastError() != WinError.ERROR_PROCESS_MODE_ALREADY_BACKGROUND) {
            setIdlePriority();
        }
    }

    private static boolean preferIdle = true;
    private static volatile boolean disabled = false;

    private static boolean setProcessPriority(int priority) {
        int currentProcess = Kernel32.INSTANCE.GetCurrentProcess();
        // 1048576 starts background mode, 2097152 ends it
        boolean wantsBackground = priority == 1048576;
        if (wantsBackground) {
            // backgroundMode records whether this code switched background mode on. Any other
            // class first ends background mode with 2097152, then applies the requested class.
            if (backgroundMode) {
                //Nothing to do
                return true;
            }
        }
        else {
            if (backgroundMode) {
                Kernel32.INSTANCE.SetPriorityClass(currentProcess, 2097152);
            }
        }


        boolean result = Kernel32.INSTANCE.SetPriorityClass(currentProcess, priority);
        // The flag changes only on success, so a failed call leaves the recorded mode as it was.
        if (result) {
            backgroundMode = wantsBackground;
        }
        return result;
    }
}
