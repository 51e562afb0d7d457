/*
 * Funnels database work onto one executor thread and clears the database singleton by reflection,
 * both when constructed and when closed.
 */
package com.misarex.app.database;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Room refuses queries on the main thread, and Robolectric runs each test on it, so database calls
 * go through one background thread. MachDatabase keeps a static instance; reset drops it so the
 * next test opens its own file (TestMachApp does so before each test's app opens it).
 */
public final class DatabaseTestSupport implements AutoCloseable {
    /**
     * A single thread runs tasks in the order they are submitted, so the calls of one test never
     * overlap.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    public DatabaseTestSupport() {
        try {
            reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public <T> T call(Callable<T> work) throws Exception {
        // get blocks the caller until the task ends and rethrows any failure wrapped in an
        // ExecutionException.
        return thread.submit(work).get();
    }

    public void run(Runnable work) throws Exception {
        thread.submit(work).get();
    }

    @Override
    public void close() throws Exception {
        reset();
        // Tasks already queued still finish after shutdown; the singleton is cleared first so a
        // following test starts without it.
        thread.shutdown();
    }

    public static void reset() throws Exception {
        // This depends on a static field named exactly instance; if that name changes,
        // getDeclaredField throws NoSuchFieldException.
        Field field = MachDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        // the old instance is left open: closing it while the app's own threads open it deadlocks
        // in Room, and each test has its own files anyway
        field.set(null, null);
    }
}
