/*
 * Callback receiving a batch of String keys paired with PropertyValue values.
 */
package app.messages;

import java.util.List;

import app.device3.PropertyValue;
import util.Pair;

public interface EntryCallback {
	void onEntries(List<Pair<String, PropertyValue>> ports);
}
