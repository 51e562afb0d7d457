/*
 * A Command typed by EmptyResponse that exposes a list of names and a list of ConfigMap values.
 */
package app.messages2;

import app.message.Command;

import config.ConfigMap;

import java.util.List;

import messages.EmptyResponse;

/**
 * The two lists are read separately through their own getters.
 */
public class MultiResultEvent extends Command<EmptyResponse> {
    private List<String> names;
    private List<ConfigMap> values;

    public List<ConfigMap> getValues() {
        return values;
    }

    public List<String> getNames() {
        return names;
    }
}
