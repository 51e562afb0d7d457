/*
 * Checks the values DemoMachApi produces without any controller, running under Robolectric with a
 * plain Application. answer passes a recording callback to a request and returns the first reply.
 * It therefore works only when the API answers before the call returns, and any error fails the
 * test at once.
 */
package app.mach;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.callback2.Callback;
import app.device3.PropertyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DemoMachApiTest {
    private DemoMachApi api;

    @Before
    public void setUp() {
        api = new DemoMachApi(RuntimeEnvironment.getApplication(), null);
    }

    @After
    public void tearDown() {
        api.disconnect();
    }

    private static <T> T answer(java.util.function.Consumer<Callback<T>> request) {
        List<T> result = new ArrayList<>();
        request.accept(new Callback<T>() {
            @Override
            public void onSuccess(T reply) {
                result.add(reply);
            }

            @Override
            public void onError(Throwable error) {
                throw new AssertionError(error);
            }
        });
        // If onSuccess has not run by now, the list is empty and get(0) throws
        // IndexOutOfBoundsException.
        return result.get(0);
    }

    @Test
    public void readOnlyValuesAreGenerated() {
        // read-only values are generated from the start; writable ones appear once they are set
        Map<String, PropertyValue> values = DemoMachApiTest.<Map<String, PropertyValue>>answer(api::getAllValues);
        double pressure = values.get("MEASURED_PRESSURE").asDouble();
        // The generated pressure must fall between 1000 and 1010 inclusive, whatever value comes
        // out.
        assertTrue(pressure >= 1000 && pressure <= 1010);
        assertTrue(values.containsKey("LIVING_BATTERY_SOC") && values.containsKey("GAS_BOTTLE_LEVEL"));
        // TIRE_1_ADDRESS only has to be present; its value is not checked.
        assertTrue(values.containsKey("TIRE_1_ADDRESS"));
        assertFalse(values.containsKey("INTERNAL_LIGHT_VALUE"));
    }
}
