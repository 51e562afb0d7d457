package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.config.ValueConfigs;
import json.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigMapTest {

    @Test
    public void jsonTextParsesBackToTheSameMap() throws Exception {
        ConfigMap inner = new ConfigMap();
        inner.put("min", 5L);
        inner.put("max", 30.5);
        ConfigMap map = new ConfigMap();
        map.put("name", "Fridge \"A\"\\B\nline\ttab");
        map.put("values", new ConfigList<>(Arrays.asList(1L, "two", inner, null, true)));
        map.put("valueId", ValueConfigs.ValueId.values()[0]);

        String text = map.toJsonString();
        Object parsed = new JsonParser().parse(text);

        assertTrue(parsed instanceof ConfigMap);
        ConfigMap expected = new ConfigMap(map);
        expected.put("valueId", ValueConfigs.ValueId.values()[0].toString());
        assertEquals(expected, parsed);
        assertTrue(((ConfigMap) parsed).get("values") instanceof ConfigList);

        JSONObject json = new JSONObject(text);
        assertEquals(map.get("name"), json.getString("name"));
        assertEquals(30.5, json.getJSONArray("values").getJSONObject(2).getDouble("max"), 0);
        assertEquals(5, json.getJSONArray("values").length());
    }
}
