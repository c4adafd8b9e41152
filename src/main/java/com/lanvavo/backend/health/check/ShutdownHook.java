package com.lanvavo.backend.health.check;

/**
 * Registered by main as the JVM's shutdown hook: ends the monitor loop.
 */
class ShutdownHook implements Runnable {
    @Override
    public void run() {
        HealthCheckStarter.stop();
    }
}
