package task.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import logging2.LogcatLoggerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SchedulerTest {

    @Test
    public void runsDelayedAndRepeatingTasksUntilCancelAll() throws Exception {
        Scheduler scheduler = new Scheduler(new LogcatLoggerFactory());
        CountDownLatch delayed = new CountDownLatch(1);
        CountDownLatch repeated = new CountDownLatch(3);
        AtomicInteger runs = new AtomicInteger();
        AtomicInteger late = new AtomicInteger();

        scheduler.schedule(delayed::countDown, 20);
        scheduler.scheduleAtFixedRate(() -> {
            runs.incrementAndGet();
            repeated.countDown();
            throw new IllegalStateException("a failing run keeps the next ones");
        }, 0, 10);
        assertTrue(delayed.await(5, TimeUnit.SECONDS));
        assertTrue(repeated.await(5, TimeUnit.SECONDS));

        scheduler.schedule(late::incrementAndGet, 200);
        scheduler.cancelAll();
        Thread.sleep(50);
        int afterCancel = runs.get();
        Thread.sleep(300);
        assertEquals(afterCancel, runs.get());
        assertEquals(0, late.get());
        scheduler.shutdown();
    }
}
