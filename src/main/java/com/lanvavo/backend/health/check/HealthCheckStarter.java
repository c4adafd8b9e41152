/*
 * Watchdog that loops on the main thread about once a minute. Each pass asks the ServiceManager to
 * enable autostart, checks whether the background service is running and restarts it if it is not,
 * and forwards matched log files once a day. Outcomes and failures go out as analytics events
 * keyed by the host name, with OS and client version attached. While restarts keep failing, the
 * health-check interval doubles up to an hour. stop clears the running flag and interrupts the
 * loop thread.
 */
package com.lanvavo.backend.health.check;

import app.process.ServiceManager;

import com.lanvavo.priority.ProcessPriority;
import com.lanvavo.util.SupportUtils;

import com.github.segmentio.Analytics;
import com.github.segmentio.models.EventProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class HealthCheckStarter {
    private static int msPerSecond = 1000;
    /**
     * 1000000 * msPerSecond is computed as an int before widening; the product, one billion, still
     * fits below the int maximum.
     */
    private static long nsPerSecond = 1000000 * msPerSecond;
    private static long nsPerMinute = 60L * nsPerSecond;
    private static long nsPerHour = 60L * nsPerMinute;

    private static String serviceName = "LanvavoBackgroundService";
    private static boolean analyticsInitialized = false;
    /**
     * Volatile so that a write by stop from another thread is seen by the loop.
     */
    private static volatile boolean running = true;
    private static Thread loopThread;

    private static String hostName = "LanvavoHealthCheck";

    static {
        // Events are keyed by the local host name; if the lookup fails, the default string stays.
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (Throwable ignored) {
            //ignored
        }
    }

    /**
     * The nanoTime origin is arbitrary, so a zero start time alone does not make the first check
     * due; checkPending forces it instead.
     */
    private static long lastCheckTime = 0;
    private static long normalCheckInterval = nsPerMinute;
    private static long currentCheckInterval = normalCheckInterval;
    private static long maxRetryInterval = 60L * nsPerMinute;

    private static boolean checkPending = true;

    private static long lastLogScanTime = 0;
    private static long logScanInterval = 24L * nsPerHour;
    private static boolean logScanPending = true;


    public static void main(String[] args) {
        // Records the loop thread so that stop can interrupt it.
        loopThread = Thread.currentThread();
        try {
            Thread gracefulCloseThread = new Thread(new ShutdownHook());
            gracefulCloseThread.setDaemon(true);
            Runtime.getRuntime().addShutdownHook(gracefulCloseThread);

            //Set the priority of the process
            ProcessPriority.adjustPriority(false, true);
        } catch (Throwable ex) {
            // Setup failures are reported, and the loop still runs.
            trackEvent("LanvavoHealthCheck error", describeThrowable(ex));
        }

        int healthCheckInterval = 60 * msPerSecond;
        // A throw from one step skips the later steps for that pass only, and the sleep in finally
        // runs regardless. A pass therefore lasts at least a minute, plus up to 35 seconds of
        // sleeps inside checkHealth.
        while (running) {
            try {
                configureAutoStart();
                checkHealth();
                scanLogs();
            } catch (Throwable throwable) {
                trackEvent("LanvavoHealthCheck error", describeThrowable(throwable));
            } finally {
                try {
                    // An interrupt from stop ends this sleep early, and the loop condition then
                    // sees running as false.
                    Thread.sleep(healthCheckInterval);
                } catch (InterruptedException e) {
                    //ignored
                }
            }
        }
    }

    private static void configureAutoStart() throws IOException, ParserConfigurationException, TransformerException, SAXException {
        ServiceManager.getInstance().enableAutoStart();
    }

    public static void stop() {
        // The interrupt wakes the loop's own thread, so a loop asleep between passes ends at once.
        running = false;

        loopThread.interrupt();
    }

    /**
     * Synchronized with the flag so that initialize succeeds at most once. A failed attempt leaves
     * the flag false, so the next event retries it.
     */
    private static synchronized void initAnalytics() {
        try {
            if (!analyticsInitialized) {
                Analytics.initialize("YOUR_SEGMENT_WRITE_KEY");
                analyticsInitialized = true;
            }
        } catch (Throwable ignored) {
            //ignored
        }
    }

    private static void logEvent(String event) {
        trackEvent(event, null);
    }

    private static void trackEvent(String event, String error) {
        initAnalytics();
        try {
            System.out.println("Event: " + event);
            EventProperties props = new EventProperties();
            // A null or whitespace-only error adds no Error property and prints nothing to stderr.
            if (!SupportUtils.isBlank(error)) {
                props.put("Error", error);
                System.err.println("Error: " + error);
            }
            addSystemProperties(props);
            Analytics.track(hostName, event, props);
        } catch (Throwable ignored) {
            //ignored
        }
    }

    private static void addSystemProperties(EventProperties props) {
        try {
            final String osName = System.getProperty("os.name", "");
            if (osName != null && osName.length() > 0) {
                props.put("OS version", osName);
            }
            props.put("Client version", SupportUtils.getVersion(HealthCheckStarter.class));
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

    }

    private static String describeThrowable(Throwable t) {
        return describeThrowableDetail(t, true);
    }

    private static String describeThrowableDetail(Throwable t, boolean topLevel) {
        // The top-level text is toString plus the stack trace, followed by the same text for each
        // suppressed throwable. Causes are not included, and suppressed throwables of suppressed
        // ones are not included either.
        StringBuilder sb = new StringBuilder(t.toString());
        SupportUtils.appendStackTrace(sb, t.getStackTrace());

        if (topLevel) {
            Throwable[] suppressed = t.getSuppressed();
            if (suppressed != null) {
                for (Throwable suppr : suppressed) {
                    sb.append(describeThrowableDetail(suppr, false));
                }
            }
        }

        return sb.toString();
    }

    private static void checkHealth() {
        // The check is due when more than currentCheckInterval nanoseconds have passed, or when it
        // is pending. Because the loop runs roughly once a minute, checks happen on pass
        // boundaries.
        boolean needToCheck = (System.nanoTime() - lastCheckTime) > currentCheckInterval || checkPending;
        if (needToCheck) {
            // The timestamp is taken before checking, so the interval counts from the start of
            // this check.
            lastCheckTime = System.nanoTime();
            checkPending = false;

            try {
                if (isServiceRunning()) {
                    //all fine
                    currentCheckInterval = normalCheckInterval;
                    return;
                }

                //perhaps it's just temporary -> check again after 5 sec
                Thread.sleep(5 * msPerSecond);
                if (isServiceRunning()) {
                    //just a temporary outage
                    return;
                }

                //try to start the service
                startService();

                //check again after 30 sec
                Thread.sleep(30 * msPerSecond);
                if (!isServiceRunning()) {
                    //failed to start the service
                    logEvent("Unable to start BackgroundService");
                    // Only a failed restart doubles the interval. It goes 1, 2, 4, 8, 16, 32
                    // minutes, and the next doubling to 64 is capped at 60.
                    currentCheckInterval = backoff(currentCheckInterval, maxRetryInterval);
                }
                else {
                    logEvent("Successfully started BackgroundService");
                    currentCheckInterval = normalCheckInterval;
                }

            } catch (InterruptedException e) {
                //ignored
            } catch (Throwable ex) {
                trackEvent("Unable to get BackgroundService status", describeThrowable(ex));
            }
        }
    }

    private static void preStartCleanUp() {
        try {
            ServiceManager.getInstance().preStartCleanUp();
        } catch (Throwable ex) {
            trackEvent("Unable to pre start clean up", describeThrowable(ex));
        }
    }

    private static boolean isServiceRunning() throws IOException, InterruptedException {
        return ServiceManager.getInstance().isRunning(serviceName);
    }

    private static void startService() throws IOException, InterruptedException {
        preStartCleanUp();
        ServiceManager.getInstance().start();
    }

    private static long backoff(long currentInterval, long maxInterval) {
        return Math.min(2 * currentInterval, maxInterval);
    }


    private static void scanLogs() {
        // Runs on the first pass and then after 24 hours. It reads at most 100 matched files of
        // 1000 characters each and does not delete them, so the same files are sent again the next
        // day.
        boolean needToCheck = (System.nanoTime() - lastLogScanTime) > logScanInterval || logScanPending;
        if (needToCheck) {
            lastLogScanTime = System.nanoTime();
            logScanPending = false;
            try {
                List<String[]> logFiles = SupportUtils.readLogFiles(false, 100, 1000);
                for (String[] logFile : logFiles) {
                    // Each entry is a description and its content; the description becomes the
                    // event name and the content is sent as the error.
                    trackEvent(logFile[0], logFile[1]);
                }
            }
            catch (Throwable ex) {
                trackEvent("Error while reading log files", describeThrowable(ex));
            }
        }

    }

}
