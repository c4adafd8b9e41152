/*
 * Gives the tests reflective access to HealthCheckStarter's private static fields and methods:
 * each helper finds the member by name, opens it with setAccessible and passes null as the target,
 * since the members are static. captureOut and waitFor let a test watch what the starter prints.
 */
package com.lanvavo.backend.health.check;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reaches the private static members of HealthCheckStarter for the tests.
 */
final class StarterInternals {
    static void set(String field, Object value) throws ReflectiveOperationException {
        Field f = HealthCheckStarter.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static long getLong(String field) throws ReflectiveOperationException {
        Field f = HealthCheckStarter.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.getLong(null);
    }

    static Object call(String method, Class<?>[] types, Object... args) throws ReflectiveOperationException {
        Method m = HealthCheckStarter.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Sends System.out into the returned buffer.
     */
    static ByteArrayOutputStream captureOut() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush puts each println into the buffer at once, so waitFor sees it while the loop
        // still runs.
        System.setOut(new PrintStream(out, true));
        return out;
    }

    static void waitFor(ByteArrayOutputStream out, String text, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        // Returns quietly on timeout; the caller's assertion then reports the missing text.
        while (!out.toString().contains(text) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }
}
