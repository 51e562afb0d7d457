/*
 * Holds a configuration JSONObject and a status JSONObject. Both are null until set and again
 * after clear, and the setters store the given objects themselves, not copies.
 */
package app.json3;

import org.json.JSONObject;

public class JsonHolder {
	private JSONObject configJson;
	private JSONObject statusJson;

	public JsonHolder() {
		statusJson = null;
		configJson = null ;
	}

	public void clear() {
		statusJson = null;
		configJson = null ;
	}

	public JSONObject getConfigJson() {
		return configJson;
	}

	public JSONObject getStatusJson() {
		return statusJson;
	}

	public void setConfigJson(JSONObject configJson) {
		this.configJson = configJson;
	}

	public void setStatusJson(JSONObject statusJson) {
		this.statusJson = statusJson;
	}
}
