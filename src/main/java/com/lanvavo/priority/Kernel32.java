package com.lanvavo.priority;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

/**
 * The kernel32 calls that ProcessPriority makes. Loaded on first use, which happens on Windows only.
 */
interface Kernel32 extends StdCallLibrary {
    Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class);

    int GetCurrentProcess();

    boolean SetPriorityClass(int hProcess, int dwPriorityClass);

    int GetLastError();
}
