/*
 * An ArrayList that writes itself as JSON through ConfigMap's writer, so lists and maps nested
 * inside each other serialise the same way.
 */
package config;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A JSON array of a configuration.
 */
public class ConfigList<E> extends ArrayList<E> implements JsonValue {

    public ConfigList() {
    }

    public ConfigList(Collection<? extends E> items) {
        super(items);
    }

    @Override
    public String toJsonString() {
        StringBuilder sb = new StringBuilder();
        // Takes write's Collection branch, producing compact output such as [1,"a"] with no
        // spaces.
        ConfigMap.write(sb, this);
        return sb.toString();
    }
}
