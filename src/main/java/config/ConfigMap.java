/*
 * An insertion-ordered map that writes itself as compact JSON. The static write walks any value
 * recursively: maps become objects, collections become arrays, numbers and booleans become bare
 * literals and null becomes null. Anything else becomes a quoted string of its String.valueOf
 * text, which quote escapes. ConfigList calls the same write, so the two types serialise each
 * other when nested, and keys come out in insertion order.
 */
package config;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object of a configuration: values are ConfigMap, ConfigList, String, Long, Double,
 * Boolean, null and sometimes enums.
 */
public class ConfigMap extends LinkedHashMap<String, Object> implements JsonValue {

    public ConfigMap() {
    }

    public ConfigMap(Map<String, ?> map) {
        super(map);
    }

    @Override
    public String toJsonString() {
        StringBuilder sb = new StringBuilder();
        write(sb, this);
        return sb.toString();
    }

    /**
     * Package-private shared entry point that accepts any Map or Collection, not only the config
     * types; keys of any type are written as their String.valueOf text.
     */
    static void write(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Map) {
            sb.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> e = it.next();
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                // A comma is written only when another entry follows, so empty containers come out
                // as {} and [].
                if (it.hasNext()) {
                    sb.append(',');
                }
            }
            sb.append('}');
        } else if (value instanceof Collection) {
            sb.append('[');
            Iterator<?> it = ((Collection<?>) value).iterator();
            while (it.hasNext()) {
                write(sb, it.next());
                if (it.hasNext()) {
                    sb.append(',');
                }
            }
            sb.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            // Enums and other objects land here and are written in quotes as their toString text.
            quote(sb, String.valueOf(value));
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }
}
