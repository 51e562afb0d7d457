/*
 * Clears MachDatabase's static instance before the normal MachApp start-up runs, so each test's
 * application opens its own database; the reset has to come before super.onCreate.
 */
package com.misarex.app;

import com.misarex.app.database.DatabaseTestSupport;

/**
 * MachApp as the tests start it (robolectric.properties): MachDatabase keeps a static instance, so
 * each test's app first drops the one an earlier test left and opens its own database.
 */
public class TestMachApp extends MachApp {

    @Override
    public void onCreate() {
        try {
            DatabaseTestSupport.reset();
        } catch (Exception e) {
            // reset declares checked reflection exceptions, which onCreate cannot throw, so they
            // are wrapped.
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
