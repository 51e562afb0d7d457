/*
 * Interface for a named codec between strings and i_2 values.
 */
package app.json2;

import org.hjson.i_2;

public interface JsonCodec {
    String serialize(i_2 json);

    i_2 parse(String str);

    String getName();
}
