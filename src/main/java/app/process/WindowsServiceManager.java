/*
 * Windows implementation: checks for a running service by walking a process snapshot through JNA,
 * and falls back to searching tasklist output and then tlist output. It starts the service by
 * launching a batch file through cmd and requests autostart through sc config. Pre-start cleanup
 * does nothing. The snapshot path compares against the service name plus .exe, ignoring case. The
 * fallbacks search the raw command output for the name as given.
 */
package app.process;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.W32APIOptions;

import java.io.IOException;

public class WindowsServiceManager extends ServiceManager {
    private static boolean outputContains(String command, String text) throws IOException, InterruptedException {
        return execute(command).contains(text);
    }

    /**
     * Any Throwable from the native path, such as a library that fails to load, moves on to the
     * next method. If both commands fail, the tasklist failure is thrown with the tlist failure
     * attached as suppressed.
     */
    public boolean isProcessRunning(String executableName) throws IOException, InterruptedException {
        try {
            return findProcessByName(executableName);
        } catch (Throwable t) {
            try {
                return outputContains("tasklist.exe /fo csv /nh", executableName);
            } catch (Throwable t2) {
                try {
                    return outputContains("tlist.exe", executableName);
                } catch (Throwable t3) {
                    t2.addSuppressed(t3);
                    throw t2;
                }
            }
        }
    }

    private boolean findProcessByName(String executableName) {
        Kernel32 k32 = Native.loadLibrary(Kernel32.class, W32APIOptions.UNICODE_OPTIONS);
        Tlhelp32.PROCESSENTRY32.ByReference pe32 = new Tlhelp32.PROCESSENTRY32.ByReference();
        final String targetEx = toExecutableName(executableName);

        // The snapshot handle is closed in the finally block, whether a match returns early or the
        // walk ends.
        WinNT.HANDLE snapshot = k32.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, new WinDef.DWORD(0));
        try {
            while (k32.Process32Next(snapshot, pe32)) {
                String exe = Native.toString(pe32.szExeFile);
                // For example, a service named Foo matches a process entry named foo.exe.
                if (exe.equalsIgnoreCase(targetEx)) {
                    return true;
                }
            }

            return false;
        } finally {
            k32.CloseHandle(snapshot);
        }
    }

    @Override
    public boolean isRunning(String executableName) throws IOException, InterruptedException {
        return isProcessRunning(executableName);
    }

    @Override
    protected void doStart() throws IOException, InterruptedException {
        startBatch("RestartLanvavoBackgroundService.bat");
    }

    private static void startBatch(String batchName) throws IOException, InterruptedException {
        // cmd /c start returns once the batch is launched, so finishProcess waits only for cmd and
        // not for the batch itself.
        ServiceManager.finishProcess(ServiceManager.startProcess("cmd /c start " + batchName));
    }

    @Override
    public String toExecutableName(String serviceName) {
        return serviceName + ".exe";
    }

    @Override
    public void preStartCleanUp() {
    }

    @Override
    public void enableAutoStart() throws IOException {
        // sc is waited for and released; a non-zero exit is not reported.
        try {
            ServiceManager.finishProcess(ServiceManager.startProcess("sc config LanvavoBackgroundService.exe start=auto"));
        } catch (ProcessExitException ignored) {
            //ignored
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
