package events;

import static org.junit.Assert.assertEquals;

import logging2.LogcatLoggerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventDispatcherTest {

    @Test
    public void everyListenerGetsTheEventPastOneThatThrows() {
        EventDispatcher<String, Listener<String>> dispatcher = new EventDispatcher<>(new LogcatLoggerFactory());
        List<String> seen = new ArrayList<>();
        Listener<String> removed = seen::add;
        dispatcher.addListener(seen::add);
        dispatcher.addListener(e -> {
            throw new IllegalStateException("broken listener");
        });
        dispatcher.addListener(e -> seen.add(e + "!"));
        dispatcher.addListener(removed);
        dispatcher.removeListener(removed);

        dispatcher.dispatch("tick");

        assertEquals(2, seen.size());
        assertEquals(true, seen.contains("tick") && seen.contains("tick!"));
    }
}
