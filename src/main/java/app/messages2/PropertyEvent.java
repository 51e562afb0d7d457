/*
 * A Command typed by Object that exposes a name and a ConfigMap value.
 */
package app.messages2;

import app.message.Command;

import config.ConfigMap;

/**
 * Both fields are read through getters; no setter or constructor assigns them here.
 */
public class PropertyEvent extends Command<Object> {
    private String name;
    private ConfigMap value;

    public String getName() {
        return name;
    }

    public ConfigMap getValue() {
        return value;
    }
}
