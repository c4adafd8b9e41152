/*
 * Base for platform-specific control of the background service: getInstance returns the one shared
 * platform instance, and subclasses supply the running check, start action, pre-start cleanup and
 * autostart setup. Static helpers launch a command, read its standard output, then wait for exit
 * and release the process, turning a non-zero exit into a ProcessExitException. start calls
 * doStart only while autoStartEnabled holds.
 */
package app.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public abstract class ServiceManager {
    public String toExecutableName(String serviceName) {
        return serviceName;
    }

    public abstract void preStartCleanUp() throws IOException;

    public static ServiceManager getInstance() {
        return PlatformServiceManager.instance;
    }

    public abstract boolean isRunning(String serviceName) throws IOException, InterruptedException;

    /**
     * Standard output is read to the end before finishProcess waits, so the child cannot stall on
     * a full output pipe. Lines are rejoined with newlines. A non-zero exit throws after the read,
     * so the output is not returned.
     */
    protected static String execute(String command) throws IOException, InterruptedException {
        Process p = startProcess(command);
        String output;
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
                output = sb.toString();
            }
        } finally {
            finishProcess(p);
        }
        return output;
    }

    public static Process startProcess(String command) throws IOException {
        return Runtime.getRuntime().exec(command);
    }

    /**
     * Blocks until the process ends. Exit 0 returns; any other value throws with that value, so
     * exit 1 gives the message ending in "Exit value: 1".
     */
    public static void checkExitCode(Process p) throws ProcessExitException, InterruptedException {
        int exitValue = p.waitFor();
        if (exitValue == 0) {
            return;
        }

        throw new ProcessExitException("Failed execute the process. Exit value: " + exitValue, exitValue);
    }

    public static void finishProcess(Process p) throws IOException, InterruptedException {
        try {
            checkExitCode(p);
        } finally {
            // Runs even when the exit check throws. The pipes are closed too, as destroy leaves
            // them open on Windows.
            p.destroy();
            p.getOutputStream().close();
            p.getInputStream().close();
            p.getErrorStream().close();
        }
    }

    private boolean autoStartEnabled = true;
    private boolean started = false;

    /**
     * started is set before doStart runs, so it stays true even if doStart throws.
     */
    public void start() throws IOException, InterruptedException {
        if (this.autoStartEnabled) {
            this.started = true;
            this.doStart();
        }
    }

    protected abstract void doStart() throws IOException, InterruptedException;

    public abstract void enableAutoStart() throws IOException, ParserConfigurationException, TransformerException, SAXException;
}
