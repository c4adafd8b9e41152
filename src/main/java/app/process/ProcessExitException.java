/*
 * Carries a process's non-zero exit value along with the message, as an IOException.
 */
package app.process;

import java.io.IOException;

class ProcessExitException extends IOException {
    private final int exitValue;

    public ProcessExitException(String message, int exitValue) {
        super(message);
        this.exitValue = exitValue;
    }
}
