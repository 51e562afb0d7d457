/*
 * Runs json-simple's parser with a container factory, so every object comes back as a ConfigMap
 * and every array as a ConfigList, ready to be written out again.
 */
package json;

import config.ConfigList;
import config.ConfigMap;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.util.List;
import java.util.Map;

/**
 * Parses JSON text into ConfigMap and ConfigList; integers come back as Long, decimals as Double.
 */
public class JsonParser {

    private static final ContainerFactory CONTAINERS = new ContainerFactory() {
        @Override
        public Map createObjectContainer() {
            return new ConfigMap();
        }

        // The spelling matches json-simple's ContainerFactory method; a corrected name would no
        // longer override it.
        @Override
        public List creatArrayContainer() {
            return new ConfigList<>();
        }
    };

    public Object parse(String text) throws ParseException {
        // A new parser is created per call, while the shared factory holds no state; text that is
        // not JSON throws ParseException.
        return new JSONParser().parse(text, CONTAINERS);
    }
}
